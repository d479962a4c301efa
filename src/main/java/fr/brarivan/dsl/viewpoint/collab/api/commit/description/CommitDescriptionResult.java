/*
 * Holds the commit description string that a participant produced for a transaction.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commit.description;

public class CommitDescriptionResult {

	/**
	 * Carries null, and is returned when no active participant can provide a description.
	 */
	public static final CommitDescriptionResult EMPTY_RESULT = new CommitDescriptionResult(null);

	private final String commitDescription;

	public CommitDescriptionResult(String commitDescription) {
		this.commitDescription = commitDescription;
	}

	public String getCommitDescrition() {
		return this.commitDescription;
	}

}
