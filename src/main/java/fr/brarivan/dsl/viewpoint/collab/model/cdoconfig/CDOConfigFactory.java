package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.CDOConfigFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * <!-- begin-user-doc -->
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * <!-- end-user-doc -->
 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage
 * @generated
 */
public interface CDOConfigFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	CDOConfigFactory eINSTANCE = CDOConfigFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Remote Resource Config</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Remote Resource Config</em>'.
	 * @generated
	 */
	RemoteResourceConfig createRemoteResourceConfig();

	/**
	 * Returns a new object of class '<em>Repository Config</em>'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return a new object of class '<em>Repository Config</em>'.
	 * @generated
	 */
	RepositoryConfig createRepositoryConfig();

	/**
	 * Returns the package supported by this factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the package supported by this factory.
	 * @generated
	 */
	CDOConfigPackage getCDOConfigPackage();

} //CDOConfigFactory
