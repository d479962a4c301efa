/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.security;

public class PasswordCredentials implements IPasswordCredentials {
  private final String userID;
  private final char[] password;
  public PasswordCredentials(String userID, char[] password) { this.userID = userID; this.password = password; }
  public String getUserID() { return userID; }
  public char[] getPassword() { return password; }
}
