/*
 * Keeps an ID-to-object map for this CDO resource, filled and emptied by a content adapter that
 * reports each EObject it starts or stops watching under the resource tree, keyed by the object's
 * URI fragment. getEObjectByID creates the map lazily as a ConcurrentHashMap, and setting a map
 * always installs a fresh adapter, which walks the current contents and registers them. Lookups
 * drop entries whose object has become transient, detached also drops every descendant of a
 * detached object, and unload removes the adapter and clears the map before delegating.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.eresource.impl.CDOResourceImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.spi.cdo.FSMUtil;
import org.eclipse.emf.spi.cdo.InternalCDOView;
import org.eclipse.sirius.viewpoint.IdentifiedElement;

/**
 * CDOResource using the UID of identified elements as URI fragment and
 * caching its objects by ID.
 *
 * 
 */
public class CachedObjectCDOResourceImpl extends CDOResourceImpl implements AddedRemovedObjectAdaptedResource {

	/**
	 * Initial capacity of the lazily created map; static, so shared by every instance of this
	 * class.
	 */
	private static int idToObjectMapInitialCapacity = 1000;

	/**
	 * At most one such adapter is attached at a time; it is replaced whenever a map is set and
	 * removed on unload.
	 */
	private AddedRemovedObjectResourceContentAdapter addedRemovedObjectResourceContentAdapter;

	public CachedObjectCDOResourceImpl() {
		super();
	}

	public CachedObjectCDOResourceImpl(URI uri) {
		super(uri);
	}

	@Override
	public EObject getEObject(String uriFragment) {
		return super.getEObject(uriFragment);
	}

	/**
	 * We overrode this method in order to control the CDOObject cache
	 */
	@Override
	protected EObject getEObjectByID(String id) {
		Map<String, EObject> intrinsicIDToEObjectMap = getIntrinsicIDToEObjectMap();
		// The map is null until the first ID lookup.
		if (intrinsicIDToEObjectMap == null) {
			/**
			 * Initialisation of intrinsicIDToEObjectMap_ with our own
			 * concurrenthashmap
			 */
			intrinsicIDToEObjectMap = new ConcurrentHashMap<String, EObject>(idToObjectMapInitialCapacity);
			// Going through the override also attaches the content adapter, whose setTarget visits
			// every current content and calls addedObject, so the new map is already filled when
			// the get below runs.
			setIntrinsicIDToEObjectMap(intrinsicIDToEObjectMap);
		}
		EObject result = intrinsicIDToEObjectMap.get(id);
		// The cast assumes every mapped value is a CDOObject; a transient entry is stale, so it is
		// removed and null is returned instead of the detached object.
		if (result != null && CDOState.TRANSIENT.equals(((CDOObject) result).cdoState())) {
			intrinsicIDToEObjectMap.remove(id);
			result = null;
		}
		return result;
	}

	@Override
	public void setIntrinsicIDToEObjectMap(Map<String, EObject> intrinsicIDToEObjectMap) {
		// The map is set before the adapter is added because adding it immediately calls
		// addedObject, which reads the map.
		super.setIntrinsicIDToEObjectMap(intrinsicIDToEObjectMap);
		// The old adapter is removed first so no object is reported by two adapters.
		if (this.addedRemovedObjectResourceContentAdapter != null) {
			this.eAdapters().remove(this.addedRemovedObjectResourceContentAdapter);
			this.addedRemovedObjectResourceContentAdapter = null;
		}
		this.addedRemovedObjectResourceContentAdapter = new AddedRemovedObjectResourceContentAdapter(this);
		this.eAdapters().add(addedRemovedObjectResourceContentAdapter);
	}

	@Override
	public void attached(EObject eObject) {
		super.attached(eObject);
	}

	@Override
	public String getURIFragment(EObject eObject) {
		String result = null;
		// Identified elements are keyed by their UID, so the cache maps UIDs to objects; other
		// objects use the default CDO fragment.
		if (eObject instanceof IdentifiedElement) {
			result = ((IdentifiedElement) eObject).getUid();
		} else {
			result = super.getURIFragment(eObject);
		}

		if ("NNULL".equals(result)) {
			/*
			 * The "NNULL" marker stands for no fragment
			 */
			return null;
		}

		return result;
	}

	@Override
	public void detached(EObject eObject) {
		Map<String, EObject> intrinsicIDToEObjectMap = getIntrinsicIDToEObjectMap();
		if (intrinsicIDToEObjectMap != null) {
			// Walks the detached object and all its proper contents, so each descendant's entry is
			// removed too, before super.detached runs.
			TreeIterator<EObject> allProperContents = getAllProperContents(Arrays.asList(eObject));
			while (allProperContents.hasNext()) {
				EObject obj = allProperContents.next();
				removedObject(obj);
			}
		}
		super.detached(eObject);
	}

	@Override
	public void addedObject(Object o) {
		Map<String, EObject> intrinsicIDToEObjectMap = getIntrinsicIDToEObjectMap();
		if (o instanceof EObject && intrinsicIDToEObjectMap != null) {
			String uriFragment = getURIFragment((EObject) o);
			if (uriFragment != null) {
				// Objects without a fragment are not cached; a second object with the same
				// fragment replaces the earlier entry.
				intrinsicIDToEObjectMap.put(uriFragment, (EObject) o);
			}
		}
	}

	@Override
	public void removedObject(Object o) {
		Map<String, EObject> intrinsicIDToEObjectMap = getIntrinsicIDToEObjectMap();
		if (o instanceof EObject && intrinsicIDToEObjectMap != null) {
			String uriFragment = getURIFragment((EObject) o);
			if (uriFragment != null) {
				// The two-argument remove only deletes the entry if it still maps to this very
				// object, so a newer object registered under the same UID keeps its entry.
				intrinsicIDToEObjectMap.remove(uriFragment, o);
			}
		}
	}

	@Override
	public void unload() {
		if (this.addedRemovedObjectResourceContentAdapter != null) {
			this.eAdapters().remove(this.addedRemovedObjectResourceContentAdapter);
			this.addedRemovedObjectResourceContentAdapter = null;
		}
		if (getIntrinsicIDToEObjectMap() != null) {
			getIntrinsicIDToEObjectMap().clear();
			setIntrinsicIDToEObjectMap(null);
		}
		super.unload();
	}

	@Override
	public void delete(Map<?, ?> options) throws IOException {
		// Newness and the view are read before super.delete, so the check below uses the state the
		// resource had before deletion.
		boolean isNEW = FSMUtil.isNew(this);
		InternalCDOView cdoView = cdoView();
		super.delete(options);
		// The view's resource path cache is cleared only for a resource that was still new, and
		// only while its view is active.
		if (isNEW && cdoView != null && cdoView.isActive()) {
			cdoView.clearResourcePathCacheIfNecessary(null);
		}
	}
}
