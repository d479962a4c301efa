/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.editing;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.WorkspaceEditingDomainFactory;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/** Hands out the contributed editing domain factory (the first one marked override="true", else the first one), else a workspace one. */
public final class EditingDomainFactoryService {
	public static final EditingDomainFactoryService INSTANCE = new EditingDomainFactoryService();

	public static final String EXTENSION_POINT = "org.eclipse.sirius.common.editingDomainFactory";

	private IEditingDomainFactory factory;

	private EditingDomainFactoryService() {
	}

	public synchronized IEditingDomainFactory getEditingDomainFactory() {
		if (factory == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						Object candidate = element.createExecutableExtension("class");
						if (candidate instanceof IEditingDomainFactory
								&& (factory == null || Boolean.parseBoolean(element.getAttribute("override")))) {
							factory = (IEditingDomainFactory) candidate;
						}
					} catch (CoreException e) {
						SiriusPlugin.getDefault().error("Invalid editing domain factory " + element.getAttribute("class"), e);
					}
				}
			}
			if (factory == null) {
				factory = new DefaultEditingDomainFactory();
			}
		}
		return factory;
	}

	private static final class DefaultEditingDomainFactory extends WorkspaceEditingDomainFactory implements IEditingDomainFactory {
		@Override
		public TransactionalEditingDomain createEditingDomain() {
			TransactionalEditingDomain domain = super.createEditingDomain();
			domain.addResourceSetListener(new FileStatusPrecommitListener());
			return domain;
		}
	}
}
