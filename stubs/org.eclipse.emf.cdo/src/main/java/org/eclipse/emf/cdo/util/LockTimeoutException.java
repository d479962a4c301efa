/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.util;

import org.eclipse.emf.cdo.common.util.CDOException;

public class LockTimeoutException extends CDOException {
  private static final long serialVersionUID = 1L;
  public LockTimeoutException(String message) { super(message); }
}
