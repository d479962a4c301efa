/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.api.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.ecore.extender.business.internal.permission.AbstractPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.internal.permission.ReadOnlyWrapperPermissionAuthority;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/** One authority per resource set, asked of the contributed permission providers, wrapped in a ReadOnlyWrapperPermissionAuthority. */
public final class PermissionAuthorityRegistry {
	public static final String EXTENSION_POINT = "org.eclipse.sirius.ecore.extender.PermissionProvider";

	private static final PermissionAuthorityRegistry DEFAULT = new PermissionAuthorityRegistry();

	private final Map<ResourceSet, IPermissionAuthority> authorities = new WeakHashMap<>();

	private final List<IPermissionProvider> providers = new ArrayList<>();

	private boolean extensionsRead;

	public static PermissionAuthorityRegistry getDefault() {
		return DEFAULT;
	}

	public synchronized IPermissionAuthority getPermissionAuthority(ResourceSet resourceSet) {
		IPermissionAuthority authority = authorities.get(resourceSet);
		if (authority == null) {
			IPermissionAuthority provided = null;
			for (IPermissionProvider provider : getProviders()) {
				if (provider.provides(resourceSet)) {
					provided = provider.getAuthority(resourceSet);
					break;
				}
			}
			authority = new ReadOnlyWrapperPermissionAuthority(provided != null ? provided : new AbstractPermissionAuthority() {
			});
			authority.init(resourceSet);
			authorities.put(resourceSet, authority);
		}
		return authority;
	}

	public IPermissionAuthority getPermissionAuthority(EObject eObject) {
		Resource resource = eObject == null ? null : eObject.eResource();
		ResourceSet resourceSet = resource == null ? null : resource.getResourceSet();
		if (resourceSet == null) {
			return new ReadOnlyWrapperPermissionAuthority(new AbstractPermissionAuthority() {
			});
		}
		return getPermissionAuthority(resourceSet);
	}

	/** Forgets (and disposes) the authority of a resource set, as a session does when it closes. */
	public synchronized void removeAuthority(ResourceSet resourceSet) {
		IPermissionAuthority authority = authorities.remove(resourceSet);
		if (authority != null) {
			authority.dispose(resourceSet);
		}
	}

	private List<IPermissionProvider> getProviders() {
		if (!extensionsRead) {
			extensionsRead = true;
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						providers.add((IPermissionProvider) element.createExecutableExtension("providerClass"));
					} catch (CoreException | ClassCastException e) {
						SiriusPlugin.getDefault().error("Invalid permission provider " + element.getAttribute("providerClass"), e);
					}
				}
			}
		}
		return providers;
	}
}
