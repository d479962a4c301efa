/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.commit.CDOChangeSetData;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EObject;

public interface CDOTransaction extends CDOView {
  CDOCommitInfo commit() throws CommitException;
  CDOCommitInfo commit(IProgressMonitor monitor) throws CommitException;
  void rollback();
  String getCommitComment();
  void setCommitComment(String comment);

  CDOResource createResource(String path);
  CDOResource getOrCreateResource(String path);
  CDOResourceFolder createResourceFolder(String path);
  CDOResourceFolder getOrCreateResourceFolder(String path);

  Map<CDOID, CDOObject> getNewObjects();
  Map<CDOID, CDOObject> getDirtyObjects();
  Map<CDOID, CDOObject> getDetachedObjects();
  Set<CDOObject> getConflicts();
  boolean hasConflict();
  CDOChangeSetData getChangeSetData();

  CDOSavepoint setSavepoint();
  CDOSavepoint getLastSavepoint();

  void addTransactionHandler(CDOTransactionHandlerBase handler);
  void removeTransactionHandler(CDOTransactionHandlerBase handler);

  Options options();

  interface Options extends CDOView.Options {
    CDOTransaction getContainer();
    boolean isAutoReleaseLocksEnabled();
    void setAutoReleaseLocksEnabled(boolean on);
    void addAutoReleaseLocksExemptions(boolean recursive, EObject... objects);
    void removeAutoReleaseLocksExemptions(boolean recursive, EObject... objects);
    void clearAutoReleaseLocksExemptions();
    boolean isAutoReleaseLocksExemption(CDOID id);
    void addConflictResolver(CDOConflictResolver resolver);
    CDOConflictResolver[] getConflictResolvers();
    CDOStaleReferenceCleaner getStaleReferenceCleaner();
    void setStaleReferenceCleaner(CDOStaleReferenceCleaner cleaner);
  }
}
