/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.concurrent;

public class TimeoutRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public TimeoutRuntimeException(String message) { super(message); }
}
