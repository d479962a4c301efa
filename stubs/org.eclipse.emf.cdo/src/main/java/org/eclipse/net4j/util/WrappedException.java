/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util;

public class WrappedException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public WrappedException(Exception cause) { super(cause); }
  public WrappedException(String message, Exception cause) { super(message, cause); }
  public static RuntimeException wrap(Exception e) { return e instanceof RuntimeException ? (RuntimeException) e : new WrappedException(e); }
}
