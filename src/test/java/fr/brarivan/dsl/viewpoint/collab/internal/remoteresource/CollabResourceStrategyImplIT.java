/*
 * Checks what closing a shared collaborative session does to its resources. Before the close, the
 * test reaches the representations resource through the session's CDO transaction and puts an
 * extra adapter on a view inside it. After the close, that CDO resource still holds the same
 * analysis, but the resource, the analysis and the view have no adapters left. The session's local
 * resource ends unloaded and empty.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J25: when a shared session closes, its CDO resources are released by CollabResourceStrategyImpl, its local ones unloaded. */
public class CollabResourceStrategyImplIT {
	@Test
	public void closingASharedSessionClearsTheAdaptersOfItsCDOResourcesInsteadOfUnloadingThem() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CollabResourceStrategyImplIT");
		fixture.share(new CDOImporter(), "Share");
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession("CollabResourceStrategyImplITLocal");
		CDOTransaction tx = session.getRepositoryManager().getOrCreateTransaction(session);
		CDOResource aird = tx.getResource("/" + fixture.name + "/representations.aird");
		EObject analysis = aird.getContents().get(0);
		EObject view = analysis.eContents().get(0);
		// A plain adapter of the test's own, so the check after the close shows that adapters the
		// session did not add are cleared too.
		view.eAdapters().add(new AdapterImpl());
		Resource local = session.getSessionResource();
		// The open session has adapters on the CDO resource, so finding none after the close shows
		// a change, not the starting state.
		assertFalse(aird.eAdapters().isEmpty());

		session.close(new NullProgressMonitor());
		assertEquals(analysis, aird.getContents().get(0));
		assertTrue(aird.eAdapters().isEmpty());
		assertTrue(analysis.eAdapters().isEmpty());
		assertTrue(view.eAdapters().isEmpty());
		assertFalse(local.isLoaded());
		assertTrue(local.getContents().isEmpty());
	}
}
