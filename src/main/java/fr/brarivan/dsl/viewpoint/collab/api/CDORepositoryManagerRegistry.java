package fr.brarivan.dsl.viewpoint.collab.api;

import com.google.common.collect.Iterables;

import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;

/**
 * Static registry of repository managers, keyed both by repository config and by CDO session; all
 * state is static and unsynchronized, so callers share one registry.
 */
public final class CDORepositoryManagerRegistry {

	/**
	 * Several managers may share one config; they are told apart by their id, which is the AIRD
	 * resource URI or null.
	 */
	private static Map<RepositoryConfig, List<CDORepositoryManager>> configToManager = new HashMap<RepositoryConfig, List<CDORepositoryManager>>();

	/**
	 * Each CDO session maps to exactly one manager; a manager may own several sessions.
	 */
	private static Map<CDOSession, CDORepositoryManager> cdoSessionsToManager = new HashMap<CDOSession, CDORepositoryManager>();

	private CDORepositoryManagerRegistry() {
	}

	/**
	 * @param serverLocation
	 *            The repository CDO Server host
	 * @param serverPortNumber
	 *            The repository CDO Server port
	 * @param repositoryName
	 *            The repository name
	 * @param connectionType
	 *            Type of connection
	 * @return the {@link CDORepositoryManager} associated to required repository
	 */
	public static CDORepositoryManager getRepositoryManager(String serverLocation, String serverPortNumber, String repositoryName,
			ConnectionType connectionType) {
		RepositoryConfig repoConfig = CDOConfigUtils.createRepositoryConfig(serverLocation, serverPortNumber, repositoryName, connectionType);

		return getRepositoryManager(repoConfig);
	}

	/**
	 * @param config
	 *            RepositoryConfig
	 * @return the {@link CDORepositoryManager} associated to required repository
	 */
	public static CDORepositoryManager getRepositoryManager(RepositoryConfig config) {
		return getRepositoryManager(config, (Resource) null);
	}

	/**
	 * @param config
	 *            RepositoryConfig
	 * @param airdResource
	 *            The viewpoint aird resource
	 * @return the {@link CDORepositoryManager} associated to required repository
	 */
	public static CDORepositoryManager getRepositoryManager(RepositoryConfig config, Resource airdResource) {
		String airDResourcePath = null;
		if (airdResource != null) {
			airDResourcePath = airdResource.getURI().toString();
		}

		// Reuse a registered manager for the same config and AIRD path before creating a new one.
		CDORepositoryManager cdoRepositoryManager = getRegisteredManager(config, airDResourcePath);
		if (cdoRepositoryManager == null) {
			cdoRepositoryManager = new CDORepositoryManager(config);
			// Set id before testing the session configuration
			cdoRepositoryManager.setId(airDResourcePath);
			// A new manager is not registered here; it is returned only if its session
			// configuration test passes, otherwise null.
			if (!cdoRepositoryManager.testSessionConfiguration()) {
				cdoRepositoryManager = null;
			}
		}
		return cdoRepositoryManager;
	}

	/**
	 * @param config
	 *            RepositoryConfig
	 */
	public static void removeRepositoryManager(RepositoryConfig config) {
		removeRepositoryManager(config, (CDORepositoryManager) null);
	}

	/**
	 * @param config
	 *            RepositoryConfig
	 * @param cdoRepositoryManager
	 *            The CDORepositoryManager to remove.
	 */
	public static void removeRepositoryManager(RepositoryConfig config, CDORepositoryManager cdoRepositoryManager) {
		// With a null manager only an empty list gets cleaned up, since removing null from the
		// list does nothing.
		List<CDORepositoryManager> cdoRepositoryManagerList = configToManager.get(config);
		if (cdoRepositoryManagerList != null) {
			cdoRepositoryManagerList.remove(cdoRepositoryManager);
			if (cdoRepositoryManagerList.isEmpty()) {
				configToManager.remove(config);
			}
			if (cdoRepositoryManager != null) {
				// Sessions are collected first and removed afterwards, because removing while
				// iterating the entry set would throw a ConcurrentModificationException.
				Collection<CDOSession> sessionsToRemove = new LinkedHashSet<CDOSession>();
				for (Map.Entry<CDOSession, CDORepositoryManager> sessionToManager : cdoSessionsToManager.entrySet()) {
					if (cdoRepositoryManager.equals(sessionToManager.getValue())) {
						sessionsToRemove.add(sessionToManager.getKey());
					}
				}
				for (CDOSession sessionToRemove : sessionsToRemove) {
					cdoSessionsToManager.remove(sessionToRemove);
				}
			}
		}
	}

	/**
	 * @param viewpointSession
	 *            the Session
	 * @return the {@link CDORepositoryManager} associated to given session.
	 * @throws RepositoryConnectionException
	 *             in case of incorrect multiplexer
	 */
	public static CDORepositoryManager getRepositoryManager(Session viewpointSession) throws RepositoryConnectionException {
		CDORepositoryManager manager = null;
		if (viewpointSession instanceof CollaborativeDAnalysisSessionImpl) {
			CollaborativeDAnalysisSessionImpl collaborativeSession = (CollaborativeDAnalysisSessionImpl) viewpointSession;
			// The false argument is passed through unchanged; when it yields no manager, the
			// manager is found from the CDO session of the first resource that has a view.
			manager = collaborativeSession.getRepositoryManager(false);
			if (manager == null) {
				// no manager on the session, look it up from the CDO resources of the editing domain
				TransactionalEditingDomain domain = viewpointSession.getTransactionalEditingDomain();
				if (domain != null) {
					for (CDOResource resource : Iterables.filter(domain.getResourceSet().getResources(), CDOResource.class)) {
						CDOView view = resource.cdoView();
						if (view != null) {
							CDOSession cdoSession = view.getSession();
							manager = getRepositoryManager(cdoSession);
							break; // Here we consider that all viewpoint
									// representations are from same repository
						}
					}
					if (manager != null) {
						// Reconnect the viewpoint session with the configuration of the found
						// manager.
						collaborativeSession.connect(manager.getRepositoryConfiguration());
					}
					return manager;
				}
			}
		}
		return manager;
	}

	/**
	 * @param cdoSession
	 *            the CDOSession
	 * @return the {@link CDORepositoryManager} associated to given cdoSession.
	 */
	public static CDORepositoryManager getRepositoryManager(CDOSession cdoSession) {
		return cdoSessionsToManager.get(cdoSession);
	}

	/**
	 * Register a CDOSession to a RepositoryManager.
	 * 
	 * @param manager
	 *            CDORepositoryManager
	 * @param session
	 *            CDOSession
	 * @deprecated use {@link #registerCDORepositoryManager(CDORepositoryManager, CDOSession, String)}
	 */
	@Deprecated
	static void registerCDORepositoryManager(CDORepositoryManager manager, CDOSession session) {
		registerCDORepositoryManager(manager, session, null);
	}

	/**
	 * Register a CDOSession to a RepositoryManager.
	 * 
	 * @param manager
	 *            CDORepositoryManager
	 * @param session
	 *            CDOSession
	 * @param airDResourcePath
	 *            the id
	 */
	static void registerCDORepositoryManager(CDORepositoryManager manager, CDOSession session, String airDResourcePath) {
		// A second registration for the same config and path is ignored, including its session
		// mapping.
		if (getRegisteredManager(manager.getRepositoryConfiguration(), airDResourcePath) == null) {
			// The id must be set before the manager is added so that later lookups by AIRD path
			// find it.
			manager.setId(airDResourcePath);
			if (configToManager.containsKey(manager.getRepositoryConfiguration())) {
				configToManager.get(manager.getRepositoryConfiguration()).add(manager);
			} else {
				List<CDORepositoryManager> cdoRepositoryManagerList = new ArrayList<CDORepositoryManager>();
				cdoRepositoryManagerList.add(manager);
				configToManager.put(manager.getRepositoryConfiguration(), cdoRepositoryManagerList);
			}
			cdoSessionsToManager.put(session, manager);
		}
	}

	/**
	 * Check if there isn't already a CDORepositoryManager registered for this RepositoryConfig and AIRD file path.
	 * 
	 * @param config
	 *            the config to test
	 * @param airDResourcePath
	 *            the path of aird resource
	 * @return CDORepositoryManager if already registered
	 */
	private static CDORepositoryManager getRegisteredManager(RepositoryConfig config, String airDResourcePath) {
		List<CDORepositoryManager> cdoRepositoryManagerList = configToManager.get(config);
		if (cdoRepositoryManagerList != null && !cdoRepositoryManagerList.isEmpty()) {
			for (CDORepositoryManager cdoRepositoryManager : cdoRepositoryManagerList) {
				// A null or empty stored id matches only a null path, so an empty path never
				// matches a null id.
				boolean sameNotNullAirdPath = cdoRepositoryManager.getId() != null && cdoRepositoryManager.getId().equals(airDResourcePath);
				boolean bothAirdPathNullOrEmpty = (cdoRepositoryManager.getId() == null || cdoRepositoryManager.getId().equals("")) && airDResourcePath == null;
				if (sameNotNullAirdPath || bothAirdPathNullOrEmpty) {
					return cdoRepositoryManager;
				}
			}
		}
		return null;
	}

	/**
	 * Unregister a CDOSession.
	 * 
	 * @param session
	 *            CDOSession
	 */
	static void unregisterRepositoryManager(CDOSession session) {
		// Removing only by config passes a null manager, so the config entry is dropped only if
		// its list is already empty.
		CDORepositoryManager removedManager = cdoSessionsToManager.remove(session);
		if (removedManager != null) {
			removeRepositoryManager(removedManager.getRepositoryConfiguration());
		}
	}

}
