package fr.brarivan.dsl.viewpoint.collab.api.util;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.internal.util.CollaborativeSessionUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.DefaultLocalSessionCreationOperation;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSelectorService;
import org.eclipse.sirius.viewpoint.DAnalysis;

/**
 * Utility class to gather useful methods for project connection operations.
 * 
 */
public class RemoteProjectConnectionHelper {

	/**
	 * Fields are protected so subclasses can override the connection steps and reuse the state.
	 */
	protected String localProjectName;

	protected String localAirdFullPath;

	protected CDORepositoryManager repoManager;

	protected String remoteResourcePath;

	protected CDOTransaction cdoTransaction;

	protected IProgressMonitor monitor;

	/**
	 * Optional; when null, session preferences are left unchanged.
	 */
	private SiriusPreferencesSaver siriusPreferencesSaver;

	/**
	 * Simple constructor.
	 * 
	 * @param localProjectName
	 *            the name of the local project to create and work with.
	 * @param repoManager
	 *            the CDORepositoryManager
	 * @param remoteResourcePath
	 *            remote resource path in the given repository
	 * @param cdoTransaction
	 *            transaction to work on
	 * @param monitor
	 *            to monitor the progress of operation
	 */
	public RemoteProjectConnectionHelper(String localProjectName, CDORepositoryManager repoManager,
			String remoteResourcePath, CDOTransaction cdoTransaction, IProgressMonitor monitor) {
		this.localProjectName = localProjectName;
		this.repoManager = repoManager;
		this.remoteResourcePath = remoteResourcePath;
		this.cdoTransaction = cdoTransaction;
		this.monitor = monitor;
	}

	/**
	 * Method that encapsulate all the steps to perform for a complete connection of a own local
	 * session connected to a repository.
	 * 
	 * @return the local session connected.
	 * @throws CoreException
	 *             exception if something goes wrong
	 */
	public CollaborativeSession connectToRemoteProject() throws CoreException {
		// Create a local session
		CollaborativeSession localSession = createLocalSession(localProjectName, new SubProgressMonitor(monitor, 3));
		// Preferences are applied right after session creation, before the session is connected.
		if (siriusPreferencesSaver != null) {
			siriusPreferencesSaver.savePreferences(localSession);
		}
		// Use the session resource URI as the repository manager ID
		repoManager.setId(localSession.getSessionResource().getURI().toString());

		// Get the transaction for the current session
		CDOTransaction currentTransaction = repoManager.getOrCreateTransaction(localSession);

		// Compares identity, not equality: only a different instance triggers closing the initial
		// transaction.
		if (!(cdoTransaction == currentTransaction)) {
			// A different transaction was obtained: close the previous one and use the new one.
			repoManager.closeTransaction(cdoTransaction);
			cdoTransaction = currentTransaction;
		}
		// Together with the 3 units given to session creation and 1 to viewpoint selection, this
		// call reports progress on the caller's monitor.
		monitor.worked(1);
		CDOSiriusActivator.getDefault().log(IStatus.INFO,
				"Connect Operation -> GET CDO TRANSACTION:" + currentTransaction + " - "
						+ currentTransaction.getSession());

		DAnalysis remoteDAnalysis = null;
		// Connecting and loading the remote representation set run while holding the transaction's
		// lock, so other code synchronizing on it cannot use it in between.
		synchronized (currentTransaction) {
			// Connect the session to the repository
			connectLocalSessionToRemote(localSession);
			// Add model to local session
			remoteDAnalysis = addRemoteRepresentationSet(currentTransaction, localSession);
		}
		// Select viewpoints to use for the new local session
		CollaborativeSessionUtil.selectRemoteViewpointsSelection(localSession, remoteDAnalysis, new SubProgressMonitor(
				monitor, 1));

		// Set last, once the remote analysis and viewpoints are in place.
		localSession.setAnalysisSelector(DAnalysisSelectorService.getSelector(localSession));
		return localSession;
	}

	/**
	 * Add the set of remote representations.
	 * 
	 * @param transaction
	 *            the CDOTransaction
	 * @param localSession
	 *            the local session to which add the remote representations
	 * @return the remote DAnalysis, <code>null</code> if none added.
	 * @throws RepositoryConnectionException
	 *             in case of issue on remote resources.
	 */
	protected DAnalysis addRemoteRepresentationSet(CDOTransaction transaction, CollaborativeSession localSession)
			throws RepositoryConnectionException {
		// Create remote URI
		URI remoteAirdURI = getRemoteAirdURI(transaction);
		// Add remote representations to local session
		return localSession.addRemoteRepresentationsSet(remoteAirdURI.path());
	}

	/**
	 * Create the remote aird resource URI.
	 * 
	 * @param view
	 *            the CDOView
	 * @return the URI
	 */
	protected URI getRemoteAirdURI(CDOView view) {
		// The path is parsed as a URI with escaping enabled before building the CDO resource URI.
		return CDOURIUtil.createResourceURI(view, URI.createURI(remoteResourcePath, true).toString());
	}

	/**
	 * Connect the local session to the remote.
	 * 
	 * @param localSession
	 *            the local session
	 * @throws RepositoryConnectionException
	 *             in case of issue on remote resource.
	 */
	protected void connectLocalSessionToRemote(CollaborativeSession localSession)
			throws RepositoryConnectionException {
		// Connect the session to the repository
		localSession.connect(repoManager.getRepositoryConfiguration());
	}

	/**
	 * Create the local session.
	 * 
	 * @param projectName
	 *            the local project name
	 * @param submonitor
	 *            submonitor for monitoring
	 * @return the local session
	 * @throws CoreException
	 *             if the session creation fails
	 */
	protected CollaborativeSession createLocalSession(String projectName, IProgressMonitor submonitor)
			throws CoreException {

		// Both creation methods differ only in how the local aird URI is built.
		URI localAirdURI = CollaborativeSessionUtil.createPathToLocalAird(projectName);

		DefaultLocalSessionCreationOperation sessionCreationOperation = new DefaultLocalSessionCreationOperation(
				localAirdURI, submonitor);
		sessionCreationOperation.execute();

		// The cast assumes the created session is a CollaborativeSession.
		return (CollaborativeSession)sessionCreationOperation.getCreatedSession();
	}

	/**
	 * Create the local session.
	 * 
	 * @param fullPath
	 *            the full path to the local aird
	 * @param submonitor
	 *            submonitor for monitoring
	 * @return the local session
	 * @throws CoreException
	 *             if the session creation fails
	 */
	protected CollaborativeSession createLocalSessionWithFullPath(String fullPath, IProgressMonitor submonitor)
			throws CoreException {

		URI localAirdURI = CollaborativeSessionUtil.createFullPathToLocalAird(fullPath);

		DefaultLocalSessionCreationOperation sessionCreationOperation = new DefaultLocalSessionCreationOperation(
				localAirdURI, submonitor);
		sessionCreationOperation.execute();

		return (CollaborativeSession)sessionCreationOperation.getCreatedSession();
	}

	/**
	 * Add any additional check you want to perform before connecting to the remote project.
	 */
	public void preConnectChecks() {
		// do nothing.
	}

	/**
	 * set the preference saver.
	 * 
	 * @param prefSaver
	 *            the preference saver to use
	 */
	public void setSiriusPreferenceSaver(SiriusPreferencesSaver prefSaver) {
		this.siriusPreferencesSaver = prefSaver;
	}
}
