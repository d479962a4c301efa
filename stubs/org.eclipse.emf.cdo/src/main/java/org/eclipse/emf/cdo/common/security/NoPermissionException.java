/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.security;

public class NoPermissionException extends SecurityException {
  private static final long serialVersionUID = 1L;
  /**
   * This stub drops the protected object; CDO's exception keeps it.
   */
  public NoPermissionException(Object protectableObject, String message) { super(message); }
}
