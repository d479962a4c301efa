/*
 * Tests a shared session's save when durable locking and save/commit decorrelation are on and
 * commit-on-save is off by default. In that mode a save writes the pending changes to the
 * session's file for storing changes instead of committing them, until commit-on-save is set for a
 * save. The @BeforeAll sets the three preferences before the fixture is shared. Each test opens
 * its own shared session and closes it in finally. The tests reuse CollabSavingPolicyIT's helpers
 * to find the shared class, rename it through the command stack and read its name from a second
 * CDO session.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/**
 * J11 with durable locking and save/commit decorrelation on and commit-on-save off: save keeps the changes in the session's
 * file for storing changes. CDORepositoryManager reads the decorrelation once, when it is loaded, so this class runs
 * alone in a test runtime of its own (pom.xml) where the preferences are set before anything loads it.
 */
public class CollabSavingPolicyDecorrelationIT {
	private static SharedProjectFixture fixture;

	@BeforeAll
	public static void decorrelateSaveAndCommit() throws Exception {
		CDOSiriusActivator plugin = CDOSiriusActivator.getDefault();
		// All three preferences are written before the fixture shares the project, so no
		// collaborative session code runs under the defaults.
		plugin.putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_DURABLE_LOCKING, true);
		plugin.putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_ENABLE_SAVE_AND_COMMIT_DECORELATION, true);
		plugin.putBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_BY_DEFAULT_COMMIT_ON_SAVE, false);
		fixture = new SharedProjectFixture("CollabSavingPolicyDecorrelationIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
	}

	@Test
	public void saveStoresTheChangesLocallyUntilTheUserAsksForACommit() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_local");
		try {
			CDOTransaction transaction = session.getRepositoryManager().getOrCreateTransaction(session);
			// With durable locking on, the session's transaction carries a durable locking ID.
			assertNotNull(transaction.getDurableLockingID());
			File changes = session.getFileForStoringChanges();
			// The changes file sits in a folder named after segment 1 of the session resource URI.
			// For a platform:/resource URI, that segment is the project name.
			assertEquals(session.getSessionResource().getURI().segment(1), changes.getParentFile().getName());
			assertEquals(".representations.aird.non_committed_changes", changes.getName());
			int commits = fixture.repository.getCommitInfos().size();
			EClass thing = CollabSavingPolicyIT.thing(session, fixture);

			CollabSavingPolicyIT.rename(session, thing, "Saved");
			session.save(new NullProgressMonitor());
			// A save in this mode adds no commit. Another user still reads "Thing", and the local
			// file now holds the change.
			assertEquals(commits, fixture.repository.getCommitInfos().size());
			assertEquals("Thing", CollabSavingPolicyIT.nameSeenByAnotherUser(fixture));
			assertTrue(changes.length() > 0);

			// commit on save, asked for the next save only
			session.setCommitOnSave(true);
			CollabSavingPolicyIT.rename(session, thing, "Committed");
			session.save(new NullProgressMonitor());
			assertEquals(commits + 1, fixture.repository.getCommitInfos().size());
			assertEquals("Committed", CollabSavingPolicyIT.nameSeenByAnotherUser(fixture));
			// The commit empties the changes file, since nothing remains uncommitted.
			assertEquals(0, changes.length());

			CollabSavingPolicyIT.rename(session, thing, "Saved again");
			session.save(new NullProgressMonitor());
			// The third save adds no commit and refills the file, which shows that commit-on-save
			// was reset after the one save it was set for.
			assertEquals(commits + 1, fixture.repository.getCommitInfos().size());
			assertTrue(changes.length() > 0);
		} finally {
			session.close(new NullProgressMonitor());
		}
	}

	@Test
	public void aLocalSaveThatFailsReportsNothingAsSaved() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_failing");
		try {
			EPackage ePackage = CollabSavingPolicyIT.thing(session, fixture).getEPackage();
			// The saving policy is called directly with only the ecore resource, so its returned
			// collection says which resources it reports as saved.
			List<Resource> model = List.of(ePackage.eResource());
			// the file for storing changes cannot be written: the local save fails
			File changes = session.getFileForStoringChanges();
			// The result of delete is ignored because the file may not exist yet. A directory with
			// the same name then makes writing the file fail.
			changes.delete();
			assertTrue(changes.mkdir());
			CollabSavingPolicyIT.rename(session, ePackage, "Not saved");
			// The failure is reported as an empty result rather than as an exception, since the
			// call returns normally.
			assertEquals(List.of(), List.copyOf(session.getSavingPolicy().save(model, Map.of(), new NullProgressMonitor())));

			// The directory is empty, so delete succeeds, and the same pending rename then saves
			// and is reported.
			assertTrue(changes.delete());
			assertEquals(model, List.copyOf(session.getSavingPolicy().save(model, Map.of(), new NullProgressMonitor())));
			assertTrue(changes.length() > 0);
		} finally {
			session.close(new NullProgressMonitor());
		}
	}
}
