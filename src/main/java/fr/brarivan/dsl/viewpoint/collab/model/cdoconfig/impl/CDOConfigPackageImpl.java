/*
 * Defines and registers the Ecore metamodel for connection configuration. It has one abstract
 * class with repository name, host location and connection type attributes, two concrete
 * subclasses, and a four-literal enum. init() is the entry point: it reuses a matching instance
 * already in the global EPackage registry or builds a new one, runs createPackageContents and then
 * initializePackageContents, freezes the result and registers it under its namespace URI. The
 * feature getters read each EClass's own feature list by position, so they depend on the order
 * used in createPackageContents.
 */
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigFactory;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class CDOConfigPackageImpl extends EPackageImpl implements CDOConfigPackage {

	/**
	 * Stays null until createPackageContents runs, so every getter that reads these fields returns
	 * null or fails before init().
	 */
	private EClass abstractCDOConfigEClass = null;

	private EClass remoteResourceConfigEClass = null;

	private EClass repositoryConfigEClass = null;

	private EEnum connectionTypeEEnum = null;

	/**
	 * Passes the namespace URI and the factory singleton to EPackageImpl; instances are only made
	 * through init().
	 */
	private CDOConfigPackageImpl() {
		super("http://www.eclipse.org/sirius/cdoconfig/1.1.0", CDOConfigFactory.eINSTANCE);
	}

	/**
	 * A static flag shared by all callers; once it is true, init() skips building and looks the
	 * package up in the registry by URI.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, initializes and registers the package, or returns the already registered one.
	 */
	public static CDOConfigPackage init() {
		if (isInited) {
			return (CDOConfigPackage)EPackage.Registry.INSTANCE.getEPackage("http://www.eclipse.org/sirius/cdoconfig/1.1.0");
		}

		// Registry.get returns the raw entry, which can be a descriptor rather than a package, so
		// the instanceof test keeps only a real instance of this class and otherwise creates a new
		// one.
		Object registeredCDOConfigPackage = EPackage.Registry.INSTANCE.get("http://www.eclipse.org/sirius/cdoconfig/1.1.0");
		CDOConfigPackageImpl theCDOConfigPackage = registeredCDOConfigPackage instanceof CDOConfigPackageImpl
				? (CDOConfigPackageImpl)registeredCDOConfigPackage : new CDOConfigPackageImpl();

		// The flag is set before the contents are built, and the registry put happens only at the
		// end of this method.
		isInited = true;

		// Creation must come first because initialization reads the EClass fields and their
		// feature lists; freeze then marks the metamodel as no longer changing.
		theCDOConfigPackage.createPackageContents();
		theCDOConfigPackage.initializePackageContents();
		theCDOConfigPackage.freeze();

		EPackage.Registry.INSTANCE.put("http://www.eclipse.org/sirius/cdoconfig/1.1.0", theCDOConfigPackage);
		return theCDOConfigPackage;
	}

	@Override
	public EClass getAbstractCDOConfig() {
		return abstractCDOConfigEClass;
	}

	@Override
	public EAttribute getAbstractCDOConfig_RepositoryName() {
		// Index 0 is the first attribute created for this class in createPackageContents;
		// reordering those calls changes which attribute each getter returns.
		return (EAttribute)abstractCDOConfigEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getAbstractCDOConfig_HostLocation() {
		return (EAttribute)abstractCDOConfigEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getAbstractCDOConfig_ConnectionType() {
		return (EAttribute)abstractCDOConfigEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getRemoteResourceConfig() {
		return remoteResourceConfigEClass;
	}

	@Override
	public EAttribute getRemoteResourceConfig_Uri() {
		// getEStructuralFeatures holds only the class's own features, not inherited ones, so uri
		// is at index 0 even though the class inherits three attributes.
		return (EAttribute)remoteResourceConfigEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getRemoteResourceConfig_LockingID() {
		return (EAttribute)remoteResourceConfigEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getRepositoryConfig() {
		return repositoryConfigEClass;
	}

	@Override
	public EEnum getConnectionType() {
		return connectionTypeEEnum;
	}

	@Override
	public CDOConfigFactory getCDOConfigFactory() {
		return (CDOConfigFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates bare classes, attributes and the enum with their ids; names, types and bounds are
	 * filled in later by initializePackageContents. The guard makes a repeated call do nothing.
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;

		abstractCDOConfigEClass = createEClass(ABSTRACT_CDO_CONFIG);
		createEAttribute(abstractCDOConfigEClass, ABSTRACT_CDO_CONFIG__REPOSITORY_NAME);
		createEAttribute(abstractCDOConfigEClass, ABSTRACT_CDO_CONFIG__HOST_LOCATION);
		createEAttribute(abstractCDOConfigEClass, ABSTRACT_CDO_CONFIG__CONNECTION_TYPE);

		remoteResourceConfigEClass = createEClass(REMOTE_RESOURCE_CONFIG);
		createEAttribute(remoteResourceConfigEClass, REMOTE_RESOURCE_CONFIG__URI);
		createEAttribute(remoteResourceConfigEClass, REMOTE_RESOURCE_CONFIG__LOCKING_ID);

		repositoryConfigEClass = createEClass(REPOSITORY_CONFIG);

		connectionTypeEEnum = createEEnum(CONNECTION_TYPE);
	}

	private boolean isInitialized = false;

	/**
	 * Each initialization step runs only once per instance, and it needs createPackageContents to
	 * have run first.
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		setName("cdoconfig");
		setNsPrefix("cdoconfig");
		setNsURI("http://www.eclipse.org/sirius/cdoconfig/1.1.0");

		// Adding the supertype lets both concrete classes inherit repositoryName, hostLocation and
		// connectionType.
		remoteResourceConfigEClass.getESuperTypes().add(getAbstractCDOConfig());
		repositoryConfigEClass.getESuperTypes().add(getAbstractCDOConfig());

		initEClass(abstractCDOConfigEClass, AbstractCDOConfig.class, "AbstractCDOConfig", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A lower and upper bound of 1 make the attribute required and single-valued, with a null
		// default.
		initEAttribute(getAbstractCDOConfig_RepositoryName(), ecorePackage.getEString(), "repositoryName", null, 1, 1, AbstractCDOConfig.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAbstractCDOConfig_HostLocation(), ecorePackage.getEString(), "hostLocation", null, 1, 1, AbstractCDOConfig.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Typed by this package's enum, and unlike the other attributes it is marked unordered.
		initEAttribute(getAbstractCDOConfig_ConnectionType(), this.getConnectionType(), "connectionType", null, 1, 1, AbstractCDOConfig.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(remoteResourceConfigEClass, RemoteResourceConfig.class, "RemoteResourceConfig", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getRemoteResourceConfig_Uri(), ecorePackage.getEString(), "uri", null, 1, 1, RemoteResourceConfig.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A lower bound of 0 makes lockingID optional.
		initEAttribute(getRemoteResourceConfig_LockingID(), ecorePackage.getEString(), "lockingID", null, 0, 1, RemoteResourceConfig.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(repositoryConfigEClass, RepositoryConfig.class, "RepositoryConfig", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Literals are added in this order: TCP, SSL, WS, WSS.
		initEEnum(connectionTypeEEnum, ConnectionType.class, "ConnectionType");
		addEEnumLiteral(connectionTypeEEnum, ConnectionType.TCP);
		addEEnumLiteral(connectionTypeEEnum, ConnectionType.SSL);
		addEEnumLiteral(connectionTypeEEnum, ConnectionType.WS);
		addEEnumLiteral(connectionTypeEEnum, ConnectionType.WSS);

		// Puts the package into a resource keyed by its namespace URI, so references to its
		// classifiers can be resolved and serialized.
		createResource("http://www.eclipse.org/sirius/cdoconfig/1.1.0");
	}

}
