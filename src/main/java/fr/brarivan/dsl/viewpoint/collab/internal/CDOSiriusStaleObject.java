package fr.brarivan.dsl.viewpoint.collab.internal;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Access to the container and containing feature of a stale CDO object.
 * 
 * These methods are handled by the CDOSiriusInvocationHandler class.
 */
public interface CDOSiriusStaleObject {

	/**
	 * CDOSiriusInvocationHandler answers these calls by method name and holds the values weakly.
	 */
	public void setProxyContainer(EObject proxyContainer);

	public void setProxyContainingFeature(EStructuralFeature proxyContainingFeature);

	public EObject getProxyContainer();

	public EStructuralFeature getProxyContainingFeature();

}
