/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.util;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.util.CDOException;

public class ObjectNotFoundException extends CDOException {
  private static final long serialVersionUID = 1L;
  private final transient CDOID id;
  public ObjectNotFoundException(CDOID id) { super("Object " + id + " not found"); this.id = id; }
  public CDOID getID() { return id; }
}
