/*
 * The root registry object, which keeps image entries in an EcoreEMap created on first access. The
 * map's elements are ImagePathToImageEntryImpl objects contained by this registry under
 * REMOTE_IMAGE_REGISTRY__ENTRIES. The reflective methods route that id to the map and pass every
 * other id to super.
 */
package fr.brarivan.dsl.viewpoint.collab.model.remoteImage.impl;

import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImagePackage;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The registry of the remote images: a containment map of {@link ImagePathToImageEntryImpl} entries.
 */
public class RemoteImageRegistryImpl extends EObjectImpl implements RemoteImageRegistry {

	protected EMap<String, CDOBlob> entries;

	protected RemoteImageRegistryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RemoteImagePackage.Literals.REMOTE_IMAGE_REGISTRY;
	}

	@Override
	public EMap<String, CDOBlob> getEntries() {
		// Lazy creation: entries stays null until the first getEntries call. eIsSet reads the
		// field directly, so checking whether entries is set never creates the map.
		if (entries == null) {
			entries = new EcoreEMap<String, CDOBlob>(RemoteImagePackage.Literals.IMAGE_PATH_TO_IMAGE_ENTRY,
					ImagePathToImageEntryImpl.class, this, RemoteImagePackage.REMOTE_IMAGE_REGISTRY__ENTRIES);
		}
		return entries;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case RemoteImagePackage.REMOTE_IMAGE_REGISTRY__ENTRIES:
				// When an entry leaves this registry, for example by moving to another container,
				// basicRemove drops it from the map without sending a second inverse call back to
				// the entry.
				return ((InternalEList<?>)getEntries()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RemoteImagePackage.REMOTE_IMAGE_REGISTRY__ENTRIES:
				// The entry list for the reflective API, the java.util.Map view otherwise.
				if (coreType) return getEntries();
				else return getEntries().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RemoteImagePackage.REMOTE_IMAGE_REGISTRY__ENTRIES:
				((EStructuralFeature.Setting)getEntries()).set(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RemoteImagePackage.REMOTE_IMAGE_REGISTRY__ENTRIES:
				// Clearing removes every contained entry, and each removal is notified.
				getEntries().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RemoteImagePackage.REMOTE_IMAGE_REGISTRY__ENTRIES:
				// A map that was never created and an empty map both count as unset, so unsetting
				// the feature and clearing the map look the same.
				return entries != null && !entries.isEmpty();
		}
		return super.eIsSet(featureID);
	}

}
