/*
 * Holds a uri and an optional lockingID for a remote resource configuration, in addition to the
 * attributes it inherits. Each setter stores the new value and, only when listeners are attached,
 * sends a SET notification with the old and new values. The reflective eGet, eSet, eUnset and
 * eIsSet methods map this class's feature ids to those accessors and pass every other id to the
 * superclass, which handles the inherited attributes.
 */
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.impl;

import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.CDOConfigPackage;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class RemoteResourceConfigImpl extends AbstractCDOConfigImpl implements RemoteResourceConfig {

	/**
	 * The null default is what eUnset restores and what eIsSet compares against.
	 */
	protected static final String URI_EDEFAULT = null;

	protected String uri = URI_EDEFAULT;

	protected static final String LOCKING_ID_EDEFAULT = null;

	protected String lockingID = LOCKING_ID_EDEFAULT;

	protected RemoteResourceConfigImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// Ties instances to the REMOTE_RESOURCE_CONFIG class from the package literals, which
		// reflective and feature-id lookups rely on.
		return CDOConfigPackage.Literals.REMOTE_RESOURCE_CONFIG;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void setUri(String newUri) {
		// The old value is captured before assignment so that the notification can carry both
		// values.
		String oldUri = uri;
		uri = newUri;
		// eNotificationRequired is false when no adapters are attached, so no notification object
		// is built in that case.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CDOConfigPackage.REMOTE_RESOURCE_CONFIG__URI, oldUri, uri));
	}

	@Override
	public String getLockingID() {
		return lockingID;
	}

	@Override
	public void setLockingID(String newLockingID) {
		String oldLockingID = lockingID;
		lockingID = newLockingID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CDOConfigPackage.REMOTE_RESOURCE_CONFIG__LOCKING_ID, oldLockingID, lockingID));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__URI:
				return getUri();
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__LOCKING_ID:
				return getLockingID();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__URI:
				// A value that is not a String fails this cast with a ClassCastException.
				setUri((String)newValue);
				return;
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__LOCKING_ID:
				setLockingID((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__URI:
				setUri(URI_EDEFAULT);
				return;
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__LOCKING_ID:
				setLockingID(LOCKING_ID_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__URI:
				// Because the default is null, "set" means non-null: after setUri("x") this
				// returns true, and after setUri(null) it returns false again.
				return URI_EDEFAULT == null ? uri != null : !URI_EDEFAULT.equals(uri);
			case CDOConfigPackage.REMOTE_RESOURCE_CONFIG__LOCKING_ID:
				return LOCKING_ID_EDEFAULT == null ? lockingID != null : !LOCKING_ID_EDEFAULT.equals(lockingID);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the base form, without attribute values.
		if (eIsProxy()) {
			return super.toString();
		}

		// Appends the two attributes, for example "... (uri: x, lockingID: null)".
		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (uri: ");
		result.append(uri);
		result.append(", lockingID: ");
		result.append(lockingID);
		result.append(')');
		return result.toString();
	}

}
