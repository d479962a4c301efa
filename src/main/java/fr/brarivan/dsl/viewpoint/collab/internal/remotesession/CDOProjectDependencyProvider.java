/*
 * Reports the Sirius project dependencies of a project whose open main session is collaborative.
 * canHandle looks only at the first main representations file URI that has an open session. It
 * accepts the project when that session is a CollaborativeDAnalysisSessionImpl and
 * getRepositoryManager(false) gives it a non-null manager. The two dependency methods take the
 * session of the single computed main representations file URI and pass it to
 * CollaborativeSessionQuery. They check neither that this session exists nor that it is
 * collaborative, so they suit projects that canHandle accepted.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSessionQuery;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.query.SiriusProjectDependencies;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.internal.query.IProjectDependencyProvider;
import org.eclipse.sirius.business.internal.query.SiriusProjectQuery;

/**
 * A {@link IProjectDependencyProvider} for projects whose main session is a collaborative session
 * with a repository manager.
 */
public class CDOProjectDependencyProvider implements IProjectDependencyProvider {

	@Override
	public boolean canHandle(IProject project) {
		// If an earlier URI has an open session that is not collaborative, a later collaborative
		// session is never reached.
		Optional<CDORepositoryManager> repositoryManager = new SiriusProjectQuery(project)
				.getMainAirdURIs().stream().map(SessionManager.INSTANCE::getExistingSession)
				.filter(Objects::nonNull).findFirst()
				.filter(CollaborativeDAnalysisSessionImpl.class::isInstance)
				.map(CollaborativeDAnalysisSessionImpl.class::cast)
				.map(session -> session.getRepositoryManager(false));
		return repositoryManager.isPresent();

	}

	@Override
	public SiriusProjectDependencies getAllDependencies(IProject project) {
		/* TODO handle more than one main aird ? */
		final URI mainRepresentationsFileURI = new SiriusProjectQuery(project)
				.computeMainRepresentationsFileURI();
		// Nothing checks for null here, so with no open session on that URI the query receives
		// null.
		Session existingSession = SessionManager.INSTANCE
				.getExistingSession(mainRepresentationsFileURI);
		return new CollaborativeSessionQuery(existingSession).getAllDependencies();
	}

	@Override
	public SiriusProjectDependencies getDirectDependencies(IProject project) {
		/* TODO handle more than one main aird ? */
		final URI mainRepresentationsFileURI = new SiriusProjectQuery(project)
				.computeMainRepresentationsFileURI();
		Session existingSession = SessionManager.INSTANCE
				.getExistingSession(mainRepresentationsFileURI);
		return new CollaborativeSessionQuery(existingSession).getDirectDependencies();
	}

}
