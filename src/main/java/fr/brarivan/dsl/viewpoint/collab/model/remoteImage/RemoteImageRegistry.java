package fr.brarivan.dsl.viewpoint.collab.model.remoteImage;

import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The registry of the images stored in a repository: the root of its "images" resource.
 * <!-- end-user-doc -->
 *
 * @see fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImagePackage#getRemoteImageRegistry()
 * @model
 * @generated
 */
public interface RemoteImageRegistry extends EObject {
	/**
	 * Returns the value of the '<em><b>Entries</b></em>' map: image path key to image content.
	 * @return the value of the '<em>Entries</em>' map.
	 * @model mapType="fr.brarivan.dsl.viewpoint.collab.model.remoteImage.ImagePathToImageEntry&lt;org.eclipse.emf.ecore.EString, fr.brarivan.dsl.viewpoint.collab.model.remoteImage.Blob&gt;"
	 * @generated
	 */
	EMap<String, CDOBlob> getEntries();

} // RemoteImageRegistry
