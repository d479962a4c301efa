/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.commit;

import org.eclipse.emf.cdo.common.CDOCommonRepository;

public interface CDOCommitInfoManager {
  CDOCommonRepository getRepository();
  CDOCommitHistory getHistory();
  CDOCommitInfo getCommitInfo(long timeStamp);
  CDOCommitInfoHandler[] getCommitInfoHandlers();
  void addCommitInfoHandler(CDOCommitInfoHandler handler);
  void removeCommitInfoHandler(CDOCommitInfoHandler handler);
}
