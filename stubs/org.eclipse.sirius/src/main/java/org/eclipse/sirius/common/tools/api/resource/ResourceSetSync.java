/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.common.tools.api.resource.ResourceSyncClient.ResourceStatusChange;

/** Per editing domain status of every resource: a post-commit listener marks the resources touched by a dirtying command CHANGED. */
public class ResourceSetSync extends ResourceSetListenerImpl {
	public enum ResourceStatus {
		SYNC, CHANGED, EXTERNAL_CHANGED, EXTERNALLY_DELETED, DELETED, CONFLICTING_CHANGED, CONFLICTING_DELETED, CHANGES_CANCELED, UNKNOWN
	}

	private static final Map<TransactionalEditingDomain, ResourceSetSync> SYNCS = Collections.synchronizedMap(new WeakHashMap<>());

	private final TransactionalEditingDomain domain;

	private final Map<Resource, ResourceStatus> statuses = Collections.synchronizedMap(new WeakHashMap<>());

	private final List<ResourceSyncClient> clients = new CopyOnWriteArrayList<>();

	protected ResourceSetSync(TransactionalEditingDomain domain) {
		this.domain = domain;
	}

	public static ResourceSetSync getOrInstallResourceSetSync(TransactionalEditingDomain domain) {
		synchronized (SYNCS) {
			ResourceSetSync sync = SYNCS.get(domain);
			if (sync == null) {
				sync = new ResourceSetSync(domain);
				SYNCS.put(domain, sync);
				domain.addResourceSetListener(sync);
			}
			return sync;
		}
	}

	public static void uninstallResourceSetSync(TransactionalEditingDomain domain) {
		ResourceSetSync sync = SYNCS.remove(domain);
		if (sync != null) {
			domain.removeResourceSetListener(sync);
		}
	}

	public TransactionalEditingDomain getEditingDomain() {
		return domain;
	}

	public void registerClient(ResourceSyncClient client) {
		if (!clients.contains(client)) {
			clients.add(client);
		}
	}

	public void unregisterClient(ResourceSyncClient client) {
		clients.remove(client);
	}

	public ResourceStatus getStatus(Resource resource) {
		ResourceStatus status = statuses.get(resource);
		return status == null ? ResourceStatus.UNKNOWN : status;
	}

	public static boolean isInSync(ResourceStatus status) {
		return status == ResourceStatus.SYNC || status == ResourceStatus.UNKNOWN || status == ResourceStatus.EXTERNAL_CHANGED;
	}

	/** Records the new statuses and tells the clients. */
	public void statusesChanged(Collection<ResourceStatusChange> changes) {
		for (ResourceStatusChange change : changes) {
			statuses.put(change.getResource(), change.getNewStatus());
		}
		for (ResourceSyncClient client : clients) {
			client.statusesChanged(changes);
		}
	}

	public void markResources(Iterable<? extends Resource> resources, ResourceStatus status) {
		List<ResourceStatusChange> changes = new ArrayList<>();
		for (Resource resource : resources) {
			ResourceStatus old = getStatus(resource);
			if (old != status) {
				changes.add(new ResourceStatusChange(resource, status, old));
			}
		}
		if (!changes.isEmpty()) {
			statusesChanged(changes);
		}
	}

	@Override
	public boolean isPostcommitOnly() {
		return true;
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		if (event.getTransaction() != null && event.getTransaction().getOptions() != null) {
			for (Object option : event.getTransaction().getOptions().values()) {
				if (option instanceof AbstractCommand.NonDirtying) {
					return;
				}
			}
		}
		Map<Resource, Boolean> touched = new LinkedHashMap<>();
		for (Notification n : event.getNotifications()) {
			if (n.isTouch()) {
				continue;
			}
			Object notifier = n.getNotifier();
			Resource resource = notifier instanceof Resource ? (Resource) notifier
					: notifier instanceof EObject ? ((EObject) notifier).eResource() : null;
			if (resource != null && !(notifier instanceof Resource && n.getFeatureID(Resource.class) != Resource.RESOURCE__CONTENTS)) {
				touched.put(resource, Boolean.TRUE);
			}
		}
		markResources(touched.keySet(), ResourceStatus.CHANGED);
	}
}
