/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.SavingPolicy;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/** Saves the resources that changed since the last save (or never were saved), except plug-in resources. */
public class SavingPolicyImpl implements SavingPolicy {
	private final TransactionalEditingDomain domain;

	public SavingPolicyImpl(TransactionalEditingDomain domain) {
		this.domain = domain;
	}

	public Collection<Resource> save(Iterable<Resource> resourcesToSave, Map<?, ?> options, IProgressMonitor monitor) {
		Collection<Resource> saved = new ArrayList<>();
		ResourceSetSync sync = domain == null ? null : ResourceSetSync.getOrInstallResourceSetSync(domain);
		for (Resource resource : resourcesToSave) {
			if (resource.getURI() == null || resource.getURI().isPlatformPlugin()) {
				continue;
			}
			boolean changed = sync == null || sync.getStatus(resource) == ResourceSetSync.ResourceStatus.CHANGED || resource.isModified()
					|| resource.getResourceSet() != null && !resource.getResourceSet().getURIConverter().exists(resource.getURI(), null);
			if (changed) {
				try {
					resource.save(options);
					saved.add(resource);
				} catch (IOException | RuntimeException e) {
					SiriusPlugin.getDefault().error("Save failed for " + resource.getURI(), e);
				}
			}
		}
		return saved;
	}
}
