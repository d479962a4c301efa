/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.view;

import java.util.*;

import org.eclipse.emf.cdo.CDOLock;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOObjectReference;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.lock.CDOLockChangeInfo;
import org.eclipse.emf.cdo.common.lock.CDOLockOwner;
import org.eclipse.emf.cdo.common.lock.CDOLockState;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.cdo.common.revision.delta.*;
import org.eclipse.emf.cdo.internal.common.revision.delta.CDOListFeatureDeltaImpl;
import org.eclipse.net4j.util.collection.Pair;
import org.eclipse.emf.cdo.common.util.CDOResourceNodeNotFoundException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.eresource.impl.CDOResourceImpl;
import org.eclipse.emf.cdo.internal.common.revision.CDOClassInfoImpl;
import org.eclipse.emf.cdo.internal.common.revision.CDORevisionImpl;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.server.StandInRepository.LockOwner;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.util.CDOURIUtil;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.ObjectNotFoundException;
import org.eclipse.emf.cdo.view.*;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.*;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.cdo.internal.net4j.CDONet4jSessionImpl;
import org.eclipse.emf.spi.cdo.InternalCDOObject;
import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.emf.spi.cdo.InternalCDOView;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.net4j.util.lifecycle.Lifecycle;

/** A view: the repository's objects materialised as EMF objects in a ResourceSet, at head or at a time stamp. */
public class CDOViewImpl extends Lifecycle implements InternalCDOView {
  protected final CDONet4jSessionImpl session;
  protected final int viewID;
  protected final CDOBranch branch;
  protected final long timeStamp;
  protected final ResourceSet resourceSet;
  protected final Map<CDOID, InternalCDOObject> objects = new LinkedHashMap<>();
  protected CDOResourceImpl rootResource;
  protected String durableLockingID;
  protected final Set<CDOResourceImpl> pendingLoads = Collections.newSetFromMap(new WeakHashMap<>());
  private final OptionsImpl options = createOptions();
  private boolean closed;

  public CDOViewImpl(CDONet4jSessionImpl session, int viewID, CDOBranch branch, long timeStamp, ResourceSet resourceSet) {
    this.session = session;
    this.viewID = viewID;
    this.branch = branch;
    this.timeStamp = timeStamp;
    this.resourceSet = resourceSet == null ? new ResourceSetImpl() : resourceSet;
    activate();
    getViewSet(this.resourceSet, true).views.add(this);
    synchronized (this) {
      rootResource = (CDOResourceImpl) CDOUtil.getEObject(loadObject(repository().getRootResourceID()));
      rootResource.setRoot(true);
    }
  }

  protected OptionsImpl createOptions() { return new OptionsImpl(); }

  public StandInRepository repository() { return session.repository(); }

  // ---- static helpers shared by CDOObjectImpl and CDOObjectWrapper

  public static CDOResource resourceOf(CDOObject object) {
    Resource r = CDOUtil.getEObject(object).eResource();
    return r instanceof CDOResource ? (CDOResource) r : null;
  }

  public static CDOLock lockOf(CDOObject object, LockType type) {
    return new CDOLock() {
      public LockType getType() { return type; }
      public boolean isLocked() { return holders(object, type, true); }
      public boolean isLockedByOthers() { return holders(object, type, false); }
      @Override public String toString() { return type + " lock of " + object.cdoID(); }
    };
  }

  private static boolean holders(CDOObject object, LockType type, boolean mine) {
    if (!(object.cdoView() instanceof CDOViewImpl) || object.cdoID() == null || object.cdoID().isTemporary()) return false;
    CDOViewImpl view = (CDOViewImpl) object.cdoView();
    CDOLockState s = view.repository().getLockState(object.cdoID());
    if (s == null) return false;
    LockOwner me = view.lockOwner();
    Collection<CDOLockOwner> owners = type == LockType.READ ? s.getReadLockOwners() : type == LockType.WRITE ? Collections.singleton(s.getWriteLockOwner()) : Collections.singleton(s.getWriteOptionOwner());
    for (CDOLockOwner o : owners) if (o != null && me.equals(o) == mine) return true;
    return false;
  }

  /** Attaches a CDOResourceImpl created through the "cdo" resource factory to the transaction of its resource set. */
  public static void attachToViewOf(CDOResourceImpl resource, ResourceSet resourceSet) {
    URI uri = resource.getURI();
    if (uri == null || !CDOURIUtil.PROTOCOL_NAME.equals(uri.scheme())) return;
    ViewSetImpl set = getViewSet(resourceSet, false);
    CDOViewImpl view = set == null ? null : (CDOViewImpl) set.resolveView(uri.authority());
    if (view != null) view.attachResource(resource, CDOURIUtil.extractResourcePath(uri));
  }

  protected void attachResource(CDOResourceImpl resource, String path) { }

  public boolean isLoadPending(CDOResourceImpl resource) { return pendingLoads.contains(resource); }

  public void cancelLoad(CDOResourceImpl resource) { pendingLoads.remove(resource); }


  // ---- identity, loading, revisions

  public LockOwner lockOwner() { return new LockOwner(session.getSessionID(), viewID, durableLockingID, session.getUserID()); }

  public synchronized InternalCDOObject getRegisteredObject(CDOID id) { return objects.get(id); }

  protected static InternalCDOObject identity(EObject object) { return (InternalCDOObject) CDOUtil.getCDOObject(object); }

  protected synchronized InternalCDOObject loadObject(CDOID id) {
    InternalCDOObject cdo = objects.get(id);
    if (cdo != null) return cdo;
    InternalCDORevision rev = repository().getRevision(id, timeStamp);
    if (rev == null) return null;
    if (timeStamp != 0 && rev instanceof CDORevisionImpl) ((CDORevisionImpl) rev).setWritable(false);
    EObject e = EcoreUtil.create(rev.getEClass());
    cdo = identity(e);
    cdo.cdoInternalSetID(id);
    cdo.cdoInternalSetView(this);
    cdo.cdoInternalSetRevision(rev);
    cdo.cdoInternalSetState(CDOState.CLEAN);
    objects.put(id, cdo);
    if (e instanceof CDOResourceImpl && id.equals(repository().getRootResourceID())) ((CDOResourceImpl) e).setRoot(true);
    loading++;
    try { fill(cdo, rev); } finally { loading--; }
    return cdo;
  }

  public void reload(InternalCDOObject cdo) { fillRemote(cdo, cdo.cdoRevision(), null); }

  @SuppressWarnings("unchecked")
  protected void fill(InternalCDOObject cdo, InternalCDORevision rev) {
    EObject e = cdo.cdoInternalInstance();
    for (EStructuralFeature f : rev.getClassInfo().getAllPersistentFeatures()) {
      Object v = rev.getValue(f);
      if (f.isMany()) {
        EList<Object> list = (EList<Object>) e.eGet(f, false);
        List<Object> current = list instanceof InternalEList ? ((InternalEList<Object>) list).basicList() : list;
        List<Object> target = new ArrayList<>();
        for (Object x : (List<Object>) v) { Object o = toObject(f, x, current); if (o != null) target.add(o); }
        if (!current.equals(target)) {
          if (list instanceof InternalEList && !(f instanceof EAttribute)) setList((InternalEList<Object>) list, target);
          else ECollections.setEList(list, target);
        }
      } else {
        Object current = f instanceof EReference ? e.eGet(f, false) : e.eGet(f);
        Object o = toObject(f, v, Collections.singletonList(current));
        if (o == null && f.isUnsettable()) { if (e.eIsSet(f)) e.eUnset(f); }
        else if (!Objects.equals(current, o) || (f.isUnsettable() && !e.eIsSet(f))) e.eSet(f, o);
      }
    }
  }

  private static void setList(InternalEList<Object> list, List<Object> target) {
    for (int i = list.size() - 1; i >= 0; i--) if (!target.contains(list.basicGet(i))) list.remove(i);
    for (int i = 0; i < target.size(); i++) {
      Object o = target.get(i);
      int at = list.basicIndexOf(o);
      if (at == i) continue;
      if (at >= 0) list.move(i, at);
      else list.add(i, o);
    }
    while (list.size() > target.size()) list.remove(list.size() - 1);
  }

  private Object toObject(EStructuralFeature f, Object v, List<Object> current) {
    if (f instanceof EAttribute || v == null) return v;
    if (v instanceof CDOID) { InternalCDOObject o = loadObject((CDOID) v); return o == null ? null : o.cdoInternalInstance(); }
    if (v instanceof CDORevisionImpl.ExternalRef) {
      CDORevisionImpl.ExternalRef ref = (CDORevisionImpl.ExternalRef) v;
      for (Object c : current) if (c instanceof EObject && ref.uri().equals(EcoreUtil.getURI((EObject) c))) return c;
      EObject target = resourceSet.getEObject(ref.uri(), false);
      if (target != null) return target;
      InternalEObject proxy = (InternalEObject) EcoreUtil.create(ref.eClass());
      proxy.eSetProxyURI(ref.uri());
      return proxy;
    }
    return v;
  }

  /** The revision holding the object's current values (references as ids of this view or external URIs). */
  @SuppressWarnings("unchecked")
  public InternalCDORevision snapshot(InternalCDOObject cdo) {
    EObject e = cdo.cdoInternalInstance();
    CDORevisionImpl r = new CDORevisionImpl(e.eClass());
    r.setID(cdo.cdoID());
    r.setBranch(branch);
    InternalCDORevision base = cdo.cdoRevision();
    r.setVersion(base == null ? 0 : base.getVersion());
    for (EStructuralFeature f : r.getClassInfo().getAllPersistentFeatures()) {
      if (f instanceof EAttribute) {
        Object v = e.eGet(f);
        r.setValue(f, f.isMany() ? new ArrayList<>((List<Object>) v) : f.isUnsettable() && !e.eIsSet(f) ? null : v);
      } else if (f.isMany()) {
        List<Object> l = (List<Object>) e.eGet(f, false);
        List<Object> ids = new ArrayList<>();
        if (l instanceof InternalEList) for (int i = 0; i < l.size(); i++) ids.add(toValue((EObject) ((InternalEList<Object>) l).basicGet(i)));
        else for (Object o : l) ids.add(toValue((EObject) o));
        r.setValue(f, ids);
      } else {
        r.setValue(f, toValue((EObject) e.eGet(f, false)));
      }
    }
    EObject container = e.eContainer();
    if (container != null) {
      InternalCDOObject c = registered(container);
      r.setContainerID(c == null ? null : c.cdoID());
      r.setContainingFeatureID(((InternalEObject) e).eContainerFeatureID());
    } else if (((InternalEObject) e).eDirectResource() instanceof CDOResource && !(e instanceof CDOResourceImpl && ((CDOResourceImpl) e).isRoot())) {
      InternalCDOObject res = registered((EObject) ((InternalEObject) e).eDirectResource());
      r.setResourceID(res == null ? null : res.cdoID());
    }
    return r;
  }

  private Object toValue(EObject target) {
    if (target == null) return null;
    InternalCDOObject cdo = registered(target);
    if (cdo != null) return cdo.cdoID();
    return new CDORevisionImpl.ExternalRef(EcoreUtil.getURI(target), target.eClass());
  }

  /** The identity of an object of this view, or null. */
  protected InternalCDOObject registered(EObject object) {
    CDOObject cdo = CDOUtil.getCDOObjectIfExists(object);
    return cdo instanceof InternalCDOObject && cdo.cdoView() == this && cdo.cdoID() != null && cdo.cdoState() != CDOState.TRANSIENT ? (InternalCDOObject) cdo : null;
  }

  // ---- passive updates

  public void applyRemoteCommit(StandInRepository.CommitNotification n) {
    if (isClosed() || timeStamp != 0) return;
    synchronized (this) {
      List<InternalCDOObject> changed = new ArrayList<>();
      List<Pair<EStructuralFeature.Setting, EObject>> stale = List.of();
      for (InternalCDORevision rev : n.changedRevisions) {
        InternalCDOObject cdo = objects.get(rev.getID());
        if (cdo != null && !remoteChangeConflicts(cdo, rev, n)) { cdo.cdoInternalSetRevision(rev.copy()); changed.add(cdo); }
      }
      applying(true);
      List<EObject> silenced = silence(n.detached);
      try {
        for (InternalCDOObject cdo : changed) fillRemote(cdo, cdo.cdoRevision(), remoteDelta(n, cdo.cdoID()));
        CDOInvalidationPolicy policy = options.invalidationPolicy;
        if (policy != null) for (InternalCDOObject cdo : changed) policy.handleInvalidation(cdo, cdo.cdoRevision());
        Map<EObject, CDOID> gone = new IdentityHashMap<>();
        for (CDOID id : n.detached) {
          InternalCDOObject cdo = objects.get(id);
          if (cdo != null && !remoteDetachConflicts(cdo)) {
            objects.remove(id);
            removeDetached(cdo.cdoInternalInstance());
            cdo.cdoInternalSetState(CDOState.INVALID);
            gone.put(cdo.cdoInternalInstance(), id);
            if (options.invalidationPolicy != null) options.invalidationPolicy.handleInvalidObject(cdo);
          }
        }
        stale = staleReferences(gone);
      } finally {
        for (EObject e : silenced) e.eSetDeliver(true);
        applying(false);
      }
      cleanStaleReferences(stale);
      afterRemoteCommit(n);
    }
  }

  /** Objects another user detached get no plain notification of their removal from their container. */
  private List<EObject> silence(Collection<CDOID> detached) {
    List<EObject> silenced = new ArrayList<>();
    for (CDOID id : detached) {
      InternalCDOObject cdo = objects.get(id);
      if (cdo != null && cdo.cdoInternalInstance().eDeliver()) { cdo.cdoInternalInstance().eSetDeliver(false); silenced.add(cdo.cdoInternalInstance()); }
    }
    return silenced;
  }

  /** Takes an object another user detached out of its container (already done if the container got its new revision; left to the conflict resolvers if it is in conflict). */
  private void removeDetached(EObject e) {
    InternalCDOObject container = e.eContainer() == null ? null : registered(e.eContainer());
    if (container != null && container.cdoConflict()) return;
    Notifier owner = e.eContainer() != null ? e.eContainer() : ((InternalEObject) e).eDirectResource();
    boolean deliver = owner == null || owner.eDeliver();
    if (owner != null) owner.eSetDeliver(false);
    try { EcoreUtil.remove(e); } finally { if (owner != null) owner.eSetDeliver(deliver); }
  }

  private static CDORevisionDelta remoteDelta(StandInRepository.CommitNotification n, CDOID id) {
    for (CDORevisionKey k : n.info.getChangedObjects()) if (k instanceof CDORevisionDelta && id.equals(k.getID())) return (CDORevisionDelta) k;
    return null;
  }

  /** Applies another user's values: the object's listeners get CDODeltaNotifications instead of plain ones. */
  protected void fillRemote(InternalCDOObject cdo, InternalCDORevision rev, CDORevisionDelta delta) {
    InternalEObject e = cdo.cdoInternalInstance();
    if (!e.eDeliver() || e.eAdapters().isEmpty()) { fill(cdo, rev); return; }
    Map<EStructuralFeature, Object> before = new LinkedHashMap<>();
    for (EStructuralFeature f : rev.getClassInfo().getAllPersistentFeatures()) before.put(f, current(e, f));
    e.eSetDeliver(false);
    try { fill(cdo, rev); } finally { e.eSetDeliver(true); }
    for (Map.Entry<EStructuralFeature, Object> b : before.entrySet()) {
      EStructuralFeature f = b.getKey();
      Object now = current(e, f);
      if (Objects.equals(b.getValue(), now)) continue;
      if (!f.isMany()) { e.eNotify(new CDODeltaNotificationImpl(e, Notification.SET, f, b.getValue(), now, Notification.NO_INDEX, delta)); continue; }
      for (CDOFeatureDelta d : CDOListFeatureDeltaImpl.compare(f, (List<?>) b.getValue(), (List<?>) now).getListChanges()) {
        if (d instanceof CDORemoveFeatureDelta) e.eNotify(new CDODeltaNotificationImpl(e, Notification.REMOVE, f, ((CDORemoveFeatureDelta) d).getValue(), null, ((CDORemoveFeatureDelta) d).getIndex(), delta));
        else if (d instanceof CDOAddFeatureDelta) e.eNotify(new CDODeltaNotificationImpl(e, Notification.ADD, f, null, ((CDOAddFeatureDelta) d).getValue(), ((CDOAddFeatureDelta) d).getIndex(), delta));
        else if (d instanceof CDOMoveFeatureDelta) e.eNotify(new CDODeltaNotificationImpl(e, Notification.MOVE, f, ((CDOMoveFeatureDelta) d).getOldPosition(), ((CDOMoveFeatureDelta) d).getValue(), ((CDOMoveFeatureDelta) d).getNewPosition(), delta));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Object current(EObject e, EStructuralFeature f) {
    Object v = e.eGet(f, false);
    return f.isMany() ? new ArrayList<>(v instanceof InternalEList ? ((InternalEList<Object>) v).basicList() : (List<Object>) v) : v;
  }

  /** References of this view's objects to objects another user detached: replaced (silently) by what the stale reference policy gives. */
  @SuppressWarnings("unchecked")
  protected List<Pair<EStructuralFeature.Setting, EObject>> staleReferences(Map<EObject, CDOID> gone) {
    List<Pair<EStructuralFeature.Setting, EObject>> stale = new ArrayList<>();
    CDOStaleReferencePolicy policy = options.staleReferencePolicy;
    if (gone.isEmpty() || policy == null) return stale;
    for (InternalCDOObject holder : new ArrayList<>(objects.values())) {
      InternalEObject e = holder.cdoInternalInstance();
      for (EReference ref : e.eClass().getEAllReferences()) {
        if (ref.isContainment() || !isPersistent(ref)) continue;
        Object v = e.eGet(ref, false);
        List<Object> values = ref.isMany() ? (List<Object>) current(e, ref) : Collections.singletonList(v);
        for (int i = 0; i < values.size(); i++) {
          CDOID id = values.get(i) == null ? null : gone.get(values.get(i));
          Object proxy = id == null ? null : policy.processStaleReference(e, ref, ref.isMany() ? i : -1, id);
          if (!(proxy instanceof EObject)) continue;
          boolean deliver = e.eDeliver();
          e.eSetDeliver(false);
          try { if (ref.isMany()) ((EList<Object>) v).set(i, proxy); else e.eSet(ref, proxy); } finally { e.eSetDeliver(deliver); }
          stale.add(new Pair<>(e.eSetting(ref), (EObject) proxy));
        }
      }
    }
    return stale;
  }

  protected void cleanStaleReferences(List<Pair<EStructuralFeature.Setting, EObject>> stale) { }

  protected boolean remoteChangeConflicts(InternalCDOObject cdo, InternalCDORevision rev, StandInRepository.CommitNotification n) { return false; }
  protected boolean remoteDetachConflicts(InternalCDOObject cdo) { return false; }
  protected void applying(boolean on) { }
  protected void afterRemoteCommit(StandInRepository.CommitNotification n) { }

  public void handleRemoteLock(StandInRepository.LockNotification n) {
    if (isClosed() || !options.lockNotification || n.owner.equals(lockOwner())) return;
    List<EObject> affected = new ArrayList<>();
    synchronized (this) { for (CDOID id : n.ids) { InternalCDOObject o = objects.get(id); if (o != null) affected.add(o.cdoInternalInstance()); } }
    if (affected.isEmpty()) return;
    CDOView self = this;
    Set<CDOLockChangeInfo.Operation> ops = EnumSet.of(n.lock ? CDOLockChangeInfo.Operation.LOCK : CDOLockChangeInfo.Operation.UNLOCK);
    fireEvent(new CDOViewLocksChangedEvent() {
      public CDOView getSource() { return self; }
      public CDOView getSender() { return null; }
      public CDOLockOwner getLockOwner() { return n.owner; }
      public LockType getLockType() { return n.type; }
      public Set<CDOLockChangeInfo.Operation> getOperations() { return ops; }
      public EObject[] getAffectedObjects() { return affected.toArray(new EObject[0]); }
      @Override public String toString() { return "LocksChanged[" + ops + " " + n.type + " by " + n.owner + " on " + n.ids + "]"; }
    });
  }

  /**
   * Does nothing in this stub. In CDO, the view uses the lock change info to update the lock
   * states it keeps, so other users' lock changes reach it only through handleRemoteLock here.
   */
  public void handleLockNotification(InternalCDOView sender, CDOLockChangeInfo lockChangeInfo) { }
  /**
   * Does nothing in this stub, which keeps no resource path cache: findNode walks the resource
   * tree from the root on each lookup. CDO's views cache resource paths and clear that cache here
   * when a delta touches resource nodes.
   */
  public void clearResourcePathCacheIfNecessary(CDORevisionDelta delta) { }

  // ---- CDOView

  public int getViewID() { return viewID; }
  public InternalCDOSession getSession() { return session; }
  public CDOBranch getBranch() { return branch; }
  public long getTimeStamp() { return timeStamp; }
  public boolean isReadOnly() { return true; }
  public boolean isHistorical() { return timeStamp != 0; }
  public boolean isDirty() { return false; }
  public ResourceSet getResourceSet() { return resourceSet; }
  public CDOViewSet getViewSet() { return getViewSet(resourceSet, false); }
  public boolean isClosed() { return closed; }

  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    if (durableLockingID == null) repository().unlock(lockOwner(), null, null);
    ViewSetImpl set = getViewSet(resourceSet, false);
    if (set != null) set.views.remove(this);
    session.viewClosed(this);
    deactivate();
  }

  public CDOResource getRootResource() { return rootResource; }

  public synchronized CDOResourceNode getResourceNode(String path) {
    CDOResourceNode node = findNode(path);
    if (node == null) throw new CDOResourceNodeNotFoundException("Resource node not found: " + path);
    return node;
  }

  protected CDOResourceNode findNode(String path) {
    CDOResourceNode node = rootResource;
    for (String segment : segments(path)) {
      CDOResourceNode next = null;
      List<?> children = node == rootResource ? rootResource.getContents() : node instanceof CDOResourceFolder ? ((CDOResourceFolder) node).getNodes() : List.of();
      for (Object c : children) if (c instanceof CDOResourceNode && segment.equals(((CDOResourceNode) c).getName())) { next = (CDOResourceNode) c; break; }
      if (next == null) return null;
      node = next;
    }
    return node;
  }

  protected static List<String> segments(String path) {
    List<String> l = new ArrayList<>();
    if (path != null) for (String s : path.split("/")) if (!s.isEmpty()) l.add(s);
    return l;
  }

  public boolean hasResource(String path) { return findNode(path) instanceof CDOResource; }

  public CDOResource getResource(String path) { return getResource(path, true); }

  public CDOResource getResource(String path, boolean loadOnDemand) {
    CDOResourceNode node = getResourceNode(path);
    if (!(node instanceof CDOResource)) throw new CDOResourceNodeNotFoundException("Not a resource: " + path);
    if (loadOnDemand) registerInResourceSet((CDOResource) node);
    return (CDOResource) node;
  }

  public CDOResourceFolder getResourceFolder(String path) {
    CDOResourceNode node = getResourceNode(path);
    if (!(node instanceof CDOResourceFolder)) throw new CDOResourceNodeNotFoundException("Not a folder: " + path);
    return (CDOResourceFolder) node;
  }

  protected int loading;

  /** A resource of this view walked into as an object (eContents, e.g. from the root resource) is in the view's resource set. */
  public synchronized void contentsRead(CDOResourceImpl resource) {
    if (loading == 0 && !resource.isRoot() && resource.getResourceSet() == null) { loading++; try { registerInResourceSet(resource); } finally { loading--; } }
  }

  protected void registerInResourceSet(CDOResource resource) {
    if (resource.getResourceSet() == null && !((CDOResourceImpl) resource).isRoot()) resourceSet.getResources().add(resource);
  }

  /** Called by the "cdo" resource factory of the resource set. */
  protected Resource createResourceForURI(URI uri) {
    CDOResourceNode node = findNode(CDOURIUtil.extractResourcePath(uri));
    if (node instanceof CDOResource && node.eResource() != null && ((CDOResource) node).getResourceSet() == null) return (Resource) node;
    CDOResourceImpl r = CDOResourceImpl.newResource(uri);
    pendingLoads.add(r);
    return r;
  }

  @SuppressWarnings("unchecked")
  public <T extends EObject> T getObject(CDOID id) { return (T) getObject(id, true); }

  @SuppressWarnings("unchecked")
  public synchronized <T extends EObject> T getObject(CDOID id, boolean loadOnDemand) {
    if (id == null) return null;
    InternalCDOObject cdo = objects.get(id);
    if (cdo == null && loadOnDemand && !id.isTemporary()) cdo = loadObject(id);
    if (cdo == null) throw new ObjectNotFoundException(id);
    return (T) cdo;
  }

  public synchronized boolean isObjectRegistered(CDOID id) { return objects.containsKey(id); }

  public synchronized CDORevision getRevision(CDOID id) {
    InternalCDOObject cdo = objects.get(id);
    return cdo != null && cdo.cdoRevision() != null ? cdo.cdoRevision() : repository().getRevision(id, timeStamp);
  }

  public List<CDOObjectReference> queryXRefs(CDOObject targetObject, EReference... sourceReferences) {
    return queryXRefs(Collections.singleton(targetObject), sourceReferences);
  }

  /**
   * Looks only among the objects this view has already loaded, reading references from their
   * in-memory values. CDO's views instead query the repository, so references held by objects this
   * view never loaded are missing here. A null sourceReferences array means no filter, as an empty
   * one does.
   */
  @SuppressWarnings("unchecked")
  public synchronized List<CDOObjectReference> queryXRefs(Set<CDOObject> targetObjects, EReference... sourceReferences) {
    Set<EObject> targets = new HashSet<>();
    for (CDOObject t : targetObjects) targets.add(CDOUtil.getEObject(t));
    List<EReference> filter = sourceReferences == null ? List.of() : Arrays.asList(sourceReferences);
    List<CDOObjectReference> result = new ArrayList<>();
    for (InternalCDOObject cdo : new ArrayList<>(objects.values())) {
      EObject source = cdo.cdoInternalInstance();
      for (EReference ref : source.eClass().getEAllReferences()) {
        if (ref.isContainment() || ref.isContainer() || ref.isDerived() || (!filter.isEmpty() && !filter.contains(ref))) continue;
        Object v = source.eGet(ref, false);
        List<Object> values = ref.isMany() ? (v instanceof InternalEList ? ((InternalEList<Object>) v).basicList() : (List<Object>) v) : Collections.singletonList(v);
        for (int i = 0; i < values.size(); i++) {
          Object target = values.get(i);
          if (target != null && targets.contains(target)) result.add(reference(cdo, ref, ref.isMany() ? i : -1, CDOUtil.getCDOObject((EObject) target)));
        }
      }
    }
    return result;
  }

  private static CDOObjectReference reference(CDOObject source, EReference ref, int index, CDOObject target) {
    return new CDOObjectReference() {
      public EObject getSourceObject() { return source; }
      public EObject getTargetObject() { return target; }
      public EStructuralFeature getSourceFeature() { return ref; }
      public int getSourceIndex() { return index; }
      @Override public String toString() { return source.cdoID() + "." + ref.getName() + " -> " + target.cdoID(); }
    };
  }

  // ---- locks

  public void lockObjects(Collection<? extends CDOObject> objects, LockType lockType, long timeout) throws InterruptedException { lockObjects(objects, lockType, timeout, false); }

  public void lockObjects(Collection<? extends CDOObject> objects, LockType lockType, long timeout, boolean recursive) throws InterruptedException {
    repository().lock(lockOwner(), ids(objects, recursive), lockType == null ? LockType.WRITE : lockType, timeout);
  }

  public void unlockObjects(Collection<? extends CDOObject> objects, LockType lockType) { unlockObjects(objects, lockType, false); }

  public void unlockObjects(Collection<? extends CDOObject> objects, LockType lockType, boolean recursive) {
    repository().unlock(lockOwner(), objects == null ? null : ids(objects, recursive), lockType);
  }

  public void unlockObjects() { repository().unlock(lockOwner(), null, null); }

  protected Set<CDOID> ids(Collection<? extends CDOObject> objects, boolean recursive) {
    Set<CDOID> ids = new LinkedHashSet<>();
    for (Object element : objects) { // raw collections of view objects too (native in the product, adapted here)
      CDOObject o = CDOUtil.getCDOObject((EObject) element);
      addID(ids, o);
      if (recursive) for (Iterator<EObject> it = CDOUtil.getEObject(o).eAllContents(); it.hasNext();) addID(ids, CDOUtil.getCDOObjectIfExists(it.next()));
    }
    return ids;
  }

  private void addID(Set<CDOID> ids, CDOObject o) { if (o != null && o.cdoID() != null && !o.cdoID().isTemporary()) ids.add(o.cdoID()); }

  public String getDurableLockingID() { return durableLockingID; }

  public synchronized String enableDurableLocking() {
    if (durableLockingID == null) {
      LockOwner old = lockOwner();
      durableLockingID = repository().createLockArea(session.getUserID());
      repository().transferLocks(old, lockOwner());
    }
    return durableLockingID;
  }

  public synchronized void disableDurableLocking(boolean releaseLocks) {
    if (durableLockingID == null) return;
    LockOwner durable = lockOwner();
    String id = durableLockingID;
    if (releaseLocks) repository().unlock(durable, null, null);
    durableLockingID = null;
    if (!releaseLocks) repository().transferLocks(durable, lockOwner());
    repository().deleteLockArea(id);
  }

  public void setDurableLockingID(String id) { durableLockingID = id; }

  public OptionsImpl options() { return options; }

  @Override public String toString() { return getClass().getSimpleName().replace("Impl", "") + "[" + session.getSessionID() + ":" + viewID + "]"; }

  /** Moves and renames a node (resource URI change in a transaction). */
  public void moveNode(CDOResourceNode node, String path) { throw new UnsupportedOperationException("Read-only view"); }

  public class OptionsImpl implements CDOView.Options {
    /**
     * Nothing in this class reads detachmentNotification, loadNotification or lockStatePrefetch;
     * they are only stored and returned. In CDO, these options change how the view notifies about
     * detached and loaded objects and whether lock states are fetched along with revisions.
     */
    boolean lockNotification, detachmentNotification, loadNotification, lockStatePrefetch;
    /**
     * Null until set, and the setter accepts null. While it is null, applyRemoteCommit calls no
     * invalidation handler for changed or detached objects. CDO's views start with a default
     * invalidation policy instead.
     */
    CDOInvalidationPolicy invalidationPolicy;
    /**
     * Null until set, and while it is null, staleReferences returns at once, so references to
     * objects another user detached stay as they are. CDO's views start with a default stale
     * reference policy instead.
     */
    CDOStaleReferencePolicy staleReferencePolicy;
    public CDOView getContainer() { return CDOViewImpl.this; }
    public boolean isDetachmentNotificationEnabled() { return detachmentNotification; }
    public void setDetachmentNotificationEnabled(boolean enabled) { detachmentNotification = enabled; }
    public boolean isLockNotificationEnabled() { return lockNotification; }
    public void setLockNotificationEnabled(boolean enabled) { lockNotification = enabled; }
    public boolean isLoadNotificationEnabled() { return loadNotification; }
    public void setLoadNotificationEnabled(boolean enabled) { loadNotification = enabled; }
    public CDOInvalidationPolicy getInvalidationPolicy() { return invalidationPolicy; }
    public void setInvalidationPolicy(CDOInvalidationPolicy policy) { invalidationPolicy = policy; }
    public CDOStaleReferencePolicy getStaleReferencePolicy() { return staleReferencePolicy; }
    public void setStaleReferencePolicy(CDOStaleReferencePolicy policy) { staleReferencePolicy = policy; }
    public boolean isLockStatePrefetchEnabled() { return lockStatePrefetch; }
    public void setLockStatePrefetchEnabled(boolean enabled) { lockStatePrefetch = enabled; }
  }

  // ---- view sets

  public static ViewSetImpl getViewSet(ResourceSet resourceSet, boolean create) {
    if (resourceSet == null) return null;
    synchronized (resourceSet) {
      for (Adapter a : resourceSet.eAdapters()) if (a instanceof ViewSetImpl) return (ViewSetImpl) a;
      if (!create) return null;
      ViewSetImpl set = new ViewSetImpl(resourceSet);
      resourceSet.eAdapters().add(set);
      resourceSet.getResourceFactoryRegistry().getProtocolToFactoryMap().put(CDOURIUtil.PROTOCOL_NAME, (Resource.Factory) uri -> {
        CDOViewImpl view = (CDOViewImpl) set.resolveView(uri.authority());
        return view == null ? CDOResourceImpl.newResource(uri) : view.createResourceForURI(uri);
      });
      resourceSet.getURIConverter().getURIHandlers().add(0, new org.eclipse.emf.ecore.resource.impl.URIHandlerImpl() { // exists() of cdo URIs
        @Override public boolean canHandle(URI uri) { return CDOURIUtil.PROTOCOL_NAME.equals(uri.scheme()); }
        @Override public boolean exists(URI uri, Map<?, ?> options) {
          CDOView view = set.resolveView(uri.authority());
          return view != null && view.hasResource(CDOURIUtil.extractResourcePath(uri));
        }
      });
      return set;
    }
  }

  public static final class ViewSetImpl implements CDOViewSet, Adapter {
    private final ResourceSet resourceSet;
    final List<CDOViewImpl> views = new java.util.concurrent.CopyOnWriteArrayList<>();
    ViewSetImpl(ResourceSet resourceSet) { this.resourceSet = resourceSet; }
    public CDOView[] getViews() { return views.toArray(new CDOView[0]); }
    public ResourceSet getResourceSet() { return resourceSet; }
    public CDOView resolveView(String repositoryName) {
      for (CDOViewImpl v : views) if (repositoryName == null || repositoryName.isEmpty() || repositoryName.equals(v.session.getRepositoryInfo().getUUID())) return v;
      return null;
    }
    public void notifyChanged(Notification notification) { }
    public Notifier getTarget() { return resourceSet; }
    public void setTarget(Notifier newTarget) { }
    public boolean isAdapterForType(Object type) { return type == CDOViewSet.class; }
  }

  public static boolean isPersistent(EStructuralFeature f) { return CDOClassInfoImpl.isPersistent(f); }

  public static CDOSession sessionOf(CDOView view) { return view.getSession(); }
}
