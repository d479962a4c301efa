package fr.brarivan.dsl.viewpoint.collab.model.remoteImage;

import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl.RemoteImageFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * <!-- end-user-doc -->
 * @see fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImagePackage
 * @generated
 */
public interface RemoteImageFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	RemoteImageFactory eINSTANCE = RemoteImageFactoryImpl.init();

	/**
	 * @return a new object of class '<em>Remote Image Registry</em>'.
	 * @generated
	 */
	RemoteImageRegistry createRemoteImageRegistry();

	/**
	 * @return the package supported by this factory.
	 * @generated
	 */
	RemoteImagePackage getRemoteImagePackage();

} //RemoteImageFactory
