package fr.brarivan.dsl.viewpoint.collab.internal.mylyn;

/**
 * Helper class used to check if a message is compliant with Mylyn/Bugzilla template.
 * 
 *
 */
public interface MylynHelper {

	/**
	 * Test if a message is compliant with bugzilla template.
	 * 
	 * @param comment
	 *            comment to test
	 * @return true if the message is compliant with Mylyn/Bugzilla template, false otherwise
	 */
	boolean isMessageCompliantWithMylynTemplate(String comment);

}
