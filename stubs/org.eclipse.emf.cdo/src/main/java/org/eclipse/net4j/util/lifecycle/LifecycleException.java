/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.lifecycle;

public class LifecycleException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public LifecycleException(String message) { super(message); }
  public LifecycleException(String message, Throwable cause) { super(message, cause); }
}
