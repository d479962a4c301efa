/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.resource;

import java.util.Collection;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync.ResourceStatus;

public interface ResourceSyncClient {
	void statusesChanged(Collection<ResourceStatusChange> changes);

	class ResourceStatusChange {
		private final Resource resource;

		private final ResourceStatus newStatus;

		private final ResourceStatus oldStatus;

		public ResourceStatusChange(Resource resource, ResourceStatus newStatus, ResourceStatus oldStatus) {
			this.resource = resource;
			this.newStatus = newStatus;
			this.oldStatus = oldStatus;
		}

		public Resource getResource() {
			return resource;
		}

		public ResourceStatus getNewStatus() {
			return newStatus;
		}

		public ResourceStatus getOldStatus() {
			return oldStatus;
		}
	}
}
