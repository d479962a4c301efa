/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.transaction;

import java.util.*;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.commit.CDOChangeSetData;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIDUtil;
import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.common.util.CDOException;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.CDOResourceNode;
import org.eclipse.emf.cdo.eresource.impl.CDOResourceImpl;
import org.eclipse.emf.cdo.internal.common.revision.CDORevisionImpl;
import org.eclipse.emf.cdo.internal.common.revision.delta.CDORevisionDeltaImpl;
import org.eclipse.emf.cdo.internal.net4j.CDONet4jSessionImpl;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.transaction.*;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.cdo.view.CDOStaleObject;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.net4j.util.collection.Pair;
import org.eclipse.emf.spi.cdo.InternalCDOObject;
import org.eclipse.emf.spi.cdo.InternalCDOTransaction;

/** A transaction: tracks the changes made to its objects (notifications), commits them, rolls them back. */
public class CDOTransactionImpl extends CDOViewImpl implements InternalCDOTransaction {
  private final Map<CDOID, CDOObject> newObjects = new LinkedHashMap<>(), dirtyObjects = new LinkedHashMap<>(), detachedObjects = new LinkedHashMap<>();
  private final Set<CDOObject> conflicts = new LinkedHashSet<>();
  private final Map<CDOID, InternalCDORevision> remoteRevisions = new HashMap<>();
  private final List<CDOTransactionHandlerBase> handlers = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final List<Notification> log = new ArrayList<>();
  private final List<SavepointImpl> savepoints = new ArrayList<>();
  private final Tracker tracker = new Tracker();
  private String commitComment;
  private boolean applying;
  private Map<CDOID, InternalCDORevision> resolving = Map.of();
  private long nextTempID = 1;

  public CDOTransactionImpl(CDONet4jSessionImpl session, int viewID, CDOBranch branch, ResourceSet resourceSet) {
    super(session, viewID, branch, 0, resourceSet);
    savepoints.add(new SavepointImpl(null));
    rootResource.eAdapters().add(tracker);
  }

  @Override protected OptionsImpl createOptions() { return new TxOptionsImpl(); }

  // ---- change tracking

  private final class Tracker extends EContentAdapter {
    @Override protected boolean resolve() { return false; }

    @Override protected void setTarget(EObject target) { // walking in to track is no reading of the resources
      synchronized (CDOTransactionImpl.this) { loading++; try { super.setTarget(target); } finally { loading--; } }
    }

    @Override public void notifyChanged(Notification n) {
      super.notifyChanged(n);
      if (applying || n.isTouch() || n.getEventType() == Notification.REMOVING_ADAPTER || n.getEventType() == Notification.RESOLVE || removesStale(n)) return;
      if (!(n.getFeature() instanceof EStructuralFeature) || !(n.getNotifier() instanceof EObject)) return;
      EStructuralFeature f = (EStructuralFeature) n.getFeature();
      if (!isPersistent(f)) return;
      synchronized (CDOTransactionImpl.this) {
        InternalCDOObject cdo = registered((EObject) n.getNotifier());
        if (cdo == null) return;
        log.add(n);
        if (cdo.cdoState() == CDOState.CLEAN) {
          cdo.cdoInternalSetState(CDOState.DIRTY);
          dirtyObjects.put(cdo.cdoID(), cdo);
          // Handlers hear of an object only when it turns from clean to dirty, and they get null
          // as the feature delta. CDO calls modifyingObject on each write and passes that write's
          // feature delta.
          for (CDOTransactionHandlerBase h : handlers) if (h instanceof CDOTransactionHandler1) ((CDOTransactionHandler1) h).modifyingObject(CDOTransactionImpl.this, cdo, null);
        }
        if (f instanceof EReference && ((EReference) f).isContainment()) {
          for (Object o : values(n.getNewValue())) attachTree((EObject) o);
          for (Object o : values(n.getOldValue())) if (!inThisView((EObject) o)) detachTree((EObject) o);
        }
      }
    }
  }

  /** Removing a stale reference (CDOStaleReferenceCleaner) is no change of the object. */
  private static boolean removesStale(Notification n) {
    Object old = n.getOldValue();
    if (n.getNewValue() != null && !(n.getNewValue() instanceof int[])) return false;
    return old instanceof CDOStaleObject || old instanceof Collection && !((Collection<?>) old).isEmpty() && ((Collection<?>) old).stream().allMatch(CDOStaleObject.class::isInstance);
  }

  private static List<?> values(Object v) {
    if (v instanceof Collection) return new ArrayList<>((Collection<?>) v);
    return v instanceof EObject ? Collections.singletonList(v) : Collections.emptyList();
  }

  private boolean inThisView(EObject o) {
    EObject top = o;
    while (top.eContainer() != null) top = top.eContainer();
    if (top == rootResource) return true;
    Resource r = ((InternalEObject) top).eDirectResource();
    return r == rootResource || (r instanceof CDOResourceImpl && registered((EObject) r) != null && inThisView((EObject) r));
  }

  private void attachTree(EObject root) {
    List<EObject> all = new ArrayList<>();
    all.add(root);
    root.eAllContents().forEachRemaining(all::add);
    for (EObject o : all) {
      InternalCDOObject cdo = (InternalCDOObject) CDOUtil.getCDOObject(o);
      if (cdo.cdoID() != null && detachedObjects.get(cdo.cdoID()) == cdo) {
        detachedObjects.remove(cdo.cdoID());
        cdo.cdoInternalSetView(this);
        cdo.cdoInternalSetState(CDOState.DIRTY);
        objects.put(cdo.cdoID(), cdo);
        dirtyObjects.put(cdo.cdoID(), cdo);
        continue;
      }
      if (registered(o) != null) continue;
      CDOID id = CDOIDUtil.createTempObject(nextTempID++);
      cdo.cdoInternalSetID(id);
      cdo.cdoInternalSetView(this);
      cdo.cdoInternalSetRevision(null);
      cdo.cdoInternalSetState(CDOState.NEW);
      objects.put(id, cdo);
      newObjects.put(id, cdo);
      for (CDOTransactionHandlerBase h : handlers) if (h instanceof CDOTransactionHandler1) ((CDOTransactionHandler1) h).attachingObject(this, cdo);
    }
  }

  private void detachTree(EObject root) {
    List<EObject> all = new ArrayList<>();
    all.add(root);
    root.eAllContents().forEachRemaining(all::add);
    for (EObject o : all) {
      InternalCDOObject cdo = registered(o);
      if (cdo == null) continue;
      for (CDOTransactionHandlerBase h : handlers) if (h instanceof CDOTransactionHandler1) ((CDOTransactionHandler1) h).detachingObject(this, cdo);
      CDOID id = cdo.cdoID();
      objects.remove(id);
      dirtyObjects.remove(id);
      if (newObjects.remove(id) != null) cdo.cdoInternalSetID(null);
      else detachedObjects.put(id, cdo);
      cdo.cdoInternalSetState(CDOState.TRANSIENT);
      cdo.cdoInternalSetView(null);
    }
  }

  @Override protected void applying(boolean on) { applying = on; }

  // ---- passive updates and conflicts

  @Override protected boolean remoteChangeConflicts(InternalCDOObject cdo, InternalCDORevision rev, StandInRepository.CommitNotification n) {
    if (cdo.cdoState() != CDOState.DIRTY && cdo.cdoState() != CDOState.CONFLICT) return false;
    remoteRevisions.put(cdo.cdoID(), rev.copy());
    cdo.cdoInternalSetState(CDOState.CONFLICT);
    conflicts.add(cdo);
    return true;
  }

  @Override protected boolean remoteDetachConflicts(InternalCDOObject cdo) {
    if (cdo.cdoState() != CDOState.DIRTY && cdo.cdoState() != CDOState.CONFLICT) return false;
    cdo.cdoInternalSetState(CDOState.INVALID_CONFLICT);
    conflicts.add(cdo);
    return true;
  }

  /**
   * Runs the conflict resolvers. Meanwhile an object in conflict holds its local values as revision (resolvers merge into it);
   * once resolved, the other user's revision becomes its base and it keeps the merged values; unresolved, it keeps its base.
   */
  @Override protected void afterRemoteCommit(StandInRepository.CommitNotification n) {
    if (conflicts.isEmpty()) return;
    List<CDORevisionDelta> remoteDeltas = new ArrayList<>();
    for (CDORevisionKey k : n.info.getChangedObjects()) if (k instanceof CDORevisionDelta) remoteDeltas.add((CDORevisionDelta) k);
    Map<CDOID, InternalCDORevision> bases = new HashMap<>();
    for (CDOObject o : conflicts) if (o.cdoState() == CDOState.CONFLICT && remoteRevisions.containsKey(o.cdoID())) {
      bases.put(o.cdoID(), ((InternalCDOObject) o).cdoRevision());
      ((InternalCDOObject) o).cdoInternalSetRevision(snapshot((InternalCDOObject) o));
    }
    resolving = bases;
    applying = true;
    try {
      for (CDOConflictResolver r : options().getConflictResolvers()) {
        Set<CDOObject> open = new LinkedHashSet<>();
        for (CDOObject o : conflicts) if (o.cdoConflict() && bases.containsKey(o.cdoID())) open.add(o);
        if (open.isEmpty()) break;
        r.resolveConflicts(open, remoteDeltas);
      }
    } finally {
      applying = false;
      resolving = Map.of();
      for (CDOObject o : conflicts) {
        InternalCDOObject cdo = (InternalCDOObject) o;
        if (!bases.containsKey(o.cdoID())) continue;
        if (o.cdoConflict()) { cdo.cdoInternalSetRevision(bases.get(o.cdoID())); continue; }
        cdo.cdoInternalSetRevision(remoteRevisions.remove(o.cdoID()));
        boolean clean = ((CDORevisionImpl) snapshot(cdo)).sameData(cdo.cdoRevision());
        cdo.cdoInternalSetState(clean ? CDOState.CLEAN : CDOState.DIRTY);
        if (clean) dirtyObjects.remove(o.cdoID()); else dirtyObjects.put(o.cdoID(), o);
      }
    }
    conflicts.removeIf(o -> !o.cdoConflict());
  }

  /** CDOMergingConflictResolver: takes the other user's values of the features only they changed; false (conflict kept) if both changed one differently. */
  public synchronized boolean mergeRemoteChanges(CDOObject object) {
    InternalCDOObject cdo = (InternalCDOObject) object;
    InternalCDORevision base = resolving.get(cdo.cdoID()), remote = remoteRevisions.get(cdo.cdoID());
    if (base == null || remote == null || cdo.cdoState() != CDOState.CONFLICT) return false;
    InternalCDORevision local = snapshot(cdo), merged = local.copy();
    for (EStructuralFeature f : base.getClassInfo().getAllPersistentFeatures()) {
      Object b = base.getValue(f), l = local.getValue(f), r = remote.getValue(f);
      if (Objects.equals(b, r) || Objects.equals(l, r)) continue;
      if (!Objects.equals(b, l)) return false;
      merged.setValue(f, r);
    }
    cdo.cdoInternalSetRevision(merged);
    cdo.cdoInternalPostLoad();
    cdo.cdoInternalSetState(CDOState.DIRTY);
    return true;
  }

  @Override protected void cleanStaleReferences(List<Pair<EStructuralFeature.Setting, EObject>> stale) {
    if (!stale.isEmpty() && options().cleaner != null) options().cleaner.cleanStaleReferences(stale);
  }

  /** The revision another user committed for an object in conflict here. */
  public synchronized InternalCDORevision getRemoteRevision(CDOID id) { return remoteRevisions.get(id); }

  /** The changes of a dirty object against its base revision. */
  public synchronized CDORevisionDelta getLocalDelta(CDOObject object) {
    InternalCDOObject cdo = (InternalCDOObject) object;
    InternalCDORevision base = resolving.getOrDefault(cdo.cdoID(), cdo.cdoRevision());
    return base == null ? null : CDORevisionDeltaImpl.compare(base, snapshot(cdo));
  }

  // ---- commit, rollback

  public CDOCommitInfo commit() throws CommitException { return commit(null); }

  public CDOCommitInfo commit(IProgressMonitor monitor) throws CommitException {
    StandInRepository.CommitResult result;
    synchronized (this) {
      if (isClosed()) throw new CommitException("Transaction is closed");
      // This stub refuses commits on any branch but MAIN, whereas CDO also commits to other
      // branches when the repository supports branching.
      if (!branch.isMainBranch()) throw new CommitException("Commits are served on MAIN only, not on " + branch);
      if (!conflicts.isEmpty()) throw new CommitException("Transaction has " + conflicts.size() + " conflict(s)");
      List<InternalCDORevision> newRevs = new ArrayList<>(), dirtyRevs = new ArrayList<>();
      for (CDOObject o : newObjects.values()) newRevs.add(snapshot((InternalCDOObject) o));
      for (CDOObject o : dirtyObjects.values()) {
        InternalCDORevision s = snapshot((InternalCDOObject) o);
        if (!(s instanceof CDORevisionImpl && ((CDORevisionImpl) s).sameData(((InternalCDOObject) o).cdoRevision()))) dirtyRevs.add(s);
        else ((InternalCDOObject) o).cdoInternalSetState(CDOState.CLEAN);
      }
      Map<CDOID, Integer> detached = new LinkedHashMap<>();
      for (CDOObject o : detachedObjects.values()) detached.put(o.cdoID(), ((InternalCDOObject) o).cdoRevision().getVersion());
      if (newRevs.isEmpty() && dirtyRevs.isEmpty() && detached.isEmpty()) {
        dirtyObjects.clear();
        resetLog();
        commitComment = null;
        return null;
      }
      result = repository().commit(session, this, lockOwner(), newRevs, dirtyRevs, detached, commitComment, options().isAutoReleaseLocksEnabled(),
          ((TxOptionsImpl) options()).exemptions);
      for (Map.Entry<CDOID, CDOID> m : result.idMappings.entrySet()) {
        InternalCDOObject cdo = objects.remove(m.getKey());
        if (cdo == null) continue;
        cdo.cdoInternalSetID(m.getValue());
        objects.put(m.getValue(), cdo);
      }
      for (InternalCDORevision r : result.revisions) {
        InternalCDOObject cdo = objects.get(r.getID());
        if (cdo == null) continue;
        cdo.cdoInternalSetRevision(r);
        cdo.cdoInternalSetState(CDOState.CLEAN);
      }
      for (CDOObject o : dirtyObjects.values()) if (o.cdoState() == CDOState.DIRTY) ((InternalCDOObject) o).cdoInternalSetState(CDOState.CLEAN);
      newObjects.clear();
      dirtyObjects.clear();
      detachedObjects.clear();
      remoteRevisions.clear();
      resetLog();
      commitComment = null;
    }
    repository().distribute(result);
    return result.info.withManager(session.getCommitInfoManager());
  }

  private void resetLog() {
    log.clear();
    for (SavepointImpl s : savepoints) s.valid = false;
    savepoints.clear();
    savepoints.add(new SavepointImpl(null));
  }

  public void rollback() {
    synchronized (this) {
      List<EObject> muted = mute();
      try { rollbackValues(); } finally { for (EObject o : muted) o.eSetDeliver(true); }
      for (InternalCDOObject cdo : objects.values()) if (!cdo.cdoInternalInstance().eAdapters().contains(tracker)) cdo.cdoInternalInstance().eAdapters().add(tracker);
    }
  }

  /** CDO rolls back by restoring the clean revisions, which notifies no adapter of the objects: delivery is off meanwhile. */
  private List<EObject> mute() {
    Set<Object> all = new LinkedHashSet<>();
    for (Notification n : log) { all.add(n.getNotifier()); all.addAll(values(n.getOldValue())); all.addAll(values(n.getNewValue())); }
    for (Collection<? extends CDOObject> c : Arrays.asList(objects.values(), newObjects.values(), dirtyObjects.values(), detachedObjects.values(), conflicts)) {
      for (CDOObject o : c) all.add(((InternalCDOObject) o).cdoInternalInstance());
    }
    List<EObject> muted = new ArrayList<>();
    for (Object o : all) if (o instanceof EObject && ((EObject) o).eDeliver()) { ((EObject) o).eSetDeliver(false); muted.add((EObject) o); }
    return muted;
  }

  private void rollbackValues() {
      revertTo(0);
      for (CDOObject o : new ArrayList<>(newObjects.values())) {
        InternalCDOObject cdo = (InternalCDOObject) o;
        objects.remove(cdo.cdoID());
        cdo.cdoInternalSetID(null);
        cdo.cdoInternalSetView(null);
        cdo.cdoInternalSetState(CDOState.TRANSIENT);
      }
      List<CDOObject> restore = new ArrayList<>(detachedObjects.values());
      restore.addAll(dirtyObjects.values());
      restore.addAll(conflicts);
      for (CDOObject o : restore) {
        InternalCDOObject cdo = (InternalCDOObject) o;
        cdo.cdoInternalSetView(this);
        objects.put(cdo.cdoID(), cdo);
        InternalCDORevision remote = remoteRevisions.get(cdo.cdoID());
        if (remote != null) cdo.cdoInternalSetRevision(remote);
        cdo.cdoInternalSetState(CDOState.CLEAN);
      }
      applying = true;
      try { for (CDOObject o : restore) if (o.cdoRevision() != null && objects.get(o.cdoID()) == o) fill((InternalCDOObject) o, ((InternalCDOObject) o).cdoRevision()); }
      finally { applying = false; }
      newObjects.clear();
      dirtyObjects.clear();
      detachedObjects.clear();
      conflicts.clear();
      remoteRevisions.clear();
      resetLog();
  }

  private void revertTo(int index) {
    applying = true;
    try {
      for (int i = log.size() - 1; i >= index; i--) revert(log.remove(i));
    } finally {
      applying = false;
    }
  }

  @SuppressWarnings("unchecked")
  private static void revert(Notification n) {
    EObject o = (EObject) n.getNotifier();
    EStructuralFeature f = (EStructuralFeature) n.getFeature();
    int pos = n.getPosition();
    switch (n.getEventType()) {
      case Notification.SET:
        if (f.isMany()) ((EList<Object>) o.eGet(f)).set(pos, n.getOldValue());
        else o.eSet(f, n.getOldValue());
        break;
      case Notification.UNSET:
        if (n.wasSet()) o.eSet(f, n.getOldValue()); else o.eUnset(f);
        break;
      case Notification.ADD:
        ((EList<Object>) o.eGet(f)).remove(pos);
        break;
      case Notification.ADD_MANY: {
        EList<Object> l = (EList<Object>) o.eGet(f);
        int count = ((Collection<?>) n.getNewValue()).size();
        for (int i = 0; i < count; i++) l.remove(pos < 0 ? l.size() - 1 : pos);
        break;
      }
      case Notification.REMOVE:
        ((EList<Object>) o.eGet(f)).add(pos, n.getOldValue());
        break;
      case Notification.REMOVE_MANY: {
        EList<Object> l = (EList<Object>) o.eGet(f);
        List<?> old = new ArrayList<>((Collection<?>) n.getOldValue());
        if (n.getNewValue() instanceof int[]) { int[] at = (int[]) n.getNewValue(); for (int i = 0; i < at.length; i++) l.add(at[i], old.get(i)); }
        else l.addAll(Math.max(0, Math.min(pos, l.size())), old);
        break;
      }
      case Notification.MOVE:
        ((EList<Object>) o.eGet(f)).move(((Integer) n.getOldValue()).intValue(), pos);
        break;
      default:
    }
  }

  // ---- savepoints

  final class SavepointImpl implements CDOSavepoint {
    final int logIndex;
    final Map<CDOID, CDOObject> newCopy, dirtyCopy, detachedCopy;
    final SavepointImpl previous;
    SavepointImpl next;
    boolean valid = true;

    SavepointImpl(SavepointImpl previous) {
      this.previous = previous;
      if (previous != null) previous.next = this;
      logIndex = log.size();
      newCopy = new LinkedHashMap<>(newObjects);
      dirtyCopy = new LinkedHashMap<>(dirtyObjects);
      detachedCopy = new LinkedHashMap<>(detachedObjects);
    }

    public CDOTransaction getTransaction() { return CDOTransactionImpl.this; }
    public boolean isValid() { return valid; }
    public CDOSavepoint getPreviousSavepoint() { return previous; }
    public CDOSavepoint getNextSavepoint() { return next; }

    public Map<CDOID, CDORevisionDelta> getRevisionDeltas2() {
      Map<CDOID, CDORevisionDelta> m = new LinkedHashMap<>();
      synchronized (CDOTransactionImpl.this) {
        for (CDOObject o : (next == null ? dirtyObjects : next.dirtyCopy).values()) {
          CDORevisionDelta d = getLocalDelta(o);
          if (d != null && !d.isEmpty()) m.put(o.cdoID(), d);
        }
      }
      return m;
    }

    public void rollback() {
      synchronized (CDOTransactionImpl.this) {
        if (!valid) throw new IllegalStateException("Savepoint is no longer valid");
        if (previous == null) { CDOTransactionImpl.this.rollback(); return; }
        revertTo(logIndex);
        for (CDOObject o : new ArrayList<>(newObjects.values())) if (!newCopy.containsKey(o.cdoID())) {
          objects.remove(o.cdoID());
          ((InternalCDOObject) o).cdoInternalSetID(null);
          ((InternalCDOObject) o).cdoInternalSetView(null);
          ((InternalCDOObject) o).cdoInternalSetState(CDOState.TRANSIENT);
        }
        for (CDOObject o : new ArrayList<>(newCopy.values())) { ((InternalCDOObject) o).cdoInternalSetView(CDOTransactionImpl.this); ((InternalCDOObject) o).cdoInternalSetState(CDOState.NEW); objects.put(o.cdoID(), (InternalCDOObject) o); }
        for (CDOObject o : new ArrayList<>(detachedObjects.values())) if (!detachedCopy.containsKey(o.cdoID())) {
          ((InternalCDOObject) o).cdoInternalSetView(CDOTransactionImpl.this);
          ((InternalCDOObject) o).cdoInternalSetState(CDOState.CLEAN);
          objects.put(o.cdoID(), (InternalCDOObject) o);
        }
        for (CDOObject o : detachedCopy.values()) {
          objects.remove(o.cdoID());
          ((InternalCDOObject) o).cdoInternalSetView(null);
          ((InternalCDOObject) o).cdoInternalSetState(CDOState.TRANSIENT);
        }
        for (CDOObject o : dirtyObjects.values()) if (o.cdoState() == CDOState.DIRTY) ((InternalCDOObject) o).cdoInternalSetState(CDOState.CLEAN);
        for (CDOObject o : dirtyCopy.values()) if (o.cdoState() == CDOState.CLEAN) ((InternalCDOObject) o).cdoInternalSetState(CDOState.DIRTY);
        newObjects.clear(); newObjects.putAll(newCopy);
        dirtyObjects.clear(); dirtyObjects.putAll(dirtyCopy);
        detachedObjects.clear(); detachedObjects.putAll(detachedCopy);
        int at = savepoints.indexOf(this);
        while (savepoints.size() > at + 1) savepoints.remove(savepoints.size() - 1).valid = false;
        next = null;
      }
    }
  }

  public synchronized CDOSavepoint setSavepoint() {
    SavepointImpl s = new SavepointImpl(savepoints.get(savepoints.size() - 1));
    savepoints.add(s);
    return s;
  }

  public synchronized CDOSavepoint getLastSavepoint() { return savepoints.get(savepoints.size() - 1); }

  public synchronized void collapseSavepoints(CDOCommitContext commitContext) {
    while (savepoints.size() > 1) savepoints.remove(savepoints.size() - 1).valid = false;
    savepoints.get(0).next = null;
  }

  // ---- resources

  @Override public boolean isReadOnly() { return false; }

  @Override public synchronized boolean isDirty() { return !newObjects.isEmpty() || !dirtyObjects.isEmpty() || !detachedObjects.isEmpty(); }

  public CDOResource createResource(String path) {
    synchronized (this) {
      if (findNode(path) != null) throw new CDOException("Duplicate resource node: " + path);
      CDOResourceImpl r = CDOResourceImpl.newResource(null);
      placeNode(r, path);
      registerInResourceSet(r);
      return r;
    }
  }

  public CDOResource getOrCreateResource(String path) {
    synchronized (this) {
      CDOResourceNode node = findNode(path);
      if (node instanceof CDOResource) { registerInResourceSet((CDOResource) node); return (CDOResource) node; }
      return createResource(path);
    }
  }

  public synchronized CDOResourceFolder createResourceFolder(String path) {
    if (findNode(path) != null) throw new CDOException("Duplicate resource node: " + path);
    return getOrCreateResourceFolder(path);
  }

  public synchronized CDOResourceFolder getOrCreateResourceFolder(String path) {
    CDOResourceFolder folder = null;
    for (String segment : segments(path)) {
      CDOResourceNode n = folder == null ? child(rootResource.getContents(), segment) : folder.getNode(segment);
      if (n == null) {
        if (folder == null) {
          CDOResourceFolder f = (CDOResourceFolder) org.eclipse.emf.ecore.util.EcoreUtil.create(org.eclipse.emf.cdo.eresource.EresourcePackage.eINSTANCE.getCDOResourceFolder());
          f.setName(segment);
          rootResource.getContents().add(f);
          n = f;
        } else n = folder.addResourceFolder(segment);
      }
      if (!(n instanceof CDOResourceFolder)) throw new CDOException("Not a folder: " + n.getPath());
      folder = (CDOResourceFolder) n;
    }
    return folder;
  }

  private static CDOResourceNode child(List<EObject> nodes, String name) {
    for (EObject o : nodes) if (o instanceof CDOResourceNode && name.equals(((CDOResourceNode) o).getName())) return (CDOResourceNode) o;
    return null;
  }

  private void placeNode(CDOResourceNode node, String path) {
    List<String> segs = segments(path);
    if (segs.isEmpty()) throw new CDOException("Invalid path: " + path);
    String name = segs.get(segs.size() - 1);
    String parent = String.join("/", segs.subList(0, segs.size() - 1));
    node.setName(name);
    if (parent.isEmpty()) rootResource.getContents().add(node);
    else getOrCreateResourceFolder(parent).getNodes().add(node);
  }

  @Override public synchronized void moveNode(CDOResourceNode node, String path) { placeNode(node, path); }

  private final Map<CDOResourceImpl, CDOSavepoint> attachSavepoints = new WeakHashMap<>();

  @Override protected void attachResource(CDOResourceImpl resource, String path) {
    synchronized (this) {
      if (findNode(path) != null) return;
      if (isLoadPending(resource)) attachSavepoints.put(resource, setSavepoint());
      placeNode(resource, path);
    }
  }

  @Override public synchronized void cancelLoad(CDOResourceImpl resource) {
    super.cancelLoad(resource);
    CDOSavepoint s = attachSavepoints.remove(resource);
    if (s != null && s.isValid()) s.rollback();
  }

  // ---- state

  public synchronized Map<CDOID, CDOObject> getNewObjects() { return new LinkedHashMap<>(newObjects); }
  public synchronized Map<CDOID, CDOObject> getDirtyObjects() { return new LinkedHashMap<>(dirtyObjects); }
  public synchronized Map<CDOID, CDOObject> getDetachedObjects() { return new LinkedHashMap<>(detachedObjects); }
  public synchronized Set<CDOObject> getConflicts() { return new LinkedHashSet<>(conflicts); }
  public synchronized boolean hasConflict() { return !conflicts.isEmpty(); }

  public synchronized CDOChangeSetData getChangeSetData() {
    List<CDOIDAndVersion> n = new ArrayList<>(), d = new ArrayList<>();
    List<CDORevisionKey> c = new ArrayList<>();
    for (CDOObject o : newObjects.values()) n.add(snapshot((InternalCDOObject) o));
    for (CDOObject o : dirtyObjects.values()) { CDORevisionDelta delta = getLocalDelta(o); if (delta != null && !delta.isEmpty()) c.add(delta); }
    for (CDOObject o : detachedObjects.values()) d.add(((InternalCDOObject) o).cdoRevision());
    return new CDOChangeSetData() {
      public List<CDOIDAndVersion> getNewObjects() { return n; }
      public List<CDORevisionKey> getChangedObjects() { return c; }
      public List<CDOIDAndVersion> getDetachedObjects() { return d; }
      public boolean isEmpty() { return n.isEmpty() && c.isEmpty() && d.isEmpty(); }
    };
  }

  public String getCommitComment() { return commitComment; }
  public void setCommitComment(String comment) { commitComment = comment; }
  public void addTransactionHandler(CDOTransactionHandlerBase handler) { handlers.add(handler); }
  public void removeTransactionHandler(CDOTransactionHandlerBase handler) { handlers.remove(handler); }

  @Override public void close() {
    if (isClosed()) return;
    rootResource.eAdapters().remove(tracker);
    super.close();
  }

  @Override public TxOptionsImpl options() { return (TxOptionsImpl) super.options(); }

  public class TxOptionsImpl extends OptionsImpl implements CDOTransaction.Options {
    boolean autoReleaseLocks = true;
    final Set<CDOID> exemptions = new HashSet<>();
    final List<CDOConflictResolver> resolvers = new java.util.concurrent.CopyOnWriteArrayList<>();
    CDOStaleReferenceCleaner cleaner;
    @Override public CDOTransaction getContainer() { return CDOTransactionImpl.this; }
    public boolean isAutoReleaseLocksEnabled() { return autoReleaseLocks; }
    public void setAutoReleaseLocksEnabled(boolean on) { autoReleaseLocks = on; }
    public void addAutoReleaseLocksExemptions(boolean recursive, EObject... objects) { exemptions.addAll(ids(cdoObjects(objects), recursive)); }
    public void removeAutoReleaseLocksExemptions(boolean recursive, EObject... objects) { exemptions.removeAll(ids(cdoObjects(objects), recursive)); }
    public void clearAutoReleaseLocksExemptions() { exemptions.clear(); }
    public boolean isAutoReleaseLocksExemption(CDOID id) { return exemptions.contains(id); }
    public void addConflictResolver(CDOConflictResolver resolver) { if (!resolvers.contains(resolver)) { resolvers.add(resolver); resolver.setTransaction(CDOTransactionImpl.this); } }
    public CDOConflictResolver[] getConflictResolvers() { return resolvers.toArray(new CDOConflictResolver[0]); }
    public CDOStaleReferenceCleaner getStaleReferenceCleaner() { return cleaner; }
    public void setStaleReferenceCleaner(CDOStaleReferenceCleaner cleaner) { this.cleaner = cleaner; }
  }

  private static List<CDOObject> cdoObjects(EObject... objects) {
    List<CDOObject> l = new ArrayList<>();
    if (objects != null) for (EObject o : objects) if (o != null) l.add(CDOUtil.getCDOObject(o));
    return l;
  }
}
