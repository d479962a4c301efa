/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.lock;

import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;

public final class CDOLockUtil {
  private CDOLockUtil() { }

  /** A change info that asks a view to refresh all its lock states. */
  public static CDOLockChangeInfo createLockChangeInfo() {
    return new CDOLockChangeInfo() {
      public Operation getOperation() { return null; }
      public LockType getLockType() { return null; }
      public CDOLockOwner getLockOwner() { return null; }
      public CDOLockState[] getLockStates() { return new CDOLockState[0]; }
      public boolean isInvalidateAll() { return true; }
    };
  }
}
