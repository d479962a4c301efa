/*
 * Checks that Sirius gets its editing domain factory from CDOEditingDomainFactory and that a
 * shared session's stack is a NonDirtyingCapableWorkspaceCommandStack. On that stack,
 * ChangeLockingIDCommand applies its change without dirtying the session or notifying stack
 * listeners. An ordinary recording command dirties the session and notifies once. A rollback then
 * restores SYNC without a further notification.
 */
package fr.brarivan.dsl.viewpoint.collab.api.editingdomain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.common.tools.api.editing.EditingDomainFactoryService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.commands.RollbackCommand;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.command.ChangeLockingIDCommand;
import fr.brarivan.dsl.viewpoint.collab.model.cdoconfig.RemoteResourceConfig;

/** J22: shared sessions get their editing domain from CDOEditingDomainFactory; non-dirtying commands leave them clean. */
public class CDOEditingDomainFactoryIT {
	private static SharedProjectFixture fixture;
	private static CollaborativeDAnalysisSessionImpl session;

	@BeforeAll
	public static void openSharedSession() throws Exception {
		fixture = new SharedProjectFixture("CDOEditingDomainFactoryIT");
		fixture.share(new CDOImporter(), "Share");
		session = fixture.openSharedSession("CDOEditingDomainFactoryITLocal");
	}

	@AfterAll
	public static void close() {
		session.close(new NullProgressMonitor());
	}

	@Test
	public void sharedSessionDomainRunsNonDirtyingCommandsWithoutDirtyingTheSession() throws Exception {
		assertTrue(EditingDomainFactoryService.INSTANCE.getEditingDomainFactory() instanceof CDOEditingDomainFactory);
		TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
		CommandStack stack = domain.getCommandStack();
		assertTrue(stack instanceof NonDirtyingCapableWorkspaceCommandStack);
		// Saving sets a SYNC baseline so every later status change comes from the commands run
		// below.
		session.save(new NullProgressMonitor());
		assertEquals(SessionStatus.SYNC, session.getStatus());
		List<EventObject> heard = new ArrayList<>();
		// Records every command stack event, so the test can count notifications.
		stack.addCommandStackListener(heard::add);

		// the locking id of the remote resource information kept in the local .aird
		RemoteResourceConfig config = (RemoteResourceConfig) session.getServices()
				.getCustomData("COLLAB_REMOTERESOURCE_LOCATION", session.getMainAnalysis()).iterator().next();
		// The change is applied, as the next line shows, yet the session stays SYNC and no
		// listener hears of it.
		stack.execute(new ChangeLockingIDCommand(domain, config, "another locking id"));
		assertEquals("another locking id", config.getLockingID());
		assertEquals(SessionStatus.SYNC, session.getStatus());
		assertTrue(heard.isEmpty());

		CDOTransaction tx = session.getRepositoryManager().getOrCreateTransaction(session);
		EPackage model = (EPackage) tx.getResource("/" + fixture.name + "/model.ecore").getContents().get(0);
		// A change to the shared model, which does dirty the session.
		stack.execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				model.setName("renamed");
			}
		});
		assertEquals(SessionStatus.DIRTY, session.getStatus());
		// Exactly one notification, for the recording command.
		assertEquals(1, heard.size());
		stack.execute(new RollbackCommand(domain, session));
		assertEquals("model", model.getName());
		assertFalse(tx.isDirty());
		assertEquals(SessionStatus.SYNC, session.getStatus());
		// The rollback reverted the name and cleaned the transaction without notifying the
		// listener again.
		assertEquals(1, heard.size());
	}
}
