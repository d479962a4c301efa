/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.util;

public class CDOResourceNodeNotFoundException extends CDOException {
  private static final long serialVersionUID = 1L;
  public CDOResourceNodeNotFoundException(String message) { super(message); }
}
