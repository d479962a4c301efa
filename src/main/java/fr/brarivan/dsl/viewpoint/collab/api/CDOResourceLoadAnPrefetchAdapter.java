package fr.brarivan.dsl.viewpoint.collab.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Adapter of a resource set that prefetches the whole content of each CDO resource once it is loaded
 * in that resource set, so that navigating it afterwards does not ask the server object by object.
 *
 */
public final class CDOResourceLoadAnPrefetchAdapter extends AdapterImpl {

	/**
	 * Instances only come from addCDOResourceLoadAndPrefetchAdapter, which keeps one per resource
	 * set.
	 */
	private CDOResourceLoadAnPrefetchAdapter() {
		// created by addCDOResourceLoadAndPrefetchAdapter
	}

	/**
	 * Adds the adapter to the resource set if it has none yet, and prefetches the CDO resources it
	 * already holds.
	 * 
	 * @param resourceSet
	 *            the resource set
	 */
	public static void addCDOResourceLoadAndPrefetchAdapter(ResourceSet resourceSet) {
		// At most one adapter per resource set; a second call does nothing.
		if (resourceSet != null && getAdapter(resourceSet) == null) {
			CDOResourceLoadAnPrefetchAdapter adapter = new CDOResourceLoadAnPrefetchAdapter();
			resourceSet.eAdapters().add(adapter);
			// Resources already present send no add notification, so they are handled here on a
			// copy of the list.
			adapter.resourcesAdded(new ArrayList<>(resourceSet.getResources()));
		}
	}

	/**
	 * Removes the adapter from the resource set and its resources, if present.
	 * 
	 * @param resourceSet
	 *            the resource set
	 */
	public static void removeCDOResourceLoadAndPrefetchAdapter(ResourceSet resourceSet) {
		CDOResourceLoadAnPrefetchAdapter adapter = resourceSet == null ? null : getAdapter(resourceSet);
		if (adapter != null) {
			resourceSet.eAdapters().remove(adapter);
			// Resources also carry the adapter while waiting for their load, so it is removed from
			// each of them.
			for (Resource resource : new ArrayList<>(resourceSet.getResources())) {
				resource.eAdapters().remove(adapter);
			}
		}
	}

	private static CDOResourceLoadAnPrefetchAdapter getAdapter(ResourceSet resourceSet) {
		for (Object adapter : resourceSet.eAdapters()) {
			if (adapter instanceof CDOResourceLoadAnPrefetchAdapter) {
				return (CDOResourceLoadAnPrefetchAdapter) adapter;
			}
		}
		return null;
	}

	@Override
	public void notifyChanged(Notification msg) {
		// Only additions of resources matter; removals and other changes of the resource set are
		// ignored.
		if (msg.getNotifier() instanceof ResourceSet && msg.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES) {
			if (msg.getEventType() == Notification.ADD) {
				resourcesAdded(Collections.singletonList(msg.getNewValue()));
			} else if (msg.getEventType() == Notification.ADD_MANY) {
				resourcesAdded((Collection<?>) msg.getNewValue());
			}
		} else if (msg.getNotifier() instanceof CDOResource && msg.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED
				&& msg.getNewBooleanValue()) {
			CDOResource cdoResource = (CDOResource) msg.getNotifier();
			// Detached before prefetching, so a resource is prefetched once for the load it waited
			// for.
			cdoResource.eAdapters().remove(this);
			prefetch(cdoResource);
		}
	}

	private void resourcesAdded(Collection<?> resources) {
		for (Object resource : resources) {
			if (resource instanceof CDOResource) {
				CDOResource cdoResource = (CDOResource) resource;
				if (cdoResource.isLoaded()) {
					prefetch(cdoResource);
				} else if (!cdoResource.eAdapters().contains(this)) {
					// prefetched once its loading is notified
					cdoResource.eAdapters().add(this);
				}
			}
		}
	}

	private void prefetch(CDOResource cdoResource) {
		// A resource outside any CDO view has nothing to prefetch.
		if (cdoResource.cdoView() != null) {
			cdoResource.cdoPrefetch(CDORevision.DEPTH_INFINITE);
		}
	}

}
