package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> for the model.
 * It contains accessors for the meta objects to represent
 * <ul>
 *   <li>each class,</li>
 *   <li>each feature of each class,</li>
 *   <li>each enum,</li>
 *   <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigFactory
 * @model kind="package"
 * @generated
 */
public interface CDOConfigPackage extends EPackage {
	/**
	 * The package name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNAME = "cdoconfig";

	/**
	 * The package namespace URI.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_URI = "http://www.eclipse.org/sirius/cdoconfig/1.1.0";

	/**
	 * The package namespace name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_PREFIX = "cdoconfig";

	/**
	 * The singleton instance of the package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	CDOConfigPackage eINSTANCE = CDOConfigPackageImpl.init();

	/**
	 * The meta object id for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl <em>Abstract CDO Config</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getAbstractCDOConfig()
	 * @generated
	 */
	int ABSTRACT_CDO_CONFIG = 0;

	/**
	 * The feature id for the '<em><b>Repository Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_CDO_CONFIG__REPOSITORY_NAME = 0;

	/**
	 * The feature id for the '<em><b>Host Location</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_CDO_CONFIG__HOST_LOCATION = 1;

	/**
	 * The feature id for the '<em><b>Connection Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_CDO_CONFIG__CONNECTION_TYPE = 2;

	/**
	 * The number of structural features of the '<em>Abstract CDO Config</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_CDO_CONFIG_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RemoteResourceConfigImpl <em>Remote Resource Config</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RemoteResourceConfigImpl
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getRemoteResourceConfig()
	 * @generated
	 */
	int REMOTE_RESOURCE_CONFIG = 1;

	/**
	 * The feature id for the '<em><b>Repository Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REMOTE_RESOURCE_CONFIG__REPOSITORY_NAME = ABSTRACT_CDO_CONFIG__REPOSITORY_NAME;

	/**
	 * The feature id for the '<em><b>Host Location</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REMOTE_RESOURCE_CONFIG__HOST_LOCATION = ABSTRACT_CDO_CONFIG__HOST_LOCATION;

	/**
	 * The feature id for the '<em><b>Connection Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REMOTE_RESOURCE_CONFIG__CONNECTION_TYPE = ABSTRACT_CDO_CONFIG__CONNECTION_TYPE;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REMOTE_RESOURCE_CONFIG__URI = ABSTRACT_CDO_CONFIG_FEATURE_COUNT + 0;

	/**
	 * The feature id for the '<em><b>Locking ID</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REMOTE_RESOURCE_CONFIG__LOCKING_ID = ABSTRACT_CDO_CONFIG_FEATURE_COUNT + 1;

	/**
	 * The number of structural features of the '<em>Remote Resource Config</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REMOTE_RESOURCE_CONFIG_FEATURE_COUNT = ABSTRACT_CDO_CONFIG_FEATURE_COUNT + 2;

	/**
	 * The meta object id for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RepositoryConfigImpl <em>Repository Config</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RepositoryConfigImpl
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getRepositoryConfig()
	 * @generated
	 */
	int REPOSITORY_CONFIG = 2;

	/**
	 * The feature id for the '<em><b>Repository Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_CONFIG__REPOSITORY_NAME = ABSTRACT_CDO_CONFIG__REPOSITORY_NAME;

	/**
	 * The feature id for the '<em><b>Host Location</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_CONFIG__HOST_LOCATION = ABSTRACT_CDO_CONFIG__HOST_LOCATION;

	/**
	 * The feature id for the '<em><b>Connection Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_CONFIG__CONNECTION_TYPE = ABSTRACT_CDO_CONFIG__CONNECTION_TYPE;

	/**
	 * The number of structural features of the '<em>Repository Config</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_CONFIG_FEATURE_COUNT = ABSTRACT_CDO_CONFIG_FEATURE_COUNT + 0;

	/**
	 * The meta object id for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType <em>Connection Type</em>}' enum.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getConnectionType()
	 * @generated
	 */
	int CONNECTION_TYPE = 3;


	/**
	 * Returns the meta object for class '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig <em>Abstract CDO Config</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Abstract CDO Config</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig
	 * @generated
	 */
	EClass getAbstractCDOConfig();

	/**
	 * Returns the meta object for the attribute '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getRepositoryName <em>Repository Name</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Repository Name</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getRepositoryName()
	 * @see #getAbstractCDOConfig()
	 * @generated
	 */
	EAttribute getAbstractCDOConfig_RepositoryName();

	/**
	 * Returns the meta object for the attribute '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getHostLocation <em>Host Location</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Host Location</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getHostLocation()
	 * @see #getAbstractCDOConfig()
	 * @generated
	 */
	EAttribute getAbstractCDOConfig_HostLocation();

	/**
	 * Returns the meta object for the attribute '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getConnectionType <em>Connection Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Connection Type</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getConnectionType()
	 * @see #getAbstractCDOConfig()
	 * @generated
	 */
	EAttribute getAbstractCDOConfig_ConnectionType();

	/**
	 * Returns the meta object for class '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig <em>Remote Resource Config</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Remote Resource Config</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig
	 * @generated
	 */
	EClass getRemoteResourceConfig();

	/**
	 * Returns the meta object for the attribute '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getUri <em>Uri</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Uri</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getUri()
	 * @see #getRemoteResourceConfig()
	 * @generated
	 */
	EAttribute getRemoteResourceConfig_Uri();

	/**
	 * Returns the meta object for the attribute '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getLockingID <em>Locking ID</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Locking ID</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getLockingID()
	 * @see #getRemoteResourceConfig()
	 * @generated
	 */
	EAttribute getRemoteResourceConfig_LockingID();

	/**
	 * Returns the meta object for class '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig <em>Repository Config</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Repository Config</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig
	 * @generated
	 */
	EClass getRepositoryConfig();

	/**
	 * Returns the meta object for enum '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType <em>Connection Type</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for enum '<em>Connection Type</em>'.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType
	 * @generated
	 */
	EEnum getConnectionType();

	/**
	 * Returns the factory that creates the instances of the model.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	CDOConfigFactory getCDOConfigFactory();

	/**
	 * <!-- begin-user-doc -->
	 * Defines literals for the meta objects that represent
	 * <ul>
	 *   <li>each class,</li>
	 *   <li>each feature of each class,</li>
	 *   <li>each enum,</li>
	 *   <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl <em>Abstract CDO Config</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getAbstractCDOConfig()
		 * @generated
		 */
		EClass ABSTRACT_CDO_CONFIG = eINSTANCE.getAbstractCDOConfig();

		/**
		 * The meta object literal for the '<em><b>Repository Name</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ABSTRACT_CDO_CONFIG__REPOSITORY_NAME = eINSTANCE.getAbstractCDOConfig_RepositoryName();

		/**
		 * The meta object literal for the '<em><b>Host Location</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ABSTRACT_CDO_CONFIG__HOST_LOCATION = eINSTANCE.getAbstractCDOConfig_HostLocation();

		/**
		 * The meta object literal for the '<em><b>Connection Type</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute ABSTRACT_CDO_CONFIG__CONNECTION_TYPE = eINSTANCE.getAbstractCDOConfig_ConnectionType();

		/**
		 * The meta object literal for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RemoteResourceConfigImpl <em>Remote Resource Config</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RemoteResourceConfigImpl
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getRemoteResourceConfig()
		 * @generated
		 */
		EClass REMOTE_RESOURCE_CONFIG = eINSTANCE.getRemoteResourceConfig();

		/**
		 * The meta object literal for the '<em><b>Uri</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute REMOTE_RESOURCE_CONFIG__URI = eINSTANCE.getRemoteResourceConfig_Uri();

		/**
		 * The meta object literal for the '<em><b>Locking ID</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute REMOTE_RESOURCE_CONFIG__LOCKING_ID = eINSTANCE.getRemoteResourceConfig_LockingID();

		/**
		 * The meta object literal for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RepositoryConfigImpl <em>Repository Config</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.RepositoryConfigImpl
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getRepositoryConfig()
		 * @generated
		 */
		EClass REPOSITORY_CONFIG = eINSTANCE.getRepositoryConfig();

		/**
		 * The meta object literal for the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType <em>Connection Type</em>}' enum.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType
		 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigPackageImpl#getConnectionType()
		 * @generated
		 */
		EEnum CONNECTION_TYPE = eINSTANCE.getConnectionType();

	}

} //CDOConfigPackage
