/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.view;

import org.eclipse.emf.spi.cdo.InternalCDOObject;

public final class CDOStateMachine {
  public static final CDOStateMachine INSTANCE = new CDOStateMachine();
  private CDOStateMachine() { }

  /** Gives the objects back the values of their revisions. */
  public void reload(InternalCDOObject... objects) {
    for (InternalCDOObject o : objects) if (o.cdoView() instanceof CDOViewImpl && o.cdoRevision() != null) ((CDOViewImpl) o.cdoView()).reload(o);
  }
}
