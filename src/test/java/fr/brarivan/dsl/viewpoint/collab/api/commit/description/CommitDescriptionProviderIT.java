/*
 * Checks that the commit description provider proposes the comment of the user's latest
 * non-technical commit. Credentials written to secure storage before sharing make every repository
 * session run as one user. The sharing commit therefore supplies the first proposal. A later
 * commented commit replaces it, while a technical commit and a commit from a separate session do
 * not. Turning the preference off makes the provider return its empty result.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commit.description;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.SharedProjectFixture;
import fr.brarivan.dsl.viewpoint.collab.api.CDOImporter;
import fr.brarivan.dsl.viewpoint.collab.api.CollabCredentialsProvider;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CollaborativeDAnalysisSessionImpl;

/** J19: the commit description proposed to a user is the comment of his last commit that is not technical. */
public class CommitDescriptionProviderIT {
	private static final String NAME = "CommitDescriptionProviderIT";
	/**
	 * Kept so the node can be removed once all tests are done.
	 */
	private static ISecurePreferences credentials;
	private static SharedProjectFixture fixture;

	@BeforeAll
	public static void shareAsAlice() throws Exception {
		// the repository sessions authenticate with the credentials stored for the repository (J03)
		credentials = SecurePreferencesFactory.getDefault().node(CollabCredentialsProvider.SECURE_STORAGE_KEY + "/"
				+ SharedProjectFixture.HOST + ":" + SharedProjectFixture.PORT + "/" + NAME);
		credentials.put("user", "alice", false);
		// Only the password is encrypted.
		credentials.put("password", "secret", true);
		fixture = new SharedProjectFixture(NAME);
		fixture.share(new CDOImporter(), "Share the fixture project");
	}

	@AfterAll
	public static void forgetAlice() {
		credentials.removeNode();
	}

	/**
	 * Makes a real change so the save has something to commit with the comment. The nsPrefix takes
	 * the comment's first three characters, so "Fix X" gives "Fix" and a comment shorter than
	 * three characters would throw.
	 */
	private static void commit(CollaborativeDAnalysisSessionImpl session, CDOTransaction transaction, String comment) {
		TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
		EPackage model = (EPackage) transaction.getResource("/" + NAME + "/model.ecore").getContents().get(0);
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				model.setNsPrefix(comment.substring(0, 3));
			}
		});
		// The comment is set on the transaction before saving so the commit carries it.
		transaction.setCommitComment(comment);
		session.save(new NullProgressMonitor());
	}

	@Test
	public void theLastNonTechnicalCommentOfTheUserIsProposed() throws Exception {
		CommitDescriptionProvider provider = CDOSiriusActivator.getDefault().getCommitDescriptionProvider();
		CollaborativeDAnalysisSessionImpl session = fixture.openSharedSession(NAME + "_local");
		try {
			CDOTransaction transaction = session.getRepositoryManager().getOrCreateTransaction(session);
			assertEquals("alice", transaction.getSession().getUserID());
			// Before any later commit, the proposal is the comment of the sharing commit.
			assertEquals("Share the fixture project", provider.getCommitDescription(transaction).getCommitDescrition());

			commit(session, transaction, "Fix X");
			assertEquals("Fix X", provider.getCommitDescription(transaction).getCommitDescrition());
			String technical = new CommitDescriptor.Builder().message("Refresh").technicalCommit().build().toString();
			commit(session, transaction, technical);
			assertEquals(technical, fixture.repository.getCommitInfos().get(fixture.repository.getCommitInfos().size() - 1).getComment());
			// The technical commit is skipped and the earlier comment is still proposed.
			assertEquals("Fix X", provider.getCommitDescription(transaction).getCommitDescrition());

			CDOSession other = fixture.openSession();
			CDOTransaction otherTransaction = other.openTransaction();
			otherTransaction.getOrCreateResource("/" + NAME + "/other.ecore");
			otherTransaction.setCommitComment("Another user's change");
			otherTransaction.commit();
			other.close();
			// A commit through a separate session, with its own comment, does not replace the
			// proposal.
			assertEquals("Fix X", provider.getCommitDescription(transaction).getCommitDescrition());

			CDOSiriusActivator.getDefault().putCollabPreference(CDOSiriusPreferenceKeys.PREF_COMPUTE_COMMIT_DESCRITION, "false");
			// With the preference off, the provider returns the EMPTY_RESULT constant itself, as
			// assertSame checks.
			assertSame(CommitDescriptionResult.EMPTY_RESULT, provider.getCommitDescription(transaction));
		} finally {
			// The preference is removed by its enum name, even on failure, so later tests compute
			// descriptions again.
			InstanceScope.INSTANCE.getNode(CDOSiriusActivator.PLUGIN_ID).remove(CDOSiriusPreferenceKeys.PREF_COMPUTE_COMMIT_DESCRITION.name());
			session.close(new NullProgressMonitor());
		}
	}
}
