/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.branch;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.branch.CDOBranchManager;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;

public class CDOBranchImpl implements CDOBranch {
  private final int id;
  private final String name;
  private final CDOBranchImpl base;
  private CDOBranchManager manager;

  public CDOBranchImpl(int id, String name, CDOBranchImpl base) { this.id = id; this.name = name; this.base = base; }

  public int getID() { return id; }
  public String getName() { return name; }
  public String getPathName() { return base == null ? name : base.getPathName() + "/" + name; }
  public boolean isMainBranch() { return id == MAIN_BRANCH_ID; }
  public CDOBranchPoint getHead() { return getPoint(0); }
  public CDOBranchManager getBranchManager() { return manager; }
  public void setBranchManager(CDOBranchManager m) { manager = m; }

  public CDOBranchPoint getPoint(long timeStamp) {
    CDOBranch self = this;
    return new CDOBranchPoint() {
      public CDOBranch getBranch() { return self; }
      public long getTimeStamp() { return timeStamp; }
      public int compareTo(CDOBranchPoint o) { return Long.compare(timeStamp, o.getTimeStamp()); }
      @Override public String toString() { return getPathName() + "@" + timeStamp; }
    };
  }

  @Override public boolean equals(Object o) { return o instanceof CDOBranch && ((CDOBranch) o).getID() == id; }
  @Override public int hashCode() { return id; }
  @Override public String toString() { return "Branch[" + getPathName() + "]"; }
}
