/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.transaction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOObjectReference;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.commit.CDOChangeSetData;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.view.CDOViewSet;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.net4j.util.event.IListener;

/** A transaction whose commit only records the pending changes in a local file; push() commits them to the repository. */
public class CDOPushTransaction implements CDOTransaction {
  private final CDOTransaction delegate;
  private final File file;

  /**
   * This stub ignores reconstructSavepoints and never reads an existing file back into the
   * delegate; it only creates the file if it is missing. CDO instead imports the changes stored in
   * an existing file into the delegate, and uses the flag to decide whether savepoints are
   * rebuilt.
   */
  public CDOPushTransaction(CDOTransaction delegate, File file, boolean reconstructSavepoints) throws IOException {
    if (delegate == null || delegate.isClosed()) throw new IllegalStateException("No open transaction to push");
    this.delegate = delegate;
    this.file = file;
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    if (!file.exists()) file.createNewFile();
  }

  public CDOTransaction getDelegate() { return delegate; }
  public File getFile() { return file; }

  public CDOCommitInfo commit() throws CommitException { return commit(null); }

  /**
   * This stub overwrites the file with one plain-text line per pending object, such as "dirty "
   * plus its URI fragment, so only the IDs are kept. CDO instead exports the transaction's full
   * change data with exportChanges, in a form that can be imported again.
   */
  public CDOCommitInfo commit(IProgressMonitor monitor) throws CommitException {
    StringBuilder b = new StringBuilder();
    for (CDOID id : delegate.getNewObjects().keySet()) b.append("new ").append(id.toURIFragment()).append('\n');
    for (CDOID id : delegate.getDirtyObjects().keySet()) b.append("dirty ").append(id.toURIFragment()).append('\n');
    for (CDOID id : delegate.getDetachedObjects().keySet()) b.append("detached ").append(id.toURIFragment()).append('\n');
    try { Files.write(file.toPath(), b.toString().getBytes(StandardCharsets.UTF_8)); } catch (IOException e) { throw new CommitException(e); }
    return null;
  }

  public void push(IProgressMonitor monitor) throws CommitException {
    delegate.commit(monitor);
    try { Files.write(file.toPath(), new byte[0]); } catch (IOException e) { throw new CommitException(e); }
  }

  public void rollback() { delegate.rollback(); }
  public String getCommitComment() { return delegate.getCommitComment(); }
  public void setCommitComment(String comment) { delegate.setCommitComment(comment); }
  public CDOResource createResource(String path) { return delegate.createResource(path); }
  public CDOResource getOrCreateResource(String path) { return delegate.getOrCreateResource(path); }
  public CDOResourceFolder createResourceFolder(String path) { return delegate.createResourceFolder(path); }
  public CDOResourceFolder getOrCreateResourceFolder(String path) { return delegate.getOrCreateResourceFolder(path); }
  public Map<CDOID, CDOObject> getNewObjects() { return delegate.getNewObjects(); }
  public Map<CDOID, CDOObject> getDirtyObjects() { return delegate.getDirtyObjects(); }
  public Map<CDOID, CDOObject> getDetachedObjects() { return delegate.getDetachedObjects(); }
  public Set<CDOObject> getConflicts() { return delegate.getConflicts(); }
  public boolean hasConflict() { return delegate.hasConflict(); }
  public CDOChangeSetData getChangeSetData() { return delegate.getChangeSetData(); }
  public CDOSavepoint setSavepoint() { return delegate.setSavepoint(); }
  public CDOSavepoint getLastSavepoint() { return delegate.getLastSavepoint(); }
  public void addTransactionHandler(CDOTransactionHandlerBase handler) { delegate.addTransactionHandler(handler); }
  public void removeTransactionHandler(CDOTransactionHandlerBase handler) { delegate.removeTransactionHandler(handler); }
  public Options options() { return delegate.options(); }
  public int getViewID() { return delegate.getViewID(); }
  public CDOSession getSession() { return delegate.getSession(); }
  public CDOBranch getBranch() { return delegate.getBranch(); }
  public long getTimeStamp() { return delegate.getTimeStamp(); }
  public boolean isReadOnly() { return delegate.isReadOnly(); }
  public boolean isHistorical() { return delegate.isHistorical(); }
  public boolean isClosed() { return delegate.isClosed(); }
  public void close() { delegate.close(); }
  public boolean isDirty() { return delegate.isDirty(); }
  public ResourceSet getResourceSet() { return delegate.getResourceSet(); }
  public CDOViewSet getViewSet() { return delegate.getViewSet(); }
  public CDOResource getRootResource() { return delegate.getRootResource(); }
  public boolean hasResource(String path) { return delegate.hasResource(path); }
  public CDOResource getResource(String path) { return delegate.getResource(path); }
  public CDOResource getResource(String path, boolean loadOnDemand) { return delegate.getResource(path, loadOnDemand); }
  public CDOResourceNode getResourceNode(String path) { return delegate.getResourceNode(path); }
  public CDOResourceFolder getResourceFolder(String path) { return delegate.getResourceFolder(path); }
  public <T extends EObject> T getObject(CDOID id) { return delegate.getObject(id); }
  public <T extends EObject> T getObject(CDOID id, boolean loadOnDemand) { return delegate.getObject(id, loadOnDemand); }
  public boolean isObjectRegistered(CDOID id) { return delegate.isObjectRegistered(id); }
  public CDORevision getRevision(CDOID id) { return delegate.getRevision(id); }
  public List<CDOObjectReference> queryXRefs(CDOObject targetObject, EReference... sourceReferences) { return delegate.queryXRefs(targetObject, sourceReferences); }
  public List<CDOObjectReference> queryXRefs(Set<CDOObject> targetObjects, EReference... sourceReferences) { return delegate.queryXRefs(targetObjects, sourceReferences); }
  public void lockObjects(Collection<? extends CDOObject> objects, LockType lockType, long timeout) throws InterruptedException { delegate.lockObjects(objects, lockType, timeout); }
  public void lockObjects(Collection<? extends CDOObject> objects, LockType lockType, long timeout, boolean recursive) throws InterruptedException { delegate.lockObjects(objects, lockType, timeout, recursive); }
  public void unlockObjects(Collection<? extends CDOObject> objects, LockType lockType) { delegate.unlockObjects(objects, lockType); }
  public void unlockObjects(Collection<? extends CDOObject> objects, LockType lockType, boolean recursive) { delegate.unlockObjects(objects, lockType, recursive); }
  public void unlockObjects() { delegate.unlockObjects(); }
  public String getDurableLockingID() { return delegate.getDurableLockingID(); }
  public String enableDurableLocking() { return delegate.enableDurableLocking(); }
  public void disableDurableLocking(boolean releaseLocks) { delegate.disableDurableLocking(releaseLocks); }
  public void addListener(IListener listener) { delegate.addListener(listener); }
  public void removeListener(IListener listener) { delegate.removeListener(listener); }
  public IListener[] getListeners() { return delegate.getListeners(); }
  public boolean hasListeners() { return delegate.hasListeners(); }
}
