/*
 * Tests CollabRemoteDataDiagnostic on a repository holding a shared project. The diagnose helper
 * connects a diagnostic to the fixture's repository and collects invalid representation
 * descriptors. The caller reads the results and disconnects it in finally. One test checks a sound
 * repository. The other first removes a representation from its resource and then expects its
 * descriptor to be listed under its view.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.ConnectionType;

/** J28: diagnose the data of a repository holding a shared project. */
public class CollabRemoteDataDiagnosticIT {

	/**
	 * The connection must succeed before collectInvalidRepresentationDescriptors runs; its status
	 * is asserted OK.
	 */
	private static CollabRemoteDataDiagnostic diagnose(SharedProjectFixture fixture) {
		CollabRemoteDataDiagnostic diagnostic = new CollabRemoteDataDiagnostic();
		assertTrue(diagnostic.initializeConnections(fixture.name, "diagnostic", "pwd".toCharArray(), SharedProjectFixture.HOST,
				"2037", ConnectionType.TCP).isOK()); // its non-interactive credentials are registered for this host:port only
		diagnostic.collectInvalidRepresentationDescriptors();
		return diagnostic;
	}

	@Test
	public void soundRepositoryHasNoError() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CollabRemoteDataDiagnosticIT_sound");
		fixture.share(new CDOImporter(), "Share");
		CollabRemoteDataDiagnostic diagnostic = diagnose(fixture);
		try {
			assertFalse(diagnostic.hasDetectedErrors());
			assertTrue(diagnostic.getdView2BrokenDRepDescriptors().isEmpty());
			// The shared project has a single view holding one valid representation and no broken
			// descriptor.
			assertEquals(List.of(1), List.copyOf(diagnostic.getdView2NumberOfValidRep().values()));
		} finally {
			diagnostic.disconnect();
		}
	}

	@Test
	public void descriptorWhoseRepresentationIsGoneIsListed() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("CollabRemoteDataDiagnosticIT_broken");
		fixture.share(new CDOImporter(), "Share");
		CDOSession session = fixture.openSession();
		// Kept as URI fragments of the CDO ids, the form used as keys and values in the
		// diagnostic's maps, and read before the session closes.
		String view, descriptor;
		try {
			CDOTransaction tx = session.openTransaction();
			Resource aird = tx.getResource("/" + fixture.name + "/representations.aird");
			DView dView = ((DAnalysis) aird.getContents().get(0)).getOwnedViews().get(0);
			DRepresentationDescriptor repDescriptor = dView.getOwnedRepresentationDescriptors().get(0);
			EObject representation = repDescriptor.getRepresentation();
			// The representation is taken out of its resource while the descriptor still points to
			// it; the commit makes that the repository's state.
			representation.eResource().getContents().remove(representation);
			tx.commit();
			view = CDOUtil.getCDOObject(dView).cdoID().toURIFragment();
			descriptor = CDOUtil.getCDOObject(repDescriptor).cdoID().toURIFragment();
		} finally {
			session.close();
		}

		CollabRemoteDataDiagnostic diagnostic = diagnose(fixture);
		try {
			assertTrue(diagnostic.hasDetectedErrors());
			// The view lists this one broken descriptor and counts no valid representation.
			assertEquals(Map.of(view, List.of(descriptor)), diagnostic.getdView2BrokenDRepDescriptors());
			assertEquals(Map.of(view, 0), diagnostic.getdView2NumberOfValidRep());
		} finally {
			diagnostic.disconnect();
		}
	}
}
