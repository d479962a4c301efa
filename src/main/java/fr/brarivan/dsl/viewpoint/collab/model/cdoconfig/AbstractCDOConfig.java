package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Abstract CDO Config</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getRepositoryName <em>Repository Name</em>}</li>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getHostLocation <em>Host Location</em>}</li>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getConnectionType <em>Connection Type</em>}</li>
 * </ul>
 * </p>
 *
 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getAbstractCDOConfig()
 * @model abstract="true"
 * @generated
 */
public interface AbstractCDOConfig extends EObject {
	/**
	 * Returns the value of the '<em><b>Repository Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Repository Name</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Repository Name</em>' attribute.
	 * @see #setRepositoryName(String)
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getAbstractCDOConfig_RepositoryName()
	 * @model
	 * @generated
	 */
	String getRepositoryName();

	/**
	 * Sets the value of the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getRepositoryName <em>Repository Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Repository Name</em>' attribute.
	 * @see #getRepositoryName()
	 * @generated
	 */
	void setRepositoryName(String value);

	/**
	 * Returns the value of the '<em><b>Host Location</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Host Location</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Host Location</em>' attribute.
	 * @see #setHostLocation(String)
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getAbstractCDOConfig_HostLocation()
	 * @model
	 * @generated
	 */
	String getHostLocation();

	/**
	 * Sets the value of the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getHostLocation <em>Host Location</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Host Location</em>' attribute.
	 * @see #getHostLocation()
	 * @generated
	 */
	void setHostLocation(String value);

	/**
	 * Returns the value of the '<em><b>Connection Type</b></em>' attribute.
	 * The literals are from the enumeration {@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType}.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Connection Type</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Connection Type</em>' attribute.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType
	 * @see #setConnectionType(ConnectionType)
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getAbstractCDOConfig_ConnectionType()
	 * @model
	 * @generated
	 */
	ConnectionType getConnectionType();

	/**
	 * Sets the value of the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig#getConnectionType <em>Connection Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Connection Type</em>' attribute.
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType
	 * @see #getConnectionType()
	 * @generated
	 */
	void setConnectionType(ConnectionType value);

	/**
	 * Returns the NET4J protocol associated to the connection type.
	 * Returns <code>cdo.net4j.tcp</code> if no connection type has been defined.
	 * @return the NET4J protocol associated to the connection type.
	 * 
	 * @generated NOT
	 */
	String getNet4JProtocol();

} // AbstractCDOConfig
