/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo;

import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;

public interface CDOLock {
  LockType getType();
  boolean isLocked();
  boolean isLockedByOthers();
}
