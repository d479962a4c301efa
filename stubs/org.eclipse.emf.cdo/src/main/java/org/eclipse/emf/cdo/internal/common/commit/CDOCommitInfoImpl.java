/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.commit;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoManager;
import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;

public class CDOCommitInfoImpl implements CDOCommitInfo {
  private final CDOBranch branch;
  private final long timeStamp, previousTimeStamp;
  private final String userID, comment;
  private final List<CDOIDAndVersion> newObjects, detachedObjects;
  private final List<CDORevisionKey> changedObjects;
  private final CDOCommitInfoManager manager;

  public CDOCommitInfoImpl(CDOBranch branch, long timeStamp, long previousTimeStamp, String userID, String comment,
      List<CDOIDAndVersion> newObjects, List<CDORevisionKey> changedObjects, List<CDOIDAndVersion> detachedObjects, CDOCommitInfoManager manager) {
    this.branch = branch; this.timeStamp = timeStamp; this.previousTimeStamp = previousTimeStamp; this.userID = userID; this.comment = comment;
    this.newObjects = Collections.unmodifiableList(newObjects); this.changedObjects = Collections.unmodifiableList(changedObjects);
    this.detachedObjects = Collections.unmodifiableList(detachedObjects); this.manager = manager;
  }

  public CDOCommitInfoImpl withManager(CDOCommitInfoManager m) {
    return new CDOCommitInfoImpl(branch, timeStamp, previousTimeStamp, userID, comment, newObjects, changedObjects, detachedObjects, m);
  }

  public CDOBranch getBranch() { return branch; }
  public long getTimeStamp() { return timeStamp; }
  public long getPreviousTimeStamp() { return previousTimeStamp; }
  public String getUserID() { return userID; }
  public String getComment() { return comment; }
  public CDOCommitInfoManager getCommitInfoManager() { return manager; }
  public List<CDOIDAndVersion> getNewObjects() { return newObjects; }
  public List<CDORevisionKey> getChangedObjects() { return changedObjects; }
  public List<CDOIDAndVersion> getDetachedObjects() { return detachedObjects; }
  public boolean isEmpty() { return newObjects.isEmpty() && changedObjects.isEmpty() && detachedObjects.isEmpty(); }
  public int compareTo(CDOBranchPoint o) { return Long.compare(timeStamp, o.getTimeStamp()); }
  @Override public boolean equals(Object o) { return o instanceof CDOCommitInfo && ((CDOCommitInfo) o).getTimeStamp() == timeStamp; }
  @Override public int hashCode() { return Long.hashCode(timeStamp); }
  @Override public String toString() { return "CommitInfo[" + timeStamp + ", " + userID + ", \"" + comment + "\"]"; }
}
