/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;

public interface CDOConflictResolver {
  CDOTransaction getTransaction();
  void setTransaction(CDOTransaction transaction);
  void resolveConflicts(Set<CDOObject> conflicts, List<CDORevisionDelta> allRemoteDeltas);
}
