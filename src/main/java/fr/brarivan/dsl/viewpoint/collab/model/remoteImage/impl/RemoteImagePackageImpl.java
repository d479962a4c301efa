/*
 * Builds the Ecore metadata of the remoteImage model at runtime and registers it under eNS_URI.
 * init either reuses a registered instance or creates one, then calls createPackageContents, which
 * makes the classes, features and data type with their ids. It then calls
 * initializePackageContents, which gives them names, types and multiplicities, freezes the package
 * and puts it in the global package registry. The feature getters find features by their position
 * in each class's feature list, so the creation order fixes which id maps to which feature. Each
 * build step is guarded by its own flag, so a repeated call returns at once.
 */
package fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl;

import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageFactory;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImagePackage;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

import java.util.Map;

import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Ecore package for the remoteImage model. Classifier ids 0 (registry), 1 (map entry) and 2 (Blob)
 * are the numbers RemoteImageFactoryImpl and RemoteImageSwitch switch on.
 */
public class RemoteImagePackageImpl extends EPackageImpl implements RemoteImagePackage {

	/**
	 * All three stay null until createPackageContents runs, and the getters return them as they
	 * are.
	 */
	private EClass remoteImageRegistryEClass = null;

	private EClass imagePathToImageEntryEClass = null;

	private EDataType blobEDataType = null;

	private RemoteImagePackageImpl() {
		super(eNS_URI, RemoteImageFactory.eINSTANCE);
	}

	private static boolean isInited = false;

	/**
	 * Creates, initializes and registers the package, or returns the already registered one.
	 */
	public static RemoteImagePackage init() {
		// Any call after the first returns the package found in the registry instead of building
		// another one.
		if (isInited) {
			return (RemoteImagePackage)EPackage.Registry.INSTANCE.getEPackage(eNS_URI);
		}

		// The registry entry may be missing or may not be a RemoteImagePackageImpl; only an
		// instance of this class is reused, otherwise a new one is made.
		Object registeredRemoteImagePackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		RemoteImagePackageImpl theRemoteImagePackage = registeredRemoteImagePackage instanceof RemoteImagePackageImpl
				? (RemoteImagePackageImpl)registeredRemoteImagePackage : new RemoteImagePackageImpl();

		// Set before the contents are built, so a nested call to init made during the build does
		// not start a second build.
		isInited = true;

		// Creation must come first: initializePackageContents reads the features through the
		// getters, which index into the lists filled here.
		theRemoteImagePackage.createPackageContents();
		theRemoteImagePackage.initializePackageContents();
		theRemoteImagePackage.freeze();

		EPackage.Registry.INSTANCE.put(eNS_URI, theRemoteImagePackage);
		return theRemoteImagePackage;
	}

	@Override
	public EClass getRemoteImageRegistry() {
		return remoteImageRegistryEClass;
	}

	@Override
	public EReference getRemoteImageRegistry_Entries() {
		// Index 0 is the entries reference, the only feature created for this class; it matches
		// REMOTE_IMAGE_REGISTRY__ENTRIES = 0.
		return (EReference)remoteImageRegistryEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getImagePathToImageEntry() {
		return imagePathToImageEntryEClass;
	}

	@Override
	public EAttribute getImagePathToImageEntry_Key() {
		return (EAttribute)imagePathToImageEntryEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getImagePathToImageEntry_Value() {
		// Index 1 holds the value because the key attribute is created first; swapping the two
		// createEAttribute calls would swap the key and value getters.
		return (EAttribute)imagePathToImageEntryEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EDataType getBlob() {
		return blobEDataType;
	}

	@Override
	public RemoteImageFactory getRemoteImageFactory() {
		return (RemoteImageFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;

		// Classifier ids are passed in the order 0, 1, 2, the numbers that the factory and the
		// switch dispatch on.
		remoteImageRegistryEClass = createEClass(REMOTE_IMAGE_REGISTRY);
		createEReference(remoteImageRegistryEClass, REMOTE_IMAGE_REGISTRY__ENTRIES);

		imagePathToImageEntryEClass = createEClass(IMAGE_PATH_TO_IMAGE_ENTRY);
		createEAttribute(imagePathToImageEntryEClass, IMAGE_PATH_TO_IMAGE_ENTRY__KEY);
		createEAttribute(imagePathToImageEntryEClass, IMAGE_PATH_TO_IMAGE_ENTRY__VALUE);

		blobEDataType = createEDataType(BLOB);
	}

	private boolean isInitialized = false;

	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		initEClass(remoteImageRegistryEClass, RemoteImageRegistry.class, "RemoteImageRegistry", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Entries has lower bound 0 and upper bound -1 (unbounded), is a composite containment and
		// resolves no proxies, so each entry is contained by its registry. getEMap on an entry
		// relies on that container.
		initEReference(getRemoteImageRegistry_Entries(), this.getImagePathToImageEntry(), null, "entries", null, 0, -1, RemoteImageRegistry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// A map entry class: its instance class is Map.Entry, as EcoreEMap requires.
		initEClass(imagePathToImageEntryEClass, Map.Entry.class, "ImagePathToImageEntry", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		// The key is an optional EString and is not an ID attribute.
		initEAttribute(getImagePathToImageEntry_Key(), ecorePackage.getEString(), "key", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImagePathToImageEntry_Value(), this.getBlob(), "value", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// The blob content lives in the repository, not in XML: the type is not serializable.
		initEDataType(blobEDataType, CDOBlob.class, "Blob", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

		// Gives the package a resource at its namespace URI, so its classifiers can be reached
		// through that URI.
		createResource(eNS_URI);
	}

}
