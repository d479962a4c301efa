package fr.brarivan.dsl.viewpoint.collab.api.util;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.net4j.util.lifecycle.LifecycleException;
import org.eclipse.sirius.viewpoint.DSemanticDecorator;

/**
 * Utility providing static methods with CDO specific behavior. Some parameters are typed as
 * Object so that callers do not need to reference CDO types.
 * 
 */
public final class CDOSiriusUtil {

	private CDOSiriusUtil() {
	}

	/**
	 * Checks if the object parameter is a CDO object whose CDOID exists and is not temporary.
	 * It corresponds to a CDO object already committed in the server.
	 * 
	 * @param object
	 *            An Object.
	 * @return true if the parameter is a CDO object with a non temporary CDOID
	 *         false otherwise;
	 */
	public static boolean isRemoteAndCommittedObject(Object object) {
		// Any non-EObject argument, null included, gives false.
		boolean isRemoteAndCommittedObject = false;
		if (object instanceof EObject) {
			CDOObject cdoObject = CDOUtil.getCDOObject((EObject)object);
			// An object without a CDOID, or with a temporary one, has not been committed yet.
			isRemoteAndCommittedObject = cdoObject != null && cdoObject.cdoID() != null
					&& !cdoObject.cdoID().isTemporary();
		}
		return isRemoteAndCommittedObject;
	}

	/**
	 * Checks if the object parameter is a CDO object remote in a CDO resource OR not a valid object
	 * anymore.
	 * 
	 * @param object
	 *            An Object
	 * @return true if the parameter is a remote CDO object in a CDO resource OR not a valid CDO
	 *         object.
	 *         false otherwise;
	 */
	public static boolean isRemoteObject(Object object) {
		boolean isRemote = false;
		if (object instanceof EObject) {
			CDOObject cdoObject = CDOUtil.getCDOObject((EObject)object);
			// An INVALID object counts as remote even when it no longer belongs to any resource.
			isRemote = cdoObject != null
					&& (CDOState.INVALID.equals(cdoObject.cdoState()) || isInCDOResource(cdoObject));
		}
		return isRemote;
	}

	/**
	 * Checks if the eObject parameter is a CDO object remote in a CDO resource.
	 * 
	 * @param eObject
	 *            An EObject.
	 * @return true if the parameter is a CDO object remote in a CDO resource
	 *         false otherwise;
	 */
	public static boolean isInCDOResource(EObject eObject) {
		CDOObject cdoObject = CDOUtil.getCDOObject(eObject);
		return isInCDOResource(cdoObject);
	}

	/**
	 * Checks if the cdoObject parameter is a CDO object remote in a CDO resource.
	 * 
	 * @param cdoObject
	 *            An CDOObject.
	 * @return true if the parameter is a CDO object remote in a CDO resource
	 *         false otherwise;
	 */
	public static boolean isInCDOResource(CDOObject cdoObject) {
		boolean isInCDOResource = false;
		// A null argument gives false.
		if (cdoObject != null) {
			switch (cdoObject.cdoState()) {
				case TRANSIENT:
					isInCDOResource = false;
					break;
				// These states are decided from the state alone; a NEW object already counts as
				// being in a CDO resource.
				case NEW:
				case CLEAN:
				case DIRTY:
				case CONFLICT:
				case PREPARED:
					isInCDOResource = true;
					break;
				default:
					// Any other state falls back to checking the type of the object's actual
					// resource.
					isInCDOResource = cdoObject.eResource() instanceof CDOResource;
					break;
			}
		}
		return isInCDOResource;
	}
	
	/**
	 * The adapter is tried first, but a direct EObject overrides it. A DSemanticDecorator is then
	 * replaced by its target, so a representation element resolves to its semantic element.
	 * Returns null when neither applies.
	 */
	private static EObject getSemanticEObject(Object selectedElement) {
		EObject eObject = null;
		try {
			if (selectedElement instanceof IAdaptable) {
				eObject = ((IAdaptable)selectedElement).getAdapter(EObject.class);
			}
			if (selectedElement instanceof EObject) {
				eObject = (EObject)selectedElement;
			}
			if (eObject instanceof DSemanticDecorator) {
				eObject = ((DSemanticDecorator)eObject).getTarget();
			}
		} catch (LifecycleException e) {
			// The element is no longer accessible: return what was found so far.
		}
		return eObject;
	}
	
	/**
	 * Return the semanticEObject linked to the object "selectedElement" passed in parameter 
	 * 
	 * @param selectedElement
	 *            selectedElement could be an EObject or an IAdaptable.
	 * 			  That would be an EObject or a DSemantic.
	 * @return 
	 * 			If the semantic element is a CDO object, the matching CDOObject is returned 
	 *         else null;
	 */
	public static CDOObject getSemanticCDOObject(Object selectedElement) {
		EObject eObject = getSemanticEObject(selectedElement);
		return CDOUtil.getCDOObject(eObject); 
	}
}
