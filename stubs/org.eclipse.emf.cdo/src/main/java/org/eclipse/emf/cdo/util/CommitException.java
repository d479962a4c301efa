/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.util;

public class CommitException extends Exception {
  private static final long serialVersionUID = 1L;
  public CommitException(String message) { super(message); }
  public CommitException(Throwable cause) { super(cause); }
  public CommitException(String message, Throwable cause) { super(message, cause); }
}
