/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.lock;

import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;

public interface CDOLockChangeInfo {
  enum Operation { LOCK, UNLOCK }
  Operation getOperation();
  LockType getLockType();
  CDOLockOwner getLockOwner();
  CDOLockState[] getLockStates();
  boolean isInvalidateAll();
}
