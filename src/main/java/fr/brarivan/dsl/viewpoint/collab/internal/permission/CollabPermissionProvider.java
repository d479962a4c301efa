package fr.brarivan.dsl.viewpoint.collab.internal.permission;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionProvider;
import org.eclipse.sirius.viewpoint.DAnalysis;

import fr.brarivan.dsl.viewpoint.collab.internal.ComposedPermissionAuthority;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeSessionFactoryImpl;

/**
 * Permission provider contributed to Sirius: the resource set of a shared session gets a
 * {@link ComposedPermissionAuthority} (CDO locks and CDO permissions).
 */
public class CollabPermissionProvider implements IPermissionProvider {

	@Override
	public boolean provides(ResourceSet resourceSet) {
		// Only resource sets holding a shared DAnalysis root are claimed; every root of every
		// loaded resource is checked, and an empty resource set is never claimed.
		return resourceSet.getResources().stream().flatMap(resource -> resource.getContents().stream())
				.anyMatch(root -> root instanceof DAnalysis && CollaborativeSessionFactoryImpl.isShared((DAnalysis) root));
	}

	@Override
	public IPermissionAuthority getAuthority(ResourceSet resourceSet) {
		// A new authority on each call, so no state is shared between resource sets through this
		// provider.
		return new ComposedPermissionAuthority();
	}
}
