/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.image;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.session.Session;

public interface ImageManager {
	String createFile(EObject contextObject, String simpleImageName, String encodedImage);

	void undoCreatedFiles(Session session, Map<String, String> usedImagesOfCommand);

	void redoCreateFiles(Session session, Map<String, String> usedImagesOfCommand);

	String computeAndConvertPathsToHtmlFromOriginal(EObject contextObject, String textWithOriginalImagePaths);

	String convertToOriginalPathFromPathUsedForHtml(EObject contextObject, String textWithPathForHtml);
}
