/*
 * An EMF map entry object that pairs an image path key with a CDOBlob value, the element type of
 * the registry's entries map. The typed getters and setters hold the two fields and send a SET
 * notification when listeners need one. The Map.Entry methods and the reflective eGet, eSet,
 * eUnset and eIsSet all route through those typed methods by feature id, so each path notifies the
 * same way. The key's hash is cached for the map's lookups, and getEMap reaches the owning map
 * through the entry's container.
 */
package fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl;

import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImagePackage;

import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An entry of the remote image registry: an image path key and the image content.
 */
public class ImagePathToImageEntryImpl extends EObjectImpl implements BasicEMap.Entry<String, CDOBlob> {

	/**
	 * Null default for the key: eUnset restores it and eIsSet reports the key unset whenever it is
	 * null.
	 */
	protected static final String KEY_EDEFAULT = null;

	protected String key = KEY_EDEFAULT;

	protected static final CDOBlob VALUE_EDEFAULT = null;

	protected CDOBlob value = VALUE_EDEFAULT;

	/**
	 * The cached hash of the key; -1 until computed.
	 */
	protected int hash = -1;

	/**
	 * Not public: entries are built by the EcoreEMap that RemoteImageRegistryImpl creates with
	 * this class as its entry class.
	 */
	protected ImagePathToImageEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RemoteImagePackage.Literals.IMAGE_PATH_TO_IMAGE_ENTRY;
	}

	public String getTypedKey() {
		return key;
	}

	/**
	 * The notification carries both the old and the new key, and it is only built when
	 * eNotificationRequired reports listeners, so a setter call on an entry with no adapters
	 * allocates nothing.
	 */
	public void setTypedKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__KEY, oldKey, key));
	}

	public CDOBlob getTypedValue() {
		return value;
	}

	public void setTypedValue(CDOBlob newValue) {
		CDOBlob oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__VALUE, oldValue, value));
	}

	/**
	 * For the two own features, resolve and coreType make no difference; any other id goes to
	 * super, which handles ids this class does not define.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__KEY:
				return getTypedKey();
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__VALUE:
				return getTypedValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * The casts throw ClassCastException when a value of the wrong type is passed for the key or
	 * the value.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__KEY:
				setTypedKey((String)newValue);
				return;
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__VALUE:
				setTypedValue((CDOBlob)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__KEY:
				setTypedKey(KEY_EDEFAULT);
				return;
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__VALUE:
				setTypedValue(VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Null is the only unset state, so an explicit set to null cannot be told apart from never
	 * set.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__KEY:
				return key != null;
			case RemoteImagePackage.IMAGE_PATH_TO_IMAGE_ENTRY__VALUE:
				return value != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int getHash() {
		// -1 marks the hash as not computed; for example, a key of "images/logo.png" is hashed
		// once with String.hashCode and reused afterwards, and a null key gives 0. A key whose
		// hashCode is exactly -1 is recomputed on each call.
		if (hash == -1) {
			Object theKey = getKey();
			hash = (theKey == null ? 0 : theKey.hashCode());
		}
		return hash;
	}

	@Override
	public void setHash(int hash) {
		this.hash = hash;
	}

	@Override
	public String getKey() {
		return getTypedKey();
	}

	@Override
	public void setKey(String key) {
		setTypedKey(key);
	}

	@Override
	public CDOBlob getValue() {
		return getTypedValue();
	}

	/**
	 * Returns the previous value, as Map.Entry.setValue requires, after the typed setter has sent
	 * its notification.
	 */
	@Override
	public CDOBlob setValue(CDOBlob value) {
		CDOBlob oldValue = getValue();
		setTypedValue(value);
		return oldValue;
	}

	/**
	 * @return the map holding this entry, or null if it is not contained.
	 */
	@SuppressWarnings("unchecked")
	public EMap<String, CDOBlob> getEMap() {
		// The one-argument eGet asks for the core type, so RemoteImageRegistryImpl.eGet returns
		// the EcoreEMap itself rather than its java.util.Map view, and the cast holds.
		EObject container = eContainer();
		return container == null ? null : (EMap<String, CDOBlob>)container.eGet(eContainmentFeature());
	}

}
