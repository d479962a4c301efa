/*
 * Shares a project and opens a collaborative session that loads the shared model and
 * representations. It saves and closes the session, then reloads the local .aird in a fresh
 * ResourceSetImpl. The reload must give a CollaborativeAirDResourceImpl whose custom data, under
 * the remote-resources key, hold one RemoteResourceConfig per remote URI, with the fixture's host,
 * port and repository name. Loading must also attach one CDO transaction on a new, open session
 * where the shared representations exist. The registry's manager for that session must return this
 * same transaction for the resource set.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.sirius.viewpoint.DAnalysisCustomData;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;

/** J10 save and J23: the local .aird keeps where its remote resources are, and loading it reaches them again. */
public class CollaborativeAirDResourceFactoryIT {

	@Test
	public void theSavedLocationsLeadBackToTheRepository() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CollaborativeAirDResourceFactoryIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_local");
		// Loading the model makes it a semantic CDO resource of the session, so with the shared
		// representations there are two remote URIs to record.
		session.getRemoteResource("/" + fixture.name + "/model.ecore");
		URI localAird = session.getSessionResource().getURI();
		// Both lists are merged into a set of URI strings, so a resource present in both counts
		// once; exactly two are expected.
		Set<String> remote = Stream.concat(session.getAllSessionResources().stream(), session.getSemanticResources().stream())
				.filter(CDOResource.class::isInstance).map(r -> r.getURI().toString()).collect(Collectors.toSet());
		assertEquals(2, remote.size(), remote.toString());
		CDOSession first = session.getRepositoryManager().getCurrentCDOSession();
		session.save(new NullProgressMonitor());
		session.close(new NullProgressMonitor());
		// Closing the session also closes its CDO session, so the reload cannot reuse it;
		// assertNotSame below checks that another one was opened.
		assertTrue(first.isClosed());

		ResourceSet resourceSet = new ResourceSetImpl();
		Resource aird = resourceSet.getResource(localAird, true);
		assertTrue(aird instanceof CollaborativeAirDResourceImpl);
		// Only custom data stored under the remote-resources key are kept, and the data of each is
		// cast to RemoteResourceConfig.
		List<RemoteResourceConfig> configs = aird.getContents().stream().filter(DAnalysisCustomData.class::isInstance)
				.map(DAnalysisCustomData.class::cast).filter(d -> CollaborativeSession.REMOTE_RESOURCES_CONNECTION_INFORMATIONS_DATA.equals(d.getKey()))
				.map(d -> (RemoteResourceConfig) d.getData()).collect(Collectors.toList());
		assertEquals(2, configs.size());
		assertEquals(remote, configs.stream().map(RemoteResourceConfig::getUri).collect(Collectors.toSet()));
		for (RemoteResourceConfig config : configs) {
			assertEquals(SharedProjectFixture.HOST + ":" + SharedProjectFixture.PORT, config.getHostLocation());
			assertEquals(fixture.name, config.getRepositoryName());
		}

		// loading opened a transaction of the new resource set on the repository, where the resources are
		CDOView[] views = CDOUtil.getViewSet(resourceSet).getViews();
		assertEquals(1, views.length);
		CDOTransaction transaction = (CDOTransaction) views[0];
		assertFalse(transaction.getSession().isClosed());
		assertNotSame(first, transaction.getSession());
		assertTrue(transaction.hasResource("/" + fixture.name + "/representations.aird"));
		// getOrCreateTransaction hands back the transaction that loading opened for this resource
		// set instead of opening a second one.
		assertSame(transaction, CDORepositoryManagerRegistry.getRepositoryManager(transaction.getSession()).getOrCreateTransaction(resourceSet));
	}
}
