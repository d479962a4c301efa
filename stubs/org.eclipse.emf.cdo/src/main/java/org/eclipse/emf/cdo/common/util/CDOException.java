/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.util;

public class CDOException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public CDOException() { }
  public CDOException(String message) { super(message); }
  public CDOException(String message, Throwable cause) { super(message, cause); }
}
