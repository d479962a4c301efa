/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.view;

import java.util.Set;

import org.eclipse.emf.cdo.common.lock.CDOLockChangeInfo;
import org.eclipse.emf.cdo.common.lock.CDOLockOwner;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.net4j.util.event.IEvent;

public interface CDOViewLocksChangedEvent extends IEvent {
  CDOView getSource();
  CDOView getSender();
  CDOLockOwner getLockOwner();
  LockType getLockType();
  Set<CDOLockChangeInfo.Operation> getOperations();
  EObject[] getAffectedObjects();
}
