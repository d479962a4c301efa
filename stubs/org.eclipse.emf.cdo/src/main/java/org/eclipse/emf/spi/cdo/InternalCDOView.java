/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import org.eclipse.emf.cdo.common.lock.CDOLockChangeInfo;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.net4j.util.lifecycle.ILifecycle;

public interface InternalCDOView extends CDOView, ILifecycle {
  InternalCDOSession getSession();
  void clearResourcePathCacheIfNecessary(CDORevisionDelta delta);
  void handleLockNotification(InternalCDOView sender, CDOLockChangeInfo lockChangeInfo);
}
