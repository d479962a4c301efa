/*
 * Checks that RollbackCommand, run through a shared session's command stack, discards uncommitted
 * changes. It reverts the changed objects, leaves the transaction clean and puts the session back
 * to SYNC. It commits nothing to the repository and leaves nothing on the stack that could bring
 * the discarded change back.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J17: RollbackCommand discards the uncommitted changes of a shared session. */
public class RollbackCommandIT {

	@Test
	public void rollbackDiscardsTheUncommittedChanges() throws Exception {
		SharedProjectFixture fixture = new SharedProjectFixture("RollbackCommandIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
		// The commit count is taken before the session opens; the last assertion compares against
		// it, so neither the save of an unchanged session nor the rollback may add a commit.
		int commits = fixture.repository.getCommitInfos().size();
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_local");
		try {
			// Saving first gives a known SYNC starting point, so the DIRTY status below can only
			// come from the recorded command.
			session.save(new NullProgressMonitor());
			assertEquals(SessionStatus.SYNC, session.getStatus());
			TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
			EPackage model = (EPackage) session.getRemoteResource("/" + fixture.name + "/model.ecore").getContents().get(0);
			EClass thing = (EClass) model.getEClassifiers().get(0);
			EClass added = EcoreFactory.eINSTANCE.createEClass();
			// A rename and an addition in one command, so the rollback must revert both a changed
			// feature and a new object.
			domain.getCommandStack().execute(new RecordingCommand(domain) {
				@Override
				protected void doExecute() {
					thing.setName("Changed");
					added.setName("Added");
					model.getEClassifiers().add(added);
				}
			});
			// The same transaction the session uses, taken to check its dirty flag after the
			// rollback.
			CDOTransaction transaction = session.getRepositoryManager().getOrCreateTransaction(session);
			assertEquals(SessionStatus.DIRTY, session.getStatus());

			RollbackCommand rollback = new RollbackCommand(domain, session);
			domain.getCommandStack().execute(rollback);
			assertFalse(transaction.isDirty());
			assertEquals(SessionStatus.SYNC, session.getStatus());
			assertEquals("Thing", thing.getName());
			// The added class is gone, leaving only the original one.
			assertEquals(List.of(thing), model.getEClassifiers());
			// the discarded change can no longer be undone: the stack holds nothing before the rollback itself
			assertSame(rollback, domain.getCommandStack().getUndoCommand());
			// Undoing the rollback itself empties the stack.
			domain.getCommandStack().undo();
			assertFalse(domain.getCommandStack().canUndo());
			assertEquals(commits, fixture.repository.getCommitInfos().size());
		} finally {
			session.close(new NullProgressMonitor());
		}
	}
}
