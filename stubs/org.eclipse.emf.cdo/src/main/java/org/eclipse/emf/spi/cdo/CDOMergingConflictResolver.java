/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.transaction.CDOConflictResolver;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.internal.cdo.transaction.CDOTransactionImpl;

/** Merges the other user's changes into an object in conflict when the two users changed different features. */
public class CDOMergingConflictResolver implements CDOConflictResolver {
  private final boolean ensureRemoteNotifications;
  private CDOTransaction transaction;

  public CDOMergingConflictResolver(boolean ensureRemoteNotifications) { this.ensureRemoteNotifications = ensureRemoteNotifications; }

  public boolean isEnsureRemoteNotifications() { return ensureRemoteNotifications; }
  public CDOTransaction getTransaction() { return transaction; }
  public void setTransaction(CDOTransaction transaction) { this.transaction = transaction; }
  public void resolveConflicts(Set<CDOObject> conflicts, List<CDORevisionDelta> allRemoteDeltas) {
    // With a transaction that is not CDOTransactionImpl nothing is merged and no error is raised,
    // unlike CDO's merging resolver, which merges the remote change sets itself.
    if (transaction instanceof CDOTransactionImpl) for (CDOObject o : conflicts) ((CDOTransactionImpl) transaction).mergeRemoteChanges(o);
  }
}
