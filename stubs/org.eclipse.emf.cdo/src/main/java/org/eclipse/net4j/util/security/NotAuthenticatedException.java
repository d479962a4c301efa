/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.security;

public class NotAuthenticatedException extends SecurityException {
  private static final long serialVersionUID = 1L;
  public NotAuthenticatedException() { }
  public NotAuthenticatedException(String message) { super(message); }
}
