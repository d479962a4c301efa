package fr.brarivan.dsl.viewpoint.collab.internal.savingpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.MessageFormat;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.SessionStatus;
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

	static void rename(CollaborativeSession session, EClass eClass, String name) {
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
			rename(session, thing(session, fixture), "Renamed");
			assertEquals(SessionStatus.DIRTY, session.getStatus());
			assertEquals("Thing", nameSeenByAnotherUser(fixture));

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
}
