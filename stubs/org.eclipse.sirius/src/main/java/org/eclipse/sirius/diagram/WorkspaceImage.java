/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface WorkspaceImage extends EObject {
	String getWorkspacePath();

	void setWorkspacePath(String path);

	EList<String> getCustomFeatures();
}
