package fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl;

import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageFactory;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImagePackage;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

import java.util.Map;

import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc --> An implementation of the model <b>Factory</b>. <!-- end-user-doc -->
 * @generated
 */
public class RemoteImageFactoryImpl extends EFactoryImpl implements RemoteImageFactory {
	/**
	 * Creates the default factory implementation. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static RemoteImageFactory init() {
		try {
			RemoteImageFactory theRemoteImageFactory = (RemoteImageFactory)EPackage.Registry.INSTANCE.getEFactory(
					"http://www.eclipse.org/sirius/remoteImage/1.0.0"); 
			if (theRemoteImageFactory != null) {
				return theRemoteImageFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new RemoteImageFactoryImpl();
	}

	/**
	 * Creates an instance of the factory. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * @generated
	 */
	public RemoteImageFactoryImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case RemoteImagePackage.REMOTE_IMAGE_REGISTRY: return createRemoteImageRegistry();
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY: return (EObject)createImagePathToImageEntry();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public RemoteImageRegistry createRemoteImageRegistry() {
		RemoteImageRegistryImpl remoteImageRegistry = new RemoteImageRegistryImpl();
		return remoteImageRegistry;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	public Map.Entry<String, CDOBlob> createImagePathToImageEntry() {
		ImagePathToImageEntryImpl imagePathToImageEntry = new ImagePathToImageEntryImpl();
		return imagePathToImageEntry;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	public RemoteImagePackage getRemoteImagePackage() {
		return (RemoteImagePackage)getEPackage();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static RemoteImagePackage getPackage() {
		return RemoteImagePackage.eINSTANCE;
	}

} //RemoteImageFactoryImpl
