package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * Classes which implement this interface provides callback methods on the
 * objects added or removed in the Resource
 * 
 */
public interface AddedRemovedObjectAdaptedResource {

	/**
	 * When an object has been added in the resource.
	 * 
	 * @param o
	 *            - object added to the resource.
	 */
	void addedObject(Object o);

	/**
	 * When an object has been removed in the resource.
	 * 
	 * @param o
	 *            - object removed to the resource.
	 */
	void removedObject(Object o);

	/**
	 * Adapt the resource to listen the added and removed elements in the
	 * resource.
	 *
	 */
	public static class AddedRemovedObjectResourceAdapter extends AdapterImpl {
		/**
		 * Resource to adapt.
		 */
		protected AddedRemovedObjectAdaptedResource resource;

		public AddedRemovedObjectResourceAdapter(AddedRemovedObjectAdaptedResource resource) {
			this.resource = resource;
		}

		@Override
		public void setTarget(Notifier newTarget) {
			// Only EObject targets are reported. Attaching the adapter to a Resource or
			// ResourceSet triggers no callback. The callback runs before super.setTarget.
			if (newTarget instanceof EObject) {
				resource.addedObject(newTarget);
			}
			super.setTarget(newTarget);
		}

		@Override
		public void unsetTarget(Notifier oldTarget) {
			if (oldTarget instanceof EObject) {
				resource.removedObject(oldTarget);
			}
			super.unsetTarget(oldTarget);
		}
	}

	/**
	 * Adapter to listen addition and removal of objects in the resource.
	 *
	 */
	public static class AddedRemovedObjectResourceContentAdapter extends EContentAdapter {
		
		protected AddedRemovedObjectAdaptedResource resource;
		
		public AddedRemovedObjectResourceContentAdapter(AddedRemovedObjectAdaptedResource resource) {
			this.resource = resource;
		}

		/**
		 * EContentAdapter calls setTarget on the resource and on each contained object, including
		 * objects added later. So every EObject in the tree reaches addedObject, and unsetTarget
		 * reports each removal the same way.
		 */
		@Override
		public void setTarget(Notifier newTarget) {
			if (newTarget instanceof EObject) {
				resource.addedObject(newTarget);
			}
			super.setTarget(newTarget);
		}

		@Override
		public void unsetTarget(Notifier oldTarget) {
			if (oldTarget instanceof EObject) {
				resource.removedObject(oldTarget);
			}
			super.unsetTarget(oldTarget);
		}
	}	

}
