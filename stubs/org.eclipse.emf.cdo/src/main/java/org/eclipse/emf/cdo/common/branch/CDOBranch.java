/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.branch;

public interface CDOBranch {
  int MAIN_BRANCH_ID = 0;
  String MAIN_BRANCH_NAME = "MAIN";
  int getID();
  String getName();
  String getPathName();
  boolean isMainBranch();
  CDOBranchPoint getHead();
  CDOBranchPoint getPoint(long timeStamp);
  CDOBranchManager getBranchManager();
}
