/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.modelingproject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.internal.query.SiriusProjectQuery;
import org.eclipse.sirius.ext.base.Option;

public final class ModelingProject {
	public static final String NATURE_ID = "org.eclipse.sirius.nature.modelingproject";

	public static final String DEFAULT_REPRESENTATIONS_FILE_NAME = "representations.aird";

	private final IProject project;

	private ModelingProject(IProject project) {
		this.project = project;
	}

	/** Some modeling project when the project is open and has the modeling nature. */
	public static Option<ModelingProject> asModelingProject(IProject project) {
		try {
			if (project != null && project.isOpen() && project.hasNature(NATURE_ID)) {
				return Option.newSome(new ModelingProject(project));
			}
		} catch (CoreException e) {
			// not accessible: not a modeling project
		}
		return Option.newNone();
	}

	public IProject getProject() {
		return project;
	}

	public URI getMainRepresentationsFileURI() {
		return new SiriusProjectQuery(project).computeMainRepresentationsFileURI();
	}

	/** The open session of the main representations file, if any. */
	public Session getSession() {
		URI uri = getMainRepresentationsFileURI();
		return uri == null ? null : SessionManager.INSTANCE.getExistingSession(uri);
	}
}
