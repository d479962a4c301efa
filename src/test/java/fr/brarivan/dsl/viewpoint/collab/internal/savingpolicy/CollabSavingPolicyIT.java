package fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.ecore.extender.business.api.permission.exception.LockedInstanceException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ForbiddenCharacterException;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J11: saving a shared session commits its changes to the repository. */
public class CollabSavingPolicyIT {
	private static SharedProjectFixture fixture;

	@BeforeAll
	public static void shareTheProject() throws Exception {
		fixture = new SharedProjectFixture("CollabSavingPolicyIT");
		fixture.share(new CDOImporter(), "Share the fixture project");
	}

	/** The shared model's class, as the session sees it. */
	static EClass thing(CollaborativeSession session, SharedProjectFixture fixture) throws Exception {
		EPackage model = (EPackage) session.getRemoteResource("/" + fixture.name + "/model.ecore").getContents().get(0);
		return (EClass) model.getEClassifiers().get(0);
	}

	static void rename(CollaborativeSession session, ENamedElement eClass, String name) {
		TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				eClass.setName(name);
			}
		});
	}

	/** The name of the shared class as another user reads it. */
	static String nameSeenByAnotherUser(SharedProjectFixture fixture) {
		CDOSession other = fixture.openSession();
		try {
			EPackage model = (EPackage) other.openView().getResource("/" + fixture.name + "/model.ecore").getContents().get(0);
			return model.getEClassifiers().get(0).getName();
		} finally {
			other.close();
		}
	}

	@Test
	public void saveCommitsTheChangesThatAnotherUserThenSees() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_save");
		try {
			int commits = fixture.repository.getCommitInfos().size();
			String before = nameSeenByAnotherUser(fixture);
			rename(session, thing(session, fixture), "Renamed");
			assertEquals(SessionStatus.DIRTY, session.getStatus());
			assertEquals(before, nameSeenByAnotherUser(fixture));

			session.save(new NullProgressMonitor());
			assertEquals(commits + 1, fixture.repository.getCommitInfos().size());
			assertEquals("Renamed", nameSeenByAnotherUser(fixture));
			assertEquals(SessionStatus.SYNC, session.getStatus());
			// the session's own commit flushes its command stack (CDOSessionCommitListener)
			assertFalse(session.getTransactionalEditingDomain().getCommandStack().canUndo());
		} finally {
			session.close(new NullProgressMonitor());
		}
	}

	@Test
	public void aControlCharacterIsRefusedAndNothingIsCommitted() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_forbidden");
		try {
			int commits = fixture.repository.getCommitInfos().size();
			String before = nameSeenByAnotherUser(fixture);
			EClass thing = thing(session, fixture);
			rename(session, thing, "Bad\u0001name");
			ForbiddenCharacterException refused = assertThrows(ForbiddenCharacterException.class, () -> session.save(new NullProgressMonitor()));
			assertEquals(MessageFormat.format(Messages.ForbiddenCharacterException_messagePattern, "1", CDOUtil.getCDOObject(thing).cdoID(), "name",
					ENamedElement.class.getName()), refused.getMessage());
			assertEquals(commits, fixture.repository.getCommitInfos().size());
			assertEquals(before, nameSeenByAnotherUser(fixture));
			assertEquals(SessionStatus.DIRTY, session.getStatus());
		} finally {
			session.close(new NullProgressMonitor());
		}
	}

	/** J10: the save write-locks the shared .aird; another user's lock on it refuses the save, unless the protection is disabled. */
	@Test
	public void saveIsRefusedWhileAnotherUserLocksTheRemoteAird() throws Exception {
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(fixture.name + "_airdLocked");
		CDOSession other = fixture.openSession();
		try {
			int commits = fixture.repository.getCommitInfos().size();
			EClass thing = thing(session, fixture);
			rename(session, thing, "RenamedWhileLocked");
			CDOTransaction tx = other.openTransaction();
			CDOResource aird = tx.getResource("/" + fixture.name + "/representations.aird");
			tx.lockObjects(List.of(aird), LockType.WRITE, 1000);
			assertThrows(LockedInstanceException.class, () -> session.save(new NullProgressMonitor()));
			assertEquals(commits, fixture.repository.getCommitInfos().size());
			assertEquals(SessionStatus.DIRTY, session.getStatus());

			System.setProperty(CollaborativeDAnalysisSessionImpl.DISABLE_SAVE_PROTECTION_BY_REMOTE_AIRD_LOCKING, "true");
			try {
				session.save(new NullProgressMonitor());
			} finally {
				System.clearProperty(CollaborativeDAnalysisSessionImpl.DISABLE_SAVE_PROTECTION_BY_REMOTE_AIRD_LOCKING);
			}
			assertEquals("RenamedWhileLocked", nameSeenByAnotherUser(fixture));

			tx.unlockObjects(List.of(aird), LockType.WRITE);
			rename(session, thing, "RenamedOnceReleased");
			session.save(new NullProgressMonitor());
			assertEquals("RenamedOnceReleased", nameSeenByAnotherUser(fixture));
			// the session's own lock on the .aird lasts the save only
			assertNull(fixture.repository.getLockState(aird.cdoID()));
		} finally {
			other.close();
			session.close(new NullProgressMonitor());
		}
	}
}
