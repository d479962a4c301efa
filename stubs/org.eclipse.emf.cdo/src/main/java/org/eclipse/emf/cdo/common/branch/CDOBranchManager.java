/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.branch;

public interface CDOBranchManager {
  CDOBranch getMainBranch();
  CDOBranch getBranch(int branchID);
  CDOBranch getBranch(String path);
}
