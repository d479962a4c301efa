/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.branch;

public interface CDOBranchPoint extends Comparable<CDOBranchPoint> {
  long UNSPECIFIED_DATE = 0;
  CDOBranch getBranch();
  long getTimeStamp();
}
