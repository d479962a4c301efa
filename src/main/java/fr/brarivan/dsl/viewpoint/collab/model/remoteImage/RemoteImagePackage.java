package fr.brarivan.dsl.viewpoint.collab.model.remoteImage;

import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl.RemoteImagePackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> for the remote image model: a registry mapping image paths to the image blobs
 * stored in the repository.
 * <!-- end-user-doc -->
 * @see fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageFactory
 * @model kind="package"
 * @generated
 */
public interface RemoteImagePackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "remoteImage";

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.eclipse.org/sirius/remoteImage/1.0.0";

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "remoteImage";

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	RemoteImagePackage eINSTANCE = RemoteImagePackageImpl.init();

	/**
	 * The meta object id for the '{@link fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl.RemoteImageRegistryImpl <em>Remote Image Registry</em>}' class.
	 * @generated
	 */
	int REMOTE_IMAGE_REGISTRY = 0;

	/**
	 * The feature id for the '<em><b>Entries</b></em>' map.
	 * @generated
	 * @ordered
	 */
	int REMOTE_IMAGE_REGISTRY__ENTRIES = 0;

	/**
	 * The number of structural features of the '<em>Remote Image Registry</em>' class.
	 * @generated
	 * @ordered
	 */
	int REMOTE_IMAGE_REGISTRY_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl.ImagePathToImageEntryImpl <em>Image Path To Image Entry</em>}' class.
	 * @generated
	 */
	int IMAGE_PATH_TO_IMAGE_ENTRY = 1;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMAGE_PATH_TO_IMAGE_ENTRY__KEY = 0;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMAGE_PATH_TO_IMAGE_ENTRY__VALUE = 1;

	/**
	 * The number of structural features of the '<em>Image Path To Image Entry</em>' class.
	 * @generated
	 * @ordered
	 */
	int IMAGE_PATH_TO_IMAGE_ENTRY_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '<em>Blob</em>' data type (instance class CDOBlob).
	 * @generated
	 */
	int BLOB = 2;

	/**
	 * @return the meta object for class '<em>Remote Image Registry</em>'.
	 * @generated
	 */
	EClass getRemoteImageRegistry();

	/**
	 * @return the meta object for the map '<em>Entries</em>' of '<em>Remote Image Registry</em>'.
	 * @generated
	 */
	EReference getRemoteImageRegistry_Entries();

	/**
	 * @return the meta object for class '<em>Image Path To Image Entry</em>' (a String to CDOBlob map entry).
	 * @model keyDataType="org.eclipse.emf.ecore.EString" valueDataType="Blob"
	 * @generated
	 */
	EClass getImagePathToImageEntry();

	/**
	 * @return the meta object for the attribute '<em>Key</em>' of '<em>Image Path To Image Entry</em>'.
	 * @generated
	 */
	EAttribute getImagePathToImageEntry_Key();

	/**
	 * @return the meta object for the attribute '<em>Value</em>' of '<em>Image Path To Image Entry</em>'.
	 * @generated
	 */
	EAttribute getImagePathToImageEntry_Value();

	/**
	 * @return the meta object for data type '<em>Blob</em>'.
	 * @model instanceClass="org.eclipse.emf.cdo.common.lob.CDOBlob" serializeable="false"
	 * @generated
	 */
	EDataType getBlob();

	/**
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	RemoteImageFactory getRemoteImageFactory();

	/**
	 * Defines literals for the meta objects of the model.
	 * @generated
	 */
	interface Literals {
		EClass REMOTE_IMAGE_REGISTRY = eINSTANCE.getRemoteImageRegistry();

		EReference REMOTE_IMAGE_REGISTRY__ENTRIES = eINSTANCE.getRemoteImageRegistry_Entries();

		EClass IMAGE_PATH_TO_IMAGE_ENTRY = eINSTANCE.getImagePathToImageEntry();

		EAttribute IMAGE_PATH_TO_IMAGE_ENTRY__KEY = eINSTANCE.getImagePathToImageEntry_Key();

		EAttribute IMAGE_PATH_TO_IMAGE_ENTRY__VALUE = eINSTANCE.getImagePathToImageEntry_Value();

		EDataType BLOB = eINSTANCE.getBlob();
	}

} //RemoteImagePackage
