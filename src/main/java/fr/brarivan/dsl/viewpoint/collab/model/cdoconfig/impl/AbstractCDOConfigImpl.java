package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.AbstractCDOConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Abstract CDO Config</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl#getRepositoryName <em>Repository Name</em>}</li>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl#getHostLocation <em>Host Location</em>}</li>
 *   <li>{@link fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl.AbstractCDOConfigImpl#getConnectionType <em>Connection Type</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public abstract class AbstractCDOConfigImpl extends EObjectImpl implements AbstractCDOConfig {
	/**
	 * The default value of the '{@link #getRepositoryName() <em>Repository Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getRepositoryName()
	 * @generated
	 * @ordered
	 */
	protected static final String REPOSITORY_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRepositoryName() <em>Repository Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getRepositoryName()
	 * @generated
	 * @ordered
	 */
	protected String repositoryName = REPOSITORY_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getHostLocation() <em>Host Location</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getHostLocation()
	 * @generated
	 * @ordered
	 */
	protected static final String HOST_LOCATION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getHostLocation() <em>Host Location</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getHostLocation()
	 * @generated
	 * @ordered
	 */
	protected String hostLocation = HOST_LOCATION_EDEFAULT;

	/**
	 * The default value of the '{@link #getConnectionType() <em>Connection Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getConnectionType()
	 * @generated
	 * @ordered
	 */
	protected static final ConnectionType CONNECTION_TYPE_EDEFAULT = ConnectionType.TCP;

	/**
	 * The cached value of the '{@link #getConnectionType() <em>Connection Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getConnectionType()
	 * @generated
	 * @ordered
	 */
	protected ConnectionType connectionType = CONNECTION_TYPE_EDEFAULT;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected AbstractCDOConfigImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return CDOConfigPackage.Literals.ABSTRACT_CDO_CONFIG;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setRepositoryName(String newRepositoryName) {
		String oldRepositoryName = repositoryName;
		repositoryName = newRepositoryName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CDOConfigPackage.ABSTRACT_CDO_CONFIG__REPOSITORY_NAME, oldRepositoryName, repositoryName));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getHostLocation() {
		return hostLocation;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setHostLocation(String newHostLocation) {
		String oldHostLocation = hostLocation;
		hostLocation = newHostLocation;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CDOConfigPackage.ABSTRACT_CDO_CONFIG__HOST_LOCATION, oldHostLocation, hostLocation));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public ConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void setConnectionType(ConnectionType newConnectionType) {
		ConnectionType oldConnectionType = connectionType;
		connectionType = newConnectionType == null ? CONNECTION_TYPE_EDEFAULT : newConnectionType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CDOConfigPackage.ABSTRACT_CDO_CONFIG__CONNECTION_TYPE, oldConnectionType, connectionType));
	}

	@Override
	public String getNet4JProtocol() {
		String protocol = "cdo.net4j.tcp";
		if (ConnectionType.SSL.equals(connectionType)) {
			protocol = "cdo.net4j.ssl";
		} else if (ConnectionType.WS.equals(connectionType)) {
			protocol = "cdo.net4j.ws";
		} else if (ConnectionType.WSS.equals(connectionType)) {
			protocol = "cdo.net4j.wss";
		}
		return protocol;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__REPOSITORY_NAME:
				return getRepositoryName();
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__HOST_LOCATION:
				return getHostLocation();
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__CONNECTION_TYPE:
				return getConnectionType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__REPOSITORY_NAME:
				setRepositoryName((String)newValue);
				return;
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__HOST_LOCATION:
				setHostLocation((String)newValue);
				return;
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__CONNECTION_TYPE:
				setConnectionType((ConnectionType)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__REPOSITORY_NAME:
				setRepositoryName(REPOSITORY_NAME_EDEFAULT);
				return;
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__HOST_LOCATION:
				setHostLocation(HOST_LOCATION_EDEFAULT);
				return;
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__CONNECTION_TYPE:
				setConnectionType(CONNECTION_TYPE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__REPOSITORY_NAME:
				return REPOSITORY_NAME_EDEFAULT == null ? repositoryName != null : !REPOSITORY_NAME_EDEFAULT.equals(repositoryName);
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__HOST_LOCATION:
				return HOST_LOCATION_EDEFAULT == null ? hostLocation != null : !HOST_LOCATION_EDEFAULT.equals(hostLocation);
			case CDOConfigPackage.ABSTRACT_CDO_CONFIG__CONNECTION_TYPE:
				return connectionType != CONNECTION_TYPE_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (repositoryName: ");
		result.append(repositoryName);
		result.append(", hostLocation: ");
		result.append(hostLocation);
		result.append(", connectionType: ");
		result.append(connectionType);
		result.append(')');
		return result.toString();
	}

	@Override
	public boolean equals(Object object) {
		boolean isEqual = object != null && object instanceof AbstractCDOConfig;
		if (isEqual) {
			final AbstractCDOConfig o = (AbstractCDOConfig) object;
			isEqual = o.getHostLocation() != null && o.getHostLocation().equals(getHostLocation())
					&& o.getRepositoryName() != null && o.getRepositoryName().equals(getRepositoryName())
					&& o.getConnectionType().equals(getConnectionType());
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return new StringBuilder().append(getHostLocation()).append("-").append(getRepositoryName()).toString()
				.hashCode();
	}

} //AbstractCDOConfigImpl
