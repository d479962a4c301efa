package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Remote Resource Config</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getUri <em>Uri</em>}</li>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getLockingID <em>Locking ID</em>}</li>
 * </ul>
 * </p>
 *
 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getRemoteResourceConfig()
 * @model
 * @generated
 */
public interface RemoteResourceConfig extends AbstractCDOConfig {
	/**
	 * Returns the value of the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Uri</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Uri</em>' attribute.
	 * @see #setUri(String)
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getRemoteResourceConfig_Uri()
	 * @model
	 * @generated
	 */
	String getUri();

	/**
	 * Sets the value of the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getUri <em>Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Uri</em>' attribute.
	 * @see #getUri()
	 * @generated
	 */
	void setUri(String value);

	/**
	 * Returns the value of the '<em><b>Locking ID</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Locking ID</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Locking ID</em>' attribute.
	 * @see #setLockingID(String)
	 * @see fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage#getRemoteResourceConfig_LockingID()
	 * @model
	 * @generated
	 */
	String getLockingID();

	/**
	 * Sets the value of the '{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig#getLockingID <em>Locking ID</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Locking ID</em>' attribute.
	 * @see #getLockingID()
	 * @generated
	 */
	void setLockingID(String value);

} // RemoteResourceConfig
