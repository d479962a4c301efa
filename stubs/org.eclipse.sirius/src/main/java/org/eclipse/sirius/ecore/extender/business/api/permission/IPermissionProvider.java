/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.api.permission;

import org.eclipse.emf.ecore.resource.ResourceSet;

/** Contributed through org.eclipse.sirius.ecore.extender.PermissionProvider (element permissionprovider, attribute providerClass). */
public interface IPermissionProvider {
	boolean provides(ResourceSet resourceSet);

	IPermissionAuthority getAuthority(ResourceSet resourceSet);
}
