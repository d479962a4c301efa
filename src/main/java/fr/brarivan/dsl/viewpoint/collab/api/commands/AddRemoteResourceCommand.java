/*
 * Adds a semantic resource to a collaborative session, after first asking a repository manager for
 * the session's CDO transaction. The manager passed to the constructor is used when it is
 * non-null. Otherwise the manager is looked up from the registry by session each time the command
 * executes. A RepositoryConnectionException is logged rather than thrown, and the resource is then
 * not added.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.tools.api.command.semantic.AddSemanticResourceCommand;

public class AddRemoteResourceCommand extends AddSemanticResourceCommand {

	private CDORepositoryManager repositoryManager;

	public AddRemoteResourceCommand(CollaborativeSession session, CDORepositoryManager repositoryManager, URI remoteResourceURI, IProgressMonitor monitor) {
		super(session, remoteResourceURI, monitor);
		this.repositoryManager = repositoryManager;
	}

	@Override
	protected void doExecute() {
		// A local copy lets a null field fall back to the registry without overwriting the field,
		// so each later execution looks the manager up again.
		CDORepositoryManager repositoryManager = this.repositoryManager;

		try {
			if (this.repositoryManager == null) {
				repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
			}

			// This call comes before adding the resource, and its returned transaction is not
			// kept.
			repositoryManager.getOrCreateTransaction(session);
			session.addSemanticResource(semanticResourceURI, monitor);
		} catch (RepositoryConnectionException e) {
			// Because the exception skips the rest of the try block, a failed lookup or
			// transaction call means addSemanticResource never runs.
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, Messages.AddRemoteResourceCommand_genericError, e);
		}
	}

}
