/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.session;

import org.eclipse.emf.cdo.common.CDOCommonSession;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.branch.CDOBranchManager;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoManager;
import org.eclipse.emf.cdo.common.revision.CDORevisionManager;
import org.eclipse.emf.cdo.session.remote.CDORemoteSessionManager;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.net4j.util.lifecycle.ILifecycle;

public interface CDOSession extends CDOCommonSession, ILifecycle {
  CDORepositoryInfo getRepositoryInfo();
  CDOTransaction openTransaction();
  CDOTransaction openTransaction(ResourceSet resourceSet);
  CDOTransaction openTransaction(CDOBranch branch);
  CDOTransaction openTransaction(CDOBranch branch, ResourceSet resourceSet);
  CDOTransaction openTransaction(String durableLockingID);
  CDOTransaction openTransaction(String durableLockingID, ResourceSet resourceSet);
  CDOView openView();
  CDOView openView(ResourceSet resourceSet);
  CDOView openView(long timeStamp);
  CDOView openView(CDOBranch branch, long timeStamp, ResourceSet resourceSet);
  CDOView[] getViews();
  CDOView getView(int viewID);
  boolean isClosed();
  void close();
  int refresh();
  CDORevisionManager getRevisionManager();
  CDORemoteSessionManager getRemoteSessionManager();
  CDOBranchManager getBranchManager();
  CDOCommitInfoManager getCommitInfoManager();
  ExceptionHandler getExceptionHandler();
  Options options();

  interface Options extends CDOCommonSession.Options {
    CDOSession getContainer();
    void setPassiveUpdateEnabled(boolean enabled);
    void setPassiveUpdateMode(PassiveUpdateMode mode);
  }

  interface ExceptionHandler {
    void handleException(CDOSession session, int attempt, Exception exception) throws Exception;
  }
}
