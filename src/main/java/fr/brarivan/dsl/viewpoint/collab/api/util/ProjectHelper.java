package fr.brarivan.dsl.viewpoint.collab.api.util;

import com.google.common.collect.Sets;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.sirius.ui.business.api.session.IEditingSession;
import org.eclipse.sirius.ui.business.api.session.SessionUIManager;
import org.eclipse.swt.widgets.Display;

/**
 * This class helps connect operations to deal with projects: the connect operations create a new
 * project or re-use an existing one and set some configuration such as natures.
 * 
 */
public final class ProjectHelper {

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private ProjectHelper() {
	}

	/**
	 * This will create a project with the given name at the given location if it does not exist in
	 * the current workspace.
	 * 
	 * @param projectName
	 *            The name of the project.
	 * @param expectedNatures
	 *            The expected nature.
	 * @param parentLocation
	 *            If absent, project in workspace, if present name of the FS path of the project
	 *            which can be outside of the workspace.
	 * @param monitor
	 *            the monitor for progress monitoring
	 * @return <code>true</code> if the project already existed
	 * @throws CoreException
	 *             in case of unexpected failure/cancel
	 */
	public static boolean ensureLocalProjectExists(String projectName, Collection<String> expectedNatures,
			Optional<IPath> parentLocation, IProgressMonitor monitor) throws CoreException {
		boolean projectExistedAlready = false;
		try {
			// Three units of work: up to one each for creating, opening and saving the
			// description.
			monitor.beginTask(Messages.ProjectHelper_initProjectTaskName, 3);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// Captured before creation so callers can tell whether deleteCreatedProject may remove
			// the project.
			projectExistedAlready = project.exists();
			if (!projectExistedAlready) {
				createLocalProject(project, parentLocation, monitor);
			}
			// A project that exists but is closed must be opened before its description can be
			// read or changed.
			if (!project.isOpen()) {
				project.open(new SubProgressMonitor(monitor, 1));
			}
			IProjectDescription description = project.getDescription();
			Set<String> currentNatures = new LinkedHashSet<String>(Arrays.asList(description.getNatureIds()));
			Set<String> expectedNaturesSet = new LinkedHashSet<String>(expectedNatures);
			// Union keeps the expected natures first and adds existing ones only if missing, so
			// duplicates collapse and no nature is removed. Example: expected {a, b}, current {b,
			// c} gives {a, b, c}.
			Set<String> allNatures = Sets.union(expectedNaturesSet, currentNatures);
			String[] allNaturesAsArray = allNatures.toArray(new String[allNatures.size()]);
			description.setNatureIds(allNaturesAsArray);
			project.setDescription(description, new SubProgressMonitor(monitor, 1));
		} finally {
			// Always marks the monitor done, even when creation or opening throws.
			monitor.done();
		}
		return projectExistedAlready;
	}

	/**
	 * Actually creates the given {@link IProject} in the workspace.
	 * 
	 * @param project
	 *            the project to create
	 * @param parentLocation
	 *            If absent, project in workspace, if present name of the FS path of the project
	 *            which can be outside of the workspace.
	 * @param monitor
	 *            the monitor for progress monitoring
	 * @throws CoreException
	 *             in case of unexpected error.
	 */
	protected static void createLocalProject(IProject project, Optional<IPath> parentLocation, IProgressMonitor monitor)
			throws CoreException {
		if (parentLocation.isPresent()) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			String projectName = project.getName();
			final IProjectDescription description = workspace.newProjectDescription(projectName);
			IPath defaultPath = Platform.getLocation();
			// A parent equal to the workspace location is treated as the default location, which
			// is expressed by a null location.
			if (defaultPath.equals(parentLocation.get())) {
				description.setLocation(null);
			} else {
				// The project folder is placed under the parent, named after the project.
				description.setLocation(parentLocation.get().append(projectName));
			}
			project.create(description, new SubProgressMonitor(monitor, 1));
		} else {
			project.create(new SubProgressMonitor(monitor, 1));
		}
	}

	/**
	 * Failure recovery method: in case of failure this method cleans the created stuff. Dispose
	 * created resources ie: session, project.
	 * 
	 * @param monitor
	 *            , the monitor for progress monitoring
	 * @param projectName
	 *            , the name of the project
	 * @param projectExistedAlready
	 *            , a boolean to know if the project existed
	 * @param localSession
	 *            , the local session created
	 * @param exception
	 *            , the originally exception occurred
	 * @param currentTransaction
	 *            , the used CDOTransaction
	 * @param repoManager
	 *            , the repository manager used
	 */
	public static void deleteCreatedProject(IProgressMonitor monitor, String projectName,
			boolean projectExistedAlready, CollaborativeSession localSession, Exception exception,
			CDOTransaction currentTransaction, final CDORepositoryManager repoManager) {
		// Closes only the given transaction when known; otherwise every active transaction of the
		// manager is closed.
		if (repoManager != null) {
			if (currentTransaction != null) {
				repoManager.closeTransaction(currentTransaction);
			} else {
				repoManager.closeAllActiveTransactions();
			}
		}
		if (localSession != null && localSession.isOpen()) {
			localSession.close(new NullProgressMonitor());
		}
		// Looked up even when localSession is null or was just closed.
		final IEditingSession uiSession = SessionUIManager.INSTANCE.getUISession(localSession);
		if (uiSession != null) {
			// The UI session is closed on the display thread, later and asynchronously, so this
			// method does not wait for it.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					uiSession.close();
				}
			});
		}
		// A project that existed before the connection is never deleted here.
		if (!projectExistedAlready) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project != null) {
				try {
					// The "true" flag forces deletion even if resources are out of sync with the
					// file system.
					project.delete(true, new SubProgressMonitor(monitor, -1));
				} catch (CoreException e) {
					// Logs the deletion failure, which tells why the created project stays, then the
					// original connection exception.
					CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
					CDOSiriusActivator
							.getDefault()
							.log(IStatus.ERROR, Messages.ConnectOperation_revertCreationError, exception);
				}
			}
		}
	}
}
