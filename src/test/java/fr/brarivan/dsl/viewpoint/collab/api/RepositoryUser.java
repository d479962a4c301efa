package fr.brarivan.dsl.viewpoint.collab.api;

import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

import fr.brarivan.dsl.viewpoint.collab.api.editingdomain.CDOEditingDomainFactory;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

/** Test helper: one user of a repository, as the plug-in connects it (own manager, editing domain, transaction). */
public class RepositoryUser {
	public final CDORepositoryManager manager;
	public final TransactionalEditingDomain domain;
	public final CDOTransaction tx;

	public RepositoryUser(RepositoryConfig config, String name) throws Exception {
		// The memory URI carries the user's name, so each user passes the registry a different
		// resource.
		manager = CDORepositoryManagerRegistry.getRepositoryManager(config, new ResourceImpl(URI.createURI("memory:/" + name + ".aird")));
		domain = new CDOEditingDomainFactory().createEditingDomain(new ResourceSetImpl());
		tx = manager.getOrCreateTransaction(domain.getResourceSet());
	}

	public static RepositoryConfig config(String repositoryName) {
		// All users connect to localhost on port 2036. Only the repository name differs.
		return CDOConfigUtils.createRepositoryConfig("localhost", "2036", repositoryName, ConnectionType.TCP);
	}

	/** Runs a change in a command of the user's editing domain. */
	public void edit(Runnable change) {
		// The transactional domain accepts model changes only inside a command run through its
		// stack.
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				change.run();
			}
		});
	}

	/** Commits as the plug-in saves: the locks taken by the edits are released with the commit. */
	public void commit() throws CommitException {
		// The lock manager is told before the commit and after it. If the commit throws,
		// transactionCommitted is never called.
		CDOLockManager.INSTANCE.transactionAboutToCommit(tx);
		tx.commit();
		CDOLockManager.INSTANCE.transactionCommitted(tx);
	}
}
