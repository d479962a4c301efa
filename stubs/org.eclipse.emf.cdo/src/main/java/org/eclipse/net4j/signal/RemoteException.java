/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.signal;

public class RemoteException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public RemoteException(String message, Throwable cause) { super(message, cause); }
}
