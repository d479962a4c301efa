/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.transaction.CDOConflictResolver;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.internal.cdo.transaction.CDOTransactionImpl;

public abstract class AbstractObjectConflictResolver implements CDOConflictResolver {
  private CDOTransaction transaction;

  protected AbstractObjectConflictResolver() { }

  public CDOTransaction getTransaction() { return transaction; }
  /**
   * Only stores the field, unlike CDO, where setting a resolver's transaction also unhooks the
   * previous one and hooks listeners on the new one.
   */
  public void setTransaction(CDOTransaction transaction) { this.transaction = transaction; }

  /** Calls resolveConflict for every object in conflict, with its local and remote deltas. */
  public void resolveConflicts(Set<CDOObject> conflicts, List<CDORevisionDelta> allRemoteDeltas) {
    for (CDOObject o : conflicts) {
      CDORevisionDelta remote = null;
      for (CDORevisionDelta d : allRemoteDeltas) if (d.getID().equals(o.cdoID())) { remote = d; break; }
      CDORevisionDelta local = transaction instanceof CDOTransactionImpl ? ((CDOTransactionImpl) transaction).getLocalDelta(o) : null;
      resolveConflict(o, o.cdoRevision(), local, remote, allRemoteDeltas);
    }
  }

  protected abstract void resolveConflict(CDOObject conflict, CDORevision oldRemoteRevision, CDORevisionDelta localDelta, CDORevisionDelta remoteDelta,
      List<CDORevisionDelta> allRemoteDeltas);
}
