/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.resource;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.Session;

/** Resolves a path to a local file: workspace path, path relative to the session's project, or plain file. */
public final class FileProvider {
	private static final FileProvider DEFAULT = new FileProvider();

	public static FileProvider getDefault() {
		return DEFAULT;
	}

	public File getFile(IPath path, Session session) {
		if (path == null) {
			return null;
		}
		try {
			IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
			if (member == null && session != null && session.getSessionResource() != null) {
				URI uri = session.getSessionResource().getURI();
				if (uri.isPlatformResource() && uri.segmentCount() > 1) {
					member = ResourcesPlugin.getWorkspace().getRoot().getProject(URI.decode(uri.segment(1))).findMember(path);
				}
			}
			if (member != null && member.getLocation() != null) {
				return member.getLocation().toFile();
			}
		} catch (IllegalStateException e) {
			// no workspace: plain file below
		}
		File file = path.toFile();
		return file.exists() ? file : null;
	}
}
