/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.commit;

public interface CDOCommitInfoHandler {
  void handleCommitInfo(CDOCommitInfo commitInfo);
}
