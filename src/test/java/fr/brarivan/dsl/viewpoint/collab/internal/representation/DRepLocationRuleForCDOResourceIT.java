/*
 * Shares the fixture project once, opens one static shared session on it, and checks where
 * CreateRemoteRepresentationCommand puts a new representation. With the separate-resource
 * preference unset, the representation goes into the remote representations.aird. With the
 * preference set, it goes into a new .srm resource under the project's .representations folder.
 * The test then undoes and redoes the .srm creation, saves, and reads both representations back
 * through a second CDO session, which sees only what was committed.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.representation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.commands.CreateRemoteRepresentationCommand;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J24: where a representation of a shared session goes; an undone .srm leaves the repository tree, a redone one comes back. */
public class DRepLocationRuleForCDOResourceIT {
	private static SharedProjectFixture fixture;
	private static CollaborativeDAnalysisSessionImpl session;

	@BeforeAll
	public static void openSharedSession() throws Exception {
		// Sharing runs first, with "Share" as its commit comment, and the session is then opened
		// under a local name that differs from the fixture's own.
		fixture = new SharedProjectFixture("DRepLocationRuleForCDOResourceIT");
		fixture.share(new CDOImporter(), "Share");
		session = fixture.openSharedSession("DRepLocationRuleForCDOResourceITLocal");
	}

	@AfterAll
	public static void close() {
		session.close(new NullProgressMonitor());
	}

	@Test
	public void sharedRepresentationGoesIntoTheRemoteAirdOrIntoAnUndoableSrm() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		CommandStack stack = session.getTransactionalEditingDomain().getCommandStack();
		// This is the transaction the session works through, so the aird found here is the same
		// object the command writes into; the assertSame below relies on that.
		CDOTransaction tx = session.getRepositoryManager().getOrCreateTransaction(session);
		String p = "/" + fixture.name;
		Resource aird = tx.getResource(p + "/representations.aird");
		// Relies on the shared aird having at least one view whose viewpoint owns at least one
		// representation description.
		RepresentationDescription description = ((DAnalysis) aird.getContents().get(0)).getOwnedViews().get(0).getViewpoint()
				.getOwnedRepresentations().get(0);
		EObject semantic = tx.getResource(p + "/model.ecore").getContents().get(0);

		CreateRemoteRepresentationCommand inAird = new CreateRemoteRepresentationCommand(session, description, semantic, "In aird", monitor);
		stack.execute(inAird);
		assertSame(aird, inAird.getCreatedRepresentation().eResource());

		// The preference lives in the instance scope of the plugin node and is removed in finally,
		// so the rest of the run sees the default again.
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("fr.brarivan.dsl.viewpoint.collab");
		preferences.putBoolean(CDOSiriusPreferenceKeys.PREF_CREATE_SHARED_REP_IN_SEPARATE_RESOURCE.name(), true);
		String srmPath;
		try {
			CreateRemoteRepresentationCommand inSrm = new CreateRemoteRepresentationCommand(session, description, semantic, "In srm", monitor);
			stack.execute(inSrm);
			Resource srm = inSrm.getCreatedRepresentation().eResource();
			srmPath = CDOURIUtil.extractResourcePath(srm.getURI());
			// For a project named "X", the path looks like "/X/.representations/<name>.srm";
			// cutting at the last '/' leaves the folder to compare.
			assertEquals(p + "/.representations", srmPath.substring(0, srmPath.lastIndexOf('/')));
			assertTrue(srmPath.endsWith(".srm"), srmPath);
			assertTrue(tx.hasResource(srmPath));

			// Undoes only inSrm, the last command executed. The .srm must then leave both the CDO
			// transaction and the editing domain's resource set.
			stack.undo();
			assertFalse(tx.hasResource(srmPath));
			assertFalse(session.getTransactionalEditingDomain().getResourceSet().getResources().contains(srm));
			stack.redo();
			assertTrue(tx.hasResource(srmPath));
			assertTrue(session.getTransactionalEditingDomain().getResourceSet().getResources().contains(srm));
		} finally {
			preferences.remove(CDOSiriusPreferenceKeys.PREF_CREATE_SHARED_REP_IN_SEPARATE_RESOURCE.name());
		}
		// The save happens after the preference is restored, so it commits both representations
		// for the other session to read.
		session.save(monitor);

		CDOSession other = fixture.openSession();
		try {
			CDOView view = other.openView();
			Resource remoteAird = view.getResource(p + "/representations.aird");
			DAnalysis analysis = (DAnalysis) remoteAird.getContents().get(0);
			assertSame(remoteAird, descriptor(analysis, "In aird").getRepresentation().eResource());
			// srmPath, captured inside the try, names the same resource for the other view.
			assertSame(view.getResource(srmPath), descriptor(analysis, "In srm").getRepresentation().eResource());
		} finally {
			other.close();
		}
	}

	/**
	 * Searches the descriptors of every view. findFirst().get() throws NoSuchElementException when
	 * no descriptor has the name, which fails the test.
	 */
	private static DRepresentationDescriptor descriptor(DAnalysis analysis, String name) {
		return analysis.getOwnedViews().stream().flatMap(v -> v.getOwnedRepresentationDescriptors().stream())
				.filter(d -> name.equals(d.getName())).findFirst().get();
	}
}
