/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.commit;

import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;

public interface CDOCommitInfo extends CDOBranchPoint, CDOCommitData {
  long getPreviousTimeStamp();
  String getUserID();
  String getComment();
  CDOCommitInfoManager getCommitInfoManager();
}
