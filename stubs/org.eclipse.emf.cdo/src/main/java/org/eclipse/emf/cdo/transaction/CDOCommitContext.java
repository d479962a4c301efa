/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.commit.CDOCommitData;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.lob.CDOLob;
import org.eclipse.emf.cdo.common.lock.CDOLockState;
import org.eclipse.emf.cdo.common.model.CDOPackageUnit;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;

public interface CDOCommitContext {
  boolean isPartialCommit();
  CDOTransaction getTransaction();
  Map<CDOID, CDORevisionDelta> getRevisionDeltas();
  List<CDOPackageUnit> getNewPackageUnits();
  Map<CDOID, CDOObject> getNewObjects();
  Collection<CDOLob<?>> getLobs();
  Map<CDOID, CDOObject> getDirtyObjects();
  Map<CDOID, CDOObject> getDetachedObjects();
  String getUserID();
  int getViewID();
  CDOBranch getBranch();
  boolean isAutoReleaseLocks();
  CDOCommitData getCommitData();
  String getCommitComment();
  Collection<CDOLockState> getLocksOnNewObjects();
  CDOBranchPoint getCommitMergeSource();
  Collection<CDOID> getIDsToUnlock();
}
