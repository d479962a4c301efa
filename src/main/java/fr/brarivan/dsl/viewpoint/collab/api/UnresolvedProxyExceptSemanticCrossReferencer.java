package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.cdo.util.InvalidURIException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * This class extends {@link EcoreUtil.UnresolvedProxyCrossReferencer} to return only unresolved proxies except
 * viewpoint self proxies for AIRD representation needs.
 *
 */
public class UnresolvedProxyExceptSemanticCrossReferencer extends EcoreUtil.UnresolvedProxyCrossReferencer {

	/**
	 * The auto generated UID.
	 */
	private static final long serialVersionUID = -2435109333879260279L;

	/** Invalid detected uris. */
	private Set<URI> invalidDetectedURIs = new LinkedHashSet<URI>();

	/**
	 * Constructor.
	 * 
	 * @param resourceSet
	 *            resourceSet.
	 */
	public UnresolvedProxyExceptSemanticCrossReferencer(ResourceSet resourceSet) {
		super(resourceSet);
	}

	/**
	 * Return unresolved proxies collection.
	 * 
	 * @return Collection of uresolved proxies
	 */
	public Map<EObject, Collection<EStructuralFeature.Setting>> findUnresolvedAndNotAllowedProxyCrossReferences() {
		// Only proxies passing the filter in crossReference are reported.
		return super.findUnresolvedProxyCrossReferences();
	}

	@Override
	protected boolean crossReference(EObject eObject, EReference eReference, EObject crossReferencedEObject) {
		// Unresolved proxies are recorded except through semantic elements or decorator target
		// references, which are allowed to stay proxies.
		if ((crossReferencedEObject.eIsProxy()) && (!isAllowedProxyReference(eReference))) {
			return true;
		}

		return false;
	}

	private boolean isAllowedProxyReference(EReference eReference) {
		boolean result = ViewpointPackage.eINSTANCE.getDRepresentationElement_SemanticElements().equals(eReference);
		result |= ViewpointPackage.eINSTANCE.getDSemanticDecorator_Target().equals(eReference);
		return result;
	}

	@Override
	protected void handleCrossReference(EObject eObject) {
		// An invalid CDO URI does not stop the scan; it is recorded and the object is skipped.
		try {
			super.handleCrossReference(eObject);
		} catch (InvalidURIException e) {
			invalidDetectedURIs.add(e.getURI());
		}
	}

	/**
	 * Returns detected invalid URIs
	 * 
	 * @return invalid uris
	 */
	public Set<URI> getInvalidURIs() {
		// Returns the live set, so the caller sees URIs added by later scans.
		return invalidDetectedURIs;
	}
}
