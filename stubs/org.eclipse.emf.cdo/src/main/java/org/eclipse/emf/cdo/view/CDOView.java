/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.view;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOObjectReference;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.net4j.util.event.INotifier;

public interface CDOView extends INotifier {
  int getViewID();
  CDOSession getSession();
  CDOBranch getBranch();
  long getTimeStamp();
  boolean isReadOnly();
  boolean isHistorical();
  boolean isClosed();
  void close();
  boolean isDirty();
  ResourceSet getResourceSet();
  CDOViewSet getViewSet();

  CDOResource getRootResource();
  boolean hasResource(String path);
  CDOResource getResource(String path);
  CDOResource getResource(String path, boolean loadOnDemand);
  CDOResourceNode getResourceNode(String path);
  CDOResourceFolder getResourceFolder(String path);

  <T extends EObject> T getObject(CDOID id);
  <T extends EObject> T getObject(CDOID id, boolean loadOnDemand);
  boolean isObjectRegistered(CDOID id);
  CDORevision getRevision(CDOID id);

  List<CDOObjectReference> queryXRefs(CDOObject targetObject, EReference... sourceReferences);
  List<CDOObjectReference> queryXRefs(Set<CDOObject> targetObjects, EReference... sourceReferences);

  void lockObjects(Collection<? extends CDOObject> objects, LockType lockType, long timeout) throws InterruptedException;
  void lockObjects(Collection<? extends CDOObject> objects, LockType lockType, long timeout, boolean recursive) throws InterruptedException;
  void unlockObjects(Collection<? extends CDOObject> objects, LockType lockType);
  void unlockObjects(Collection<? extends CDOObject> objects, LockType lockType, boolean recursive);
  void unlockObjects();

  String getDurableLockingID();
  String enableDurableLocking();
  void disableDurableLocking(boolean releaseLocks);

  Options options();

  interface Options {
    CDOView getContainer();
    boolean isDetachmentNotificationEnabled();
    void setDetachmentNotificationEnabled(boolean enabled);
    boolean isLockNotificationEnabled();
    void setLockNotificationEnabled(boolean enabled);
    boolean isLoadNotificationEnabled();
    void setLoadNotificationEnabled(boolean enabled);
    CDOInvalidationPolicy getInvalidationPolicy();
    void setInvalidationPolicy(CDOInvalidationPolicy policy);
    CDOStaleReferencePolicy getStaleReferencePolicy();
    void setStaleReferencePolicy(CDOStaleReferencePolicy policy);
  }
}
