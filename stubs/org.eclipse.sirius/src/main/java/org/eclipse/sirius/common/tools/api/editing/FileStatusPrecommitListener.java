/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.editing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync.ResourceStatus;

/** Before commit, marks the resources whose changes resourceChange accepts as CHANGED. */
public class FileStatusPrecommitListener extends ResourceSetListenerImpl {
	public FileStatusPrecommitListener() {
		super();
	}

	@Override
	public boolean isPrecommitOnly() {
		return true;
	}

	@Override
	public boolean isAggregatePrecommitListener() {
		return true;
	}

	@Override
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
		if (event.getTransaction() != null && event.getTransaction().getOptions().get("executing_command") instanceof AbstractCommand.NonDirtying) {
			return null; // a non-dirtying command changes no file status
		}
		Set<Resource> changed = new LinkedHashSet<>();
		for (Notification n : event.getNotifications()) {
			if (n.isTouch()) {
				continue;
			}
			Object notifier = n.getNotifier();
			Resource resource = notifier instanceof Resource ? (Resource) notifier
					: notifier instanceof EObject ? ((EObject) notifier).eResource() : null;
			if (resource != null && !changed.contains(resource) && resourceChange(resource, n)) {
				changed.add(resource);
			}
		}
		if (!changed.isEmpty() && event.getEditingDomain() != null) {
			List<Resource> list = new ArrayList<>(changed);
			ResourceSetSync.getOrInstallResourceSetSync(event.getEditingDomain()).markResources(list, ResourceStatus.CHANGED);
		}
		return null;
	}

	/** Whether this change of the resource makes it changed (loads and unloads do not). */
	protected boolean resourceChange(Resource resource, Notification notif) {
		return !(resource instanceof Resource.Internal && ((Resource.Internal) resource).isLoading()) && !(notif.getNotifier() instanceof Resource && notif.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED);
	}
}
