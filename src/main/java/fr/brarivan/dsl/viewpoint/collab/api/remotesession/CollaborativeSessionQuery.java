/*
 * Works out which projects a CDO-backed Sirius session depends on, and asks the repository server
 * whether the user password may be stored. Dependency methods first get a CDO transaction from the
 * session's repository manager, then read the first CDOResource among the session's referenced
 * resources. doGetDirectDependencies maps each semantic resource and referenced analysis to the
 * name of its top-level repository folder, which stands for a project. getAllDependencies then
 * follows those names through each project's own AIRD resources, recursively, to build the
 * transitive set.
 */
package fr.brarivan.dsl.viewpoint.collab.api.remotesession;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.protocol.CollabClientProtocol;
import fr.brarivan.dsl.viewpoint.collab.api.user.signal.IsPasswordToStoreRequest;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.common.util.CDOResourceNodeNotFoundException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.internal.net4j.CDONet4jSessionImpl;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.net4j.signal.RemoteException;
import org.eclipse.sirius.business.api.query.SiriusProjectDependencies;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.image.ImageDependenciesAnnotationHelper;
import org.eclipse.sirius.viewpoint.DAnalysis;

/**
 * A query object that provides method to retrieve dependencies of a CDO {@link Session}.
 * 
 */
public class CollaborativeSessionQuery {

	/**
	 * The session this object query.
	 */
	Session session;

	/**
	 * A constructor which require session given as parameter.
	 * 
	 * @param session
	 *            The session
	 */
	public CollaborativeSessionQuery(Session session) {
		this.session = session;
	}

	/**
	 * Asks the repository server whether the user password may be stored. Defaults to true when the server can't be
	 * asked.
	 * 
	 * @return see above.
	 */
	public boolean isPasswordToStore() {
		// Stays true unless the server request completes and answers otherwise; failures are
		// logged and do not change it.
		boolean result = true;
		CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(session);
		CDOSession currentCDOSession = repositoryManager.getCurrentCDOSession();
		// The request goes over the Net4j connector of the current CDO session, so any other
		// session type keeps the default.
		if (currentCDOSession instanceof CDONet4jSessionImpl) {
			final CDONet4jSessionImpl cdoNet4jSession = (CDONet4jSessionImpl) currentCDOSession;
			CollabClientProtocol ccp = new CollabClientProtocol(cdoNet4jSession.getConnector());
			IsPasswordToStoreRequest isPasswordToStoreRequest = new IsPasswordToStoreRequest(ccp, repositoryManager
					.getRepositoryConfiguration().getRepositoryName());
			try {
				// A new CollabClientProtocol is opened on the connector for each call, and the
				// request names the configured repository.
				result = isPasswordToStoreRequest.send();
			} catch (RemoteException e) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
			} catch (Exception e) {
				CDOSiriusActivator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Get all dependencies by analyzing the current {@link Session} resource referenced by this session
	 * {@link DAnalysisSession}.
	 * 
	 * @return a SiriusProjectDependencies
	 */
	public SiriusProjectDependencies getAllDependencies() {
		// Empty when the session is null or not a CollaborativeDAnalysisSessionImpl; in that case
		// the method returns null.
		Optional<CDOTransaction> cdoTransactionOpt = Optional.ofNullable(session)
				.filter(CollaborativeDAnalysisSessionImpl.class::isInstance)
				.map(CollaborativeDAnalysisSessionImpl.class::cast)
				.map(collabSession -> {
					return collabSession.getRepositoryManager(false);
				}).map(repoManager -> {
					return repoManager.getOrCreateTransaction(session);
				});

		if (cdoTransactionOpt.isPresent()) {
			// Only the first CDOResource among the referenced session resources is analysed; if
			// there is none the result is null.
			SiriusProjectDependencies directProjectDependencies = Stream.of(session)
					.flatMap(collabSession -> {
						return collabSession.getReferencedSessionResources().stream();
					}).filter(CDOResource.class::isInstance).map(CDOResource.class::cast)
					.findFirst()
					.map(res -> {
						return doGetDirectDependencies(cdoTransactionOpt.get(), res);
					}).orElseGet(() -> {
						return null;
					});

			if (directProjectDependencies != null) {
				Set<String> allGeneralProjectDependencies = new LinkedHashSet<>();
				Set<String> notAnalysedProjectDependencies = new LinkedHashSet<>();

				addAllGeneralDependencies(cdoTransactionOpt.get(),
						directProjectDependencies.getGeneralProjectDirectDependencies(),
						allGeneralProjectDependencies, notAnalysedProjectDependencies);

				// Direct dependencies whose folder holds no AIRD resource are dropped from the
				// direct set. Example: direct {P, Q}, Q's folder absent or without AIRD files, P
				// depending on R which has one: direct {P}, all {P, R}, not analysed {Q}.
				Set<String> directProjectDepsName = new LinkedHashSet<>(
						directProjectDependencies.getGeneralProjectDirectDependencies());
				directProjectDepsName.removeAll(notAnalysedProjectDependencies);
				return new SiriusProjectDependencies(
						directProjectDependencies.getImageProjectsDirectDependencies(), directProjectDepsName,
						allGeneralProjectDependencies, notAnalysedProjectDependencies);
			}

		}

		return null;
	}

	/**
	 * Fills the two output sets in place: projects whose AIRD resources were read go to
	 * allGeneralProjectDependencies, projects with no readable AIRD go to
	 * notAnalysedProjectDependencies.
	 */
	private void addAllGeneralDependencies(CDOView cdoView, Set<String> projectDependenciesToAdd,
			Set<String> allGeneralProjectDependencies, Set<String> notAnalysedProjectDependencies) {
		for (String projectName : projectDependenciesToAdd) {
			// Guards against cycles: a project already analysed is skipped, so P depending on Q
			// and Q on P ends after each is read once.
			if (!allGeneralProjectDependencies.contains(projectName)) {
				Set<CDOResource> airdResources = Stream.ofNullable(cdoView).map(view -> {
					try {
						// The project name is encoded as a URI segment to match the folder name; a
						// missing folder yields no resources and so marks the project as not
						// analysed.
						return view.getResourceFolder(URI.encodeSegment(projectName, true));
					} catch (CDOResourceNodeNotFoundException e) {
						return null;
					}
				}).filter(folder -> folder != null).flatMap(folder -> {
					// Only the folder's direct child nodes are scanned, so AIRD resources in
					// subfolders are not seen.
					return folder.getNodes().stream();
				}).filter(CDOResource.class::isInstance).map(CDOResource.class::cast)
						.filter(res -> "aird".equals(res.getExtension())).collect(Collectors.toSet());

				if (airdResources.isEmpty()) {
					notAnalysedProjectDependencies.add(projectName);
				} else {
					Set<String> projectDeps = airdResources.stream().map(res -> {
						return doGetDirectDependencies(cdoView, res);
					}).flatMap(deps -> {
						return deps.getGeneralProjectDirectDependencies().stream();
					}).collect(Collectors.toSet());
					// The analysed project is added before the recursive call, which marks it as
					// already seen.
					allGeneralProjectDependencies.add(projectName);
					addAllGeneralDependencies(cdoView, projectDeps, allGeneralProjectDependencies,
							notAnalysedProjectDependencies);

				}
			}
		}
	}

	/**
	 * Get all direct dependencies by analyzing the current {@link Session} resource referenced by this session.
	 * {@link DAnalysisSession}.
	 * 
	 * @return a SiriusProjectDependencies
	 */
	public SiriusProjectDependencies getDirectDependencies() {
		SiriusProjectDependencies siriusProjectDependencies = null;
		Optional<CDOTransaction> cdoTransactionOpt = Optional.ofNullable(session)
				.filter(CollaborativeDAnalysisSessionImpl.class::isInstance)
				.map(CollaborativeDAnalysisSessionImpl.class::cast)
				.map(collabSession -> {
					return collabSession.getRepositoryManager(false);
				}).map(repoManager -> {
					return repoManager.getOrCreateTransaction(session);
				});
		if (cdoTransactionOpt.isPresent()) {
			siriusProjectDependencies = Stream.of(session)
					.flatMap(collabSession -> {
						return collabSession.getReferencedSessionResources().stream();
					}).filter(CDOResource.class::isInstance).map(CDOResource.class::cast)
					.findFirst()
					.map(res -> {
						return doGetDirectDependencies(cdoTransactionOpt.get(), res);
					}).orElseGet(() -> null);

		}

		return siriusProjectDependencies;
	}

	/**
	 * Builds a result whose transitive and not-analysed sets are empty; only the image and general
	 * direct sets are filled.
	 */
	private SiriusProjectDependencies doGetDirectDependencies(CDOView view, CDOResource airdResource) {
		Optional<DAnalysis> analysisOpt = airdResource.getContents().stream()
				.filter(DAnalysis.class::isInstance).map(DAnalysis.class::cast).findFirst();

		Set<String> imageProjectsDirectDependencies = new LinkedHashSet<>();
		Set<String> generalProjectDependencies = new LinkedHashSet<>();
		// Without a DAnalysis in the resource's contents, both dependency sets stay empty.
		if (analysisOpt.isPresent()) {
			DAnalysis dAnalysis = analysisOpt.get();

			// Each dependency is reduced to the top-level folder of its resource, which stands for
			// its project. A resource at the repository root belongs to no project.
			Set<CDOResourceFolder> semanticResourceFolders = dAnalysis.getSemanticResources().stream()
					.map(semanticResourceDesc -> view.getResource(semanticResourceDesc.getResourceURI().path()))
					.map(this::getProjectFolder).collect(Collectors.toSet());
			// Referenced analyses count only when they live in a CDOResource.
			Set<CDOResourceFolder> referencedAnalysisResourceFolders = dAnalysis.getReferencedAnalysis()
					.stream().map(EObject::eResource).filter(CDOResource.class::isInstance)
					.map(CDOResource.class::cast).map(this::getProjectFolder).collect(Collectors.toSet());

			// Folders are null for resources at the repository root, so these are removed before
			// names are taken; names are URI-decoded back to project names.
			Set<String> generalProjectDependenciesToAdd = Stream
					.concat(semanticResourceFolders.stream(), referencedAnalysisResourceFolders.stream())
					.filter(Objects::nonNull).map(CDOResourceNode::getName).map(URI::decode).collect(Collectors.toSet());
			generalProjectDependencies.addAll(generalProjectDependenciesToAdd);

			imageProjectsDirectDependencies = ImageDependenciesAnnotationHelper
					.getAllImageProjectsDirectDependencies(dAnalysis);

		}

		// The AIRD's own project is removed from both sets, so a project never lists itself as a
		// dependency.
		CDOResourceFolder airdFolder = getProjectFolder(airdResource);
		if (airdFolder != null) {
			String currentProjectName = URI.decode(airdFolder.getName());
			imageProjectsDirectDependencies.remove(currentProjectName);
			generalProjectDependencies.remove(currentProjectName);
		}

		return new SiriusProjectDependencies(imageProjectsDirectDependencies, generalProjectDependencies,
				new LinkedHashSet<>(), new LinkedHashSet<>());
	}

	/**
	 * Returns the topmost folder above the resource, or null when the resource sits at the
	 * repository root. Example: for /A/B/x.aird the start is B, B's parent is A, A has no parent,
	 * so A is returned.
	 */
	private CDOResourceFolder getProjectFolder(CDOResource cdoResource) {
		CDOResourceFolder resourceFolder = cdoResource.getFolder();
		CDOResourceFolder currentResourceFolder = resourceFolder;
		// The loop stops when the folder held in resourceFolder has no parent.
		while (currentResourceFolder != null) {
			currentResourceFolder = resourceFolder.getFolder();
			if (currentResourceFolder != null) {
				resourceFolder = currentResourceFolder;
			} else {
				break;
			}
		}
		return resourceFolder;
	}

}
