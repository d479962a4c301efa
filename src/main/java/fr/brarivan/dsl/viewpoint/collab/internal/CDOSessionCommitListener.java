package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.session.CDOSessionInvalidationEvent;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.sirius.common.tools.api.util.CommandStackUtil;

/**
 * Listener to be added to a {@link CDOSession} in order to flush outdated operations in
 * the command stack of the session editing domain. Its purpose is to flush all the operations
 * contained in that command stack when a local commit is performed on the session {@link CDOTransaction}.
 */
public class CDOSessionCommitListener implements IListener {

	/**
	 * The session to track flush commands from.
	 */
	private CollaborativeSession session;

	
	/**
	 * If the {@link CDOSessionCommitListener} is registered in the session or not. 
	 */
	private volatile boolean registered;

	/**
	 * Constructor.
	 * 
	 * @param aSession
	 *            The session to track flush commands from.
	 */
	public CDOSessionCommitListener(CollaborativeSession aSession) {
		session = aSession;
		registered = false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.net4j.util.event.IListener#notifyEvent(org.eclipse.net4j.util.event.IEvent)
	 * 
	 */
	@Override
	public void notifyEvent(IEvent event) {
		// Commits surface here as session invalidation events; isRemote tells local commits apart
		// from remote ones.
		if (event instanceof CDOSessionInvalidationEvent) {
			CDOSessionInvalidationEvent sessionEvent = (CDOSessionInvalidationEvent)event;
			try {
				final CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
				// Only a local commit made through this session's own transaction flushes the
				// command stack. Remote commits and other local transactions leave the undo
				// history untouched.
				if (!sessionEvent.isRemote() && sessionEvent.getLocalTransaction().equals(repositoryManager.getOrCreateTransaction(session))) {
					CommandStackUtil.flushOperations(session.getTransactionalEditingDomain().getCommandStack());
				}
			} catch (RepositoryConnectionException exception) {
				// On a connection failure the error is logged and the command stack is left
				// unflushed.
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, Messages.CDOSessionCommitListener_commandStackFlushError, exception);
			}
		}
	}
	
	/**
	 * registered is volatile, so this reflects register and unregister calls made on other
	 * threads.
	 */
	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Register itself in the session to allow it to get notified when sessions are invalidated.
	 */
	public void register() {
		// Do not register itself more than once.
		if (registered) {
			return;
		}
		// The listener is added to the session of the transaction, which is what raises the
		// invalidation events. registered stays false when no transaction is returned, so a later
		// call tries again.
		try {
			final CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
			CDOTransaction transaction = repositoryManager.getOrCreateTransaction(session);
			if (transaction != null) {
				transaction.getSession().addListener(this);
				registered = true;
			}
		} catch (final RepositoryConnectionException exception) {
			CDOSiriusActivator.getDefault().log(IStatus.ERROR, Messages.CDOSessionCommitListener_commitListenerAddError, exception);
			registered = false;
		}
	}

	/**
	 * Use this to remove the Listener from the session.
	 */
	public void unregister() {
		try {
			// registered stays true when there is no current CDO session.
			final CDORepositoryManager repositoryManager = session.getRepositoryManager();
			final CDOSession cdoSession = repositoryManager.getCurrentCDOSession();
			if (cdoSession != null) {
				cdoSession.removeListener(this);
				registered = false;
			}
		} catch (final RepositoryConnectionException exception) {
			// A failed removal is logged as a warning and the listener is still marked
			// unregistered, so a later register call adds it again.
			CDOSiriusActivator.getDefault().getLog().log(
					new Status(IStatus.WARNING, "fr.brarivan.dsl.viewpoint.collab", Messages.CDOSessionCommitListener_commitListenerRemovalError)); //$NON-NLS-1$
			registered = false;
		}
	}

}
