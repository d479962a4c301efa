/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import java.util.Map;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;

public interface CDOSavepoint {
  CDOTransaction getTransaction();
  boolean isValid();
  void rollback();
  CDOSavepoint getPreviousSavepoint();
  CDOSavepoint getNextSavepoint();
  Map<CDOID, CDORevisionDelta> getRevisionDeltas2();
}
