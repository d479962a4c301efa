/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.lock;

import java.util.Set;

import org.eclipse.emf.cdo.common.id.CDOID;

public interface CDOLockState {
  CDOID getLockedObject();
  Set<CDOLockOwner> getReadLockOwners();
  CDOLockOwner getWriteLockOwner();
  CDOLockOwner getWriteOptionOwner();
}
