/*
 * Reconciles the session resource's custom data entries keyed "COLLAB_REMOTERESOURCE_LOCATION"
 * with a given set of CDO resources, storing each resource's URI and the current durable locking
 * ID as a RemoteResourceConfig. The constructor indexes the resources by URI string. doExecute
 * then updates matching configs, drops entries that do not match, and creates configs for URIs
 * still left in the map. Nothing happens unless the session is a CollaborativeSession.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession.command;

import com.google.common.collect.Iterables;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.model.cdoconfig.utils.CDOConfigUtils;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RepositoryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;

/**
 * Persists the resources information (URI and lockingID used) in the session's custom data.
 */
public class PersistResourcesInformationCommand extends RecordingCommand implements AbstractCommand.NonDirtying {

	private Session session;

	/**
	 * URI string to resource, in insertion order; resources with the same URI keep the last one.
	 * doExecute removes matched keys, so after it runs the map holds only resources that had no
	 * existing config.
	 */
	private Map<String, CDOResource> resourceURIsToPersist = new LinkedHashMap<String, CDOResource>();

	/**
	 * The command will persist all the information of the CDOResources in
	 * <code>resourcesToPersist</code>, into the session model as remote resource configurations.
	 * 
	 * @param session
	 *            the session to persist the information into
	 * @param resourcesToPersistInfo
	 *            the resources to persist information
	 */
	public PersistResourcesInformationCommand(Session session,
			Collection<CDOResource> resourcesToPersistInfo) {
		super(session.getTransactionalEditingDomain(), Messages.PersistResourcesInformationCommand_label);

		this.session = session;
		for (CDOResource resourceToPersist : resourcesToPersistInfo) {
			resourceURIsToPersist.put(resourceToPersist.getURI().toString(), resourceToPersist);
		}
	}

	@Override
	protected void doExecute() {
		if (session instanceof CollaborativeSession) {
			CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			Resource sessionResource = session.getSessionResource();
			// Assumes the session resource has a root; newly created configs are attached to this
			// first root.
			EObject mainDAnalysis = sessionResource.getContents().get(0);
			String durableLockingID = null;
			// When no transaction can be obtained, null is used, so existing locking IDs are
			// overwritten with null and new configs get null.
			try {
				durableLockingID = collaborativeSession.getRepositoryManager()
						.getOrCreateTransaction(collaborativeSession).getDurableLockingID();
			} catch (RepositoryConnectionException e) {
				// The durable locking ID stays null when no transaction can be obtained.
			}

			List<EObject> customDataToRemove = new ArrayList<EObject>();
			for (DAnalysisCustomData dAnalysisCustomData : Iterables.filter(sessionResource.getContents(),
					DAnalysisCustomData.class)) {
				if ("COLLAB_REMOTERESOURCE_LOCATION".equals(dAnalysisCustomData.getKey())) {
					EObject data = dAnalysisCustomData.getData();
					// Example: persisting URIs a and c with existing entries for a and b updates
					// a, marks b for removal and leaves c to be created below.
					if (data instanceof RemoteResourceConfig
							&& resourceURIsToPersist.containsKey(((RemoteResourceConfig) dAnalysisCustomData
									.getData()).getUri())) {

						RemoteResourceConfig remoteResourceConfig = (RemoteResourceConfig) data;
						// Removing the key keeps this resource out of the creation loop further
						// down.
						resourceURIsToPersist.remove(remoteResourceConfig.getUri());
						if (remoteResourceConfig.getLockingID() == null
								|| !remoteResourceConfig.getLockingID().equals(durableLockingID)) {
							// The locking id used was not the right one anymore, modify it.
							remoteResourceConfig.setLockingID(durableLockingID);
						}
					} else {
						customDataToRemove.add(dAnalysisCustomData);
					}
				}
			}
			// Removal happens after the loop so the contents list is not changed while it is being
			// iterated.
			sessionResource.getContents().removeAll(customDataToRemove);

			try {
				CDORepositoryManager repositoryManager = collaborativeSession.getRepositoryManager();
				// Without a manager or a repository configuration, no new configs are created, but
				// the updates and removals above still apply.
				if (repositoryManager != null) {
					RepositoryConfig repositoryConfiguration = repositoryManager.getRepositoryConfiguration();
					if (repositoryConfiguration != null) {
						for (CDOResource cdoResource : resourceURIsToPersist.values()) {
							RemoteResourceConfig resourceConfig = CDOConfigUtils.createRemoteResourceConfig(
									cdoResource, repositoryConfiguration);

							session.getServices().putCustomData("COLLAB_REMOTERESOURCE_LOCATION", mainDAnalysis,
									resourceConfig);
						}
					}
				}
			} catch (RepositoryConnectionException e) {
				// doExecute cannot declare checked exceptions, so the failure is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}

	}

}
