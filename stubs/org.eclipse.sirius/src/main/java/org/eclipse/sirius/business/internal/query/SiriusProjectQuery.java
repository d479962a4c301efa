/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.query.FileQuery;
import org.eclipse.sirius.tools.api.SiriusPlugin;

public class SiriusProjectQuery {
	private final IProject project;

	public SiriusProjectQuery(IProject project) {
		this.project = project;
	}

	/** The .aird files of the project (recursively, hidden folders excepted). */
	public List<IFile> getRepresentationFiles() {
		List<IFile> result = new ArrayList<>();
		if (project == null || !project.isAccessible()) {
			return result;
		}
		try {
			project.accept(resource -> {
				if (resource.getType() == IResource.FILE && FileQuery.AIRD.equals(resource.getFileExtension())) {
					result.add((IFile) resource);
				}
				return resource.getType() != IResource.FOLDER || !resource.getName().startsWith(".");
			});
		} catch (CoreException e) {
			SiriusPlugin.getDefault().warning(e.getMessage(), e);
		}
		return result;
	}

	public Collection<URI> getMainAirdURIs() {
		List<URI> result = new ArrayList<>();
		for (IFile file : getRepresentationFiles()) {
			result.add(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
		}
		return result;
	}

	/** The only .aird of the project, else representations.aird or another one at its root, else the first; null when there is none. */
	public URI computeMainRepresentationsFileURI() {
		List<IFile> files = getRepresentationFiles();
		if (files.isEmpty()) {
			return null;
		}
		IFile main = files.get(0);
		for (IFile file : files) {
			if (file.getParent() == project && (main.getParent() != project || "representations.aird".equals(file.getName()))) {
				main = file;
				break;
			}
		}
		return URI.createPlatformResourceURI(main.getFullPath().toString(), true);
	}
}
