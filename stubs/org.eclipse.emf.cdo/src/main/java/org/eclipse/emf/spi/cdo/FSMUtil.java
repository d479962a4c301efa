/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;

public final class FSMUtil {
  private FSMUtil() { }
  public static boolean isNew(Object object) { return object instanceof CDOObject && ((CDOObject) object).cdoState() == CDOState.NEW; }
  public static boolean isTransient(Object object) { return !(object instanceof CDOObject) || ((CDOObject) object).cdoState() == CDOState.TRANSIENT; }
}
