/* Stand-in for EMF Workspace: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.workspace.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public final class WorkspaceSynchronizer {
    private WorkspaceSynchronizer() { }

    public static IFile getFile(Resource resource) {
        URI uri = resource == null ? null : resource.getURI();
        if (uri == null) {
            return null;
        }
        ResourceSet rset = resource.getResourceSet();
        if (rset != null) {
            uri = rset.getURIConverter().normalize(uri);
        }
        if (uri.isPlatformResource()) {
            return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
        }
        if (uri.isFile()) {
            return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(uri.toFileString()));
        }
        return null;
    }
}
