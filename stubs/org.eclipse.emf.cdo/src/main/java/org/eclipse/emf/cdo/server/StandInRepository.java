/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIDUtil;
import org.eclipse.emf.cdo.common.lock.CDOLockOwner;
import org.eclipse.emf.cdo.common.lock.CDOLockState;
import org.eclipse.emf.cdo.common.lock.IDurableLockingManager.LockAreaNotFoundException;
import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDOList;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.internal.common.branch.CDOBranchImpl;
import org.eclipse.emf.cdo.internal.common.commit.CDOCommitInfoImpl;
import org.eclipse.emf.cdo.internal.common.revision.CDORevisionImpl;
import org.eclipse.emf.cdo.internal.common.revision.delta.CDORevisionDeltaImpl;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.cdo.util.LockTimeoutException;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.signal.RemoteException;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.eclipse.net4j.util.security.IPasswordCredentials;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;
import org.eclipse.net4j.util.security.NotAuthenticatedException;

/**
 * The in-JVM CDO server: one in-memory repository per name. Tests create repositories with {@link #create(String)};
 * sessions opened through CDONet4jSessionConfiguration reach them by repository name (no socket is opened).
 */
public final class StandInRepository {
  /** Server side of a plug-in signal: reads the request, writes the confirmation. */
  public interface SignalHandler {
    void indicate(ExtendedDataInputStream in, ExtendedDataOutputStream out) throws Exception;
  }

  /** What the repository calls on the sessions connected to it. */
  public interface Client {
    int getSessionID();
    String getUserID();
    void commitNotification(CommitNotification notification);
    void lockNotification(LockNotification notification);
    void repositoryRemoved();
  }

  public static final class CommitNotification {
    public final CDOCommitInfoImpl info;
    public final Client sender;
    public final Object senderView;
    public final List<InternalCDORevision> newRevisions, changedRevisions;
    public final List<CDOID> detached;
    CommitNotification(CDOCommitInfoImpl info, Client sender, Object senderView, List<InternalCDORevision> n, List<InternalCDORevision> c, List<CDOID> d) {
      this.info = info; this.sender = sender; this.senderView = senderView; newRevisions = n; changedRevisions = c; detached = d;
    }
  }

  public static final class LockNotification {
    public final LockOwner owner;
    public final LockType type;
    public final boolean lock;
    public final Collection<CDOID> ids;
    LockNotification(LockOwner owner, LockType type, boolean lock, Collection<CDOID> ids) { this.owner = owner; this.type = type; this.lock = lock; this.ids = ids; }
  }

  public static final class CommitResult {
    public final CDOCommitInfoImpl info;
    public final Map<CDOID, CDOID> idMappings;
    public final List<InternalCDORevision> revisions;
    final CommitNotification notification;
    final List<LockNotification> unlocks;
    CommitResult(CDOCommitInfoImpl info, Map<CDOID, CDOID> m, List<InternalCDORevision> r, CommitNotification n, List<LockNotification> u) { this.info = info; idMappings = m; revisions = r; notification = n; unlocks = u; }
  }

  public static final class LockOwner implements CDOLockOwner {
    private final int sessionID, viewID;
    private final String durableLockingID, userID;
    public LockOwner(int sessionID, int viewID, String durableLockingID, String userID) { this.sessionID = sessionID; this.viewID = viewID; this.durableLockingID = durableLockingID; this.userID = userID; }
    public int getSessionID() { return sessionID; }
    public int getViewID() { return viewID; }
    public String getDurableLockingID() { return durableLockingID; }
    public String getUserID() { return userID; }
    @Override public boolean equals(Object o) {
      if (!(o instanceof LockOwner)) return false;
      LockOwner x = (LockOwner) o;
      if (durableLockingID != null || x.durableLockingID != null) return Objects.equals(durableLockingID, x.durableLockingID);
      return sessionID == x.sessionID && viewID == x.viewID;
    }
    @Override public int hashCode() { return durableLockingID != null ? durableLockingID.hashCode() : sessionID * 31 + viewID; }
    @Override public String toString() { return "LockOwner[" + userID + ", session " + sessionID + ", view " + viewID + (durableLockingID == null ? "" : ", " + durableLockingID) + "]"; }
  }

  private static final class LockEntry implements CDOLockState {
    final CDOID id;
    final Set<LockOwner> readers = new LinkedHashSet<>();
    LockOwner writer, option;
    LockEntry(CDOID id) { this.id = id; }
    public CDOID getLockedObject() { return id; }
    public Set<CDOLockOwner> getReadLockOwners() { return new LinkedHashSet<>(readers); }
    public CDOLockOwner getWriteLockOwner() { return writer; }
    public CDOLockOwner getWriteOptionOwner() { return option; }
    boolean isEmpty() { return readers.isEmpty() && writer == null && option == null; }
    boolean conflicts(LockOwner o, LockType t) {
      switch (t) {
        case READ: return writer != null && !writer.equals(o);
        case WRITE: return (writer != null && !writer.equals(o)) || (option != null && !option.equals(o)) || readers.stream().anyMatch(r -> !r.equals(o));
        default: return (writer != null && !writer.equals(o)) || (option != null && !option.equals(o));
      }
    }
  }

  private static final Map<String, StandInRepository> REPOSITORIES = new ConcurrentHashMap<>();
  private static final Map<String, SignalHandler> HANDLERS = new ConcurrentHashMap<>();
  private static final String ANY_PROTOCOL = "*";

  static {
    setSignalHandler("COLLAB", (short) 201, (in, out) -> {
      StandInRepository r = REPOSITORIES.get(String.valueOf(in.readString()));
      out.writeBoolean(r != null && r.isPasswordToStore());
    });
    setSignalHandler(ANY_PROTOCOL, (short) 202, (in, out) -> {
      in.readString();
      out.writeBoolean(false);
    });
  }

  public static StandInRepository create(String name) {
    StandInRepository r = new StandInRepository(name);
    if (REPOSITORIES.putIfAbsent(name, r) != null) throw new IllegalStateException("Repository exists: " + name);
    return r;
  }

  public static StandInRepository get(String name) { return name == null ? null : REPOSITORIES.get(name); }

  /** Removes the repository; its sessions lose their server (their protocol is deactivated). */
  public static StandInRepository remove(String name) {
    StandInRepository r = REPOSITORIES.remove(name);
    if (r != null) for (Client c : r.clients) c.repositoryRemoved();
    return r;
  }

  /** Registers the server side of a signal; protocol "*" answers that signal on every protocol. */
  public static void setSignalHandler(String protocol, short signalID, SignalHandler handler) {
    if (handler == null) HANDLERS.remove(protocol + "/" + signalID);
    else HANDLERS.put(protocol + "/" + signalID, handler);
  }

  public static byte[] indicate(String protocol, short signalID, byte[] request) throws Exception { return indicate(protocol, signalID, request, null); }

  /** The server side of a signal on a connection whose bytes go through the stream wrapper (null: plain bytes). */
  public static byte[] indicate(String protocol, short signalID, byte[] request, IStreamWrapper wrapper) throws Exception {
    // Handlers come from this static map and run in the caller's thread on byte arrays, with no
    // Net4j channel in between.
    SignalHandler h = HANDLERS.getOrDefault(protocol + "/" + signalID, HANDLERS.get(ANY_PROTOCOL + "/" + signalID));
    if (h == null) throw new ChannelException("No server side for signal " + signalID + " of protocol " + protocol);
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    InputStream wire = new ByteArrayInputStream(request);
    try (ExtendedDataInputStream in = new ExtendedDataInputStream(wrapper == null ? wire : wrapper.wrapInputStream(wire));
        ExtendedDataOutputStream out = new ExtendedDataOutputStream(wrapper == null ? answer : wrapper.wrapOutputStream(answer))) {
      h.indicate(in, out);
    } catch (Exception e) {
      throw new RemoteException(e.getClass().getName() + ": " + e.getMessage(), e);
    }
    return answer.toByteArray();
  }

  private final String name;
  private final long creationTime;
  private final Map<String, String> users = new ConcurrentHashMap<>();
  private volatile boolean passwordToStore = true;
  private final List<Client> clients = new CopyOnWriteArrayList<>();
  private final Map<CDOID, List<InternalCDORevision>> revisions = new HashMap<>();
  private final Map<CDOID, Long> detachTimes = new HashMap<>();
  private final List<CDOCommitInfoImpl> commitInfos = new ArrayList<>();
  private final Map<CDOID, LockEntry> locks = new HashMap<>();
  private final Map<String, String> lockAreas = new HashMap<>();
  private final CDOBranchImpl mainBranch = new CDOBranchImpl(CDOBranch.MAIN_BRANCH_ID, CDOBranch.MAIN_BRANCH_NAME, null);
  private final List<CDOBranchImpl> branches = new CopyOnWriteArrayList<>(List.of(mainBranch));
  private final CDOID rootResourceID;
  private long lastCommitTime;
  private long nextID = 1;
  private int nextSessionID = 1;
  private int nextLockArea = 1;

  /**
   * No store lies behind the repository: the root resource revision and all later data live only
   * in these in-memory maps.
   */
  private StandInRepository(String name) {
    this.name = name;
    creationTime = System.currentTimeMillis();
    lastCommitTime = creationTime;
    CDORevisionImpl root = new CDORevisionImpl(EresourcePackage.eINSTANCE.getCDOResource());
    rootResourceID = CDOIDUtil.createLong(nextID++);
    root.setID(rootResourceID);
    root.setVersion(1);
    root.setBranch(mainBranch);
    root.setTimeStamp(creationTime);
    revisions.put(rootResourceID, new ArrayList<>(List.of(root)));
  }

  public String getName() { return name; }
  public long getCreationTime() { return creationTime; }
  public CDOBranch getMainBranch() { return mainBranch; }
  public CDOID getRootResourceID() { return rootResourceID; }

  /** Creates a branch under MAIN; its views read MAIN's revisions and cannot commit. */
  public synchronized CDOBranch createBranch(String name) {
    CDOBranchImpl b = new CDOBranchImpl(branches.size(), name, mainBranch);
    branches.add(b);
    return b;
  }

  public CDOBranch getBranch(String pathName) { for (CDOBranchImpl b : branches) if (b.getPathName().equals(pathName)) return b; return null; }
  public CDOBranch getBranch(int branchID) { for (CDOBranchImpl b : branches) if (b.getID() == branchID) return b; return null; }

  /** With at least one user, sessions must give a known user id and its password. */
  public StandInRepository addUser(String userID, String password) { users.put(userID, password); return this; }
  public void setPasswordToStore(boolean passwordToStore) { this.passwordToStore = passwordToStore; }
  public boolean isPasswordToStore() { return passwordToStore; }

  /** User ids of the open sessions, in opening order. */
  public List<String> getConnectedUserIDs() { List<String> l = new ArrayList<>(); for (Client c : clients) l.add(c.getUserID()); return l; }
  public synchronized List<CDOCommitInfoImpl> getCommitInfos() { return new ArrayList<>(commitInfos); }

  // ---- sessions

  /** Checks the credentials and registers the session; returns {session id, user id}. */
  public Object[] connect(Client client, IPasswordCredentialsProvider provider) {
    // While no user has been added, any credentials or none are accepted; CDO applies the
    // authenticator configured on the repository instead.
    IPasswordCredentials credentials = provider == null ? null : provider.getCredentials();
    String userID = credentials == null ? null : credentials.getUserID();
    if (!users.isEmpty()) {
      if (credentials == null || userID == null) throw new NotAuthenticatedException("No credentials given for repository " + name);
      String expected = users.get(userID);
      char[] given = credentials.getPassword();
      if (expected == null || given == null || !expected.equals(new String(given))) throw new NotAuthenticatedException("Access denied for user " + userID);
    }
    synchronized (this) {
      clients.add(client);
      return new Object[] { nextSessionID++, userID };
    }
  }

  public void disconnect(Client client) {
    clients.remove(client);
    List<LockNotification> released = new ArrayList<>();
    synchronized (this) {
      for (LockEntry e : new ArrayList<>(locks.values())) {
        releaseIf(e, o -> o.durableLockingID == null && o.sessionID == client.getSessionID(), released);
      }
      notifyAll();
    }
    distributeLocks(released, null);
  }

  public List<Client> getClients() { return new ArrayList<>(clients); }

  // ---- revisions

  public synchronized InternalCDORevision getRevision(CDOID id, long timeStamp) {
    List<InternalCDORevision> h = revisions.get(id);
    if (h == null) return null;
    if (timeStamp <= 0) {
      if (detachTimes.containsKey(id)) return null;
      return h.get(h.size() - 1).copy();
    }
    Long detached = detachTimes.get(id);
    if (detached != null && timeStamp >= detached) return null;
    for (int i = h.size() - 1; i >= 0; i--) if (h.get(i).getTimeStamp() <= timeStamp) return h.get(i).copy();
    return null;
  }

  public synchronized int getHeadVersion(CDOID id) {
    List<InternalCDORevision> h = revisions.get(id);
    return h == null || detachTimes.containsKey(id) ? -1 : h.get(h.size() - 1).getVersion();
  }

  // ---- commits

  public CommitResult commit(Client client, Object view, LockOwner owner, List<InternalCDORevision> newRevisions, List<InternalCDORevision> dirtyRevisions,
      Map<CDOID, Integer> detached, String comment, boolean releaseLocks, Set<CDOID> lockExemptions) throws CommitException {
    CommitResult result;
    synchronized (this) {
      for (InternalCDORevision r : dirtyRevisions) check(r.getID(), r.getVersion(), owner);
      for (Map.Entry<CDOID, Integer> e : detached.entrySet()) check(e.getKey(), e.getValue(), owner);
      long time = Math.max(System.currentTimeMillis(), lastCommitTime + 1);
      long previous = lastCommitTime;
      Map<CDOID, CDOID> mappings = new HashMap<>();
      for (InternalCDORevision r : newRevisions) mappings.put(r.getID(), CDOIDUtil.createLong(nextID++));
      List<InternalCDORevision> stored = new ArrayList<>();
      List<CDOIDAndVersion> newKeys = new ArrayList<>();
      List<CDORevisionKey> changedKeys = new ArrayList<>();
      List<InternalCDORevision> newCopies = new ArrayList<>(), changedCopies = new ArrayList<>();
      for (InternalCDORevision r0 : newRevisions) {
        InternalCDORevision r = remap(r0.copy(), mappings);
        // Every commit is stored on the main branch whatever the committing view's branch, whereas
        // CDO commits to the transaction's branch.
        r.setVersion(1); r.setTimeStamp(time); r.setBranch(mainBranch);
        revisions.put(r.getID(), new ArrayList<>(List.of(r)));
        stored.add(r.copy()); newKeys.add(r.copy()); newCopies.add(r.copy());
      }
      for (InternalCDORevision r0 : dirtyRevisions) {
        InternalCDORevision r = remap(r0.copy(), mappings);
        List<InternalCDORevision> h = revisions.get(r.getID());
        InternalCDORevision old = h.get(h.size() - 1);
        old.setRevised(time - 1);
        r.setVersion(old.getVersion() + 1); r.setTimeStamp(time); r.setBranch(mainBranch);
        h.add(r);
        stored.add(r.copy()); changedCopies.add(r.copy());
        changedKeys.add(CDORevisionDeltaImpl.compare(old, r));
      }
      List<CDOIDAndVersion> detachedKeys = new ArrayList<>();
      for (CDOID id : detached.keySet()) {
        List<InternalCDORevision> h = revisions.get(id);
        InternalCDORevision old = h.get(h.size() - 1);
        old.setRevised(time - 1);
        detachTimes.put(id, time);
        detachedKeys.add(old.copy());
      }
      lastCommitTime = time;
      CDOCommitInfoImpl info = new CDOCommitInfoImpl(mainBranch, time, previous, owner.getUserID(), comment, newKeys, changedKeys, detachedKeys, null);
      commitInfos.add(info);
      List<LockNotification> unlocks = new ArrayList<>();
      for (CDOID id : detached.keySet()) { LockEntry e = locks.get(id); if (e != null) releaseIf(e, o -> true, unlocks); }
      // exemptions invert the rule: kept locked with auto-release on, released with auto-release off
      for (LockEntry e : new ArrayList<>(locks.values())) if (releaseLocks != lockExemptions.contains(e.id)) releaseIf(e, owner::equals, unlocks);
      notifyAll();
      result = new CommitResult(info, mappings, stored, new CommitNotification(info, client, view, newCopies, changedCopies, new ArrayList<>(detached.keySet())), unlocks);
    }
    return result;
  }

  /** Passes a commit to every connected session (the committer's own views included but the committing one). */
  public void distribute(CommitResult result) {
    for (Client c : clients) c.commitNotification(result.notification);
    distributeLocks(result.unlocks, null);
  }

  private void check(CDOID id, int baseVersion, LockOwner owner) throws CommitException {
    int head = getHeadVersion(id);
    if (head < 0) throw new CommitException("Attempt to modify a detached object: " + id);
    if (head != baseVersion) throw new CommitException("Conflict: object " + id + " was changed by another commit (version " + head + ", local version " + baseVersion + ")");
    LockEntry e = locks.get(id);
    if (e != null && ((e.writer != null && !e.writer.equals(owner)) || (e.option != null && !e.option.equals(owner))))
      throw new CommitException("Object " + id + " is locked by " + (e.writer != null ? e.writer : e.option));
  }

  private static InternalCDORevision remap(InternalCDORevision r, Map<CDOID, CDOID> m) {
    r.setID(map(r.getID(), m));
    r.setContainerID((CDOID) map(r.getContainerID(), m));
    r.setResourceID((CDOID) map(r.getResourceID(), m));
    for (EStructuralFeature f : r.getClassInfo().getAllPersistentFeatures()) {
      if (f.isMany()) { CDOList l = r.getList(f); for (int i = 0; i < l.size(); i++) { Object v = l.get(i); Object n = map(v, m); if (n != v) l.set(i, n); } }
      else r.setValue(f, map(r.getValue(f), m));
    }
    return r;
  }

  @SuppressWarnings("unchecked")
  private static <T> T map(T v, Map<CDOID, CDOID> m) { return v instanceof CDOID && m.containsKey(v) ? (T) m.get(v) : v; }

  // ---- locks

  public void lock(LockOwner owner, Collection<CDOID> ids, LockType type, long timeout) throws InterruptedException {
    List<CDOID> granted = new ArrayList<>();
    synchronized (this) {
      long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
      for (;;) {
        boolean conflict = false;
        for (CDOID id : ids) { LockEntry e = locks.get(id); if (e != null && e.conflicts(owner, type)) { conflict = true; break; } }
        if (!conflict) break;
        long left = end - System.currentTimeMillis();
        if (left <= 0) throw new LockTimeoutException("Could not lock " + ids.size() + " object(s) within " + timeout + " ms: locked by another view");
        wait(left);
      }
      for (CDOID id : ids) {
        LockEntry e = locks.computeIfAbsent(id, LockEntry::new);
        boolean changed;
        switch (type) {
          case READ: changed = e.readers.add(owner); break;
          case WRITE: changed = !owner.equals(e.writer); e.writer = owner; break;
          default: changed = !owner.equals(e.option); e.option = owner;
        }
        if (changed) granted.add(id);
      }
    }
    if (!granted.isEmpty()) distributeLocks(List.of(new LockNotification(owner, type, true, granted)), null);
  }

  /** Releases the locks of owner on ids (all ids if null), of type (all types if null). */
  public void unlock(LockOwner owner, Collection<CDOID> ids, LockType type) {
    List<LockNotification> released = new ArrayList<>();
    synchronized (this) {
      Collection<LockEntry> entries = new ArrayList<>();
      if (ids == null) entries.addAll(locks.values());
      else for (CDOID id : ids) { LockEntry e = locks.get(id); if (e != null) entries.add(e); }
      for (LockEntry e : entries) {
        if (type == null) { releaseIf(e, owner::equals, released); continue; }
        boolean changed = false;
        switch (type) {
          case READ: changed = e.readers.remove(owner); break;
          case WRITE: if (owner.equals(e.writer)) { e.writer = null; changed = true; } break;
          default: if (owner.equals(e.option)) { e.option = null; changed = true; }
        }
        if (changed) released.add(new LockNotification(owner, type, false, List.of(e.id)));
        if (e.isEmpty()) locks.remove(e.id);
      }
      notifyAll();
    }
    distributeLocks(released, null);
  }

  private void releaseIf(LockEntry e, java.util.function.Predicate<LockOwner> p, List<LockNotification> out) {
    if (e.writer != null && p.test(e.writer)) { out.add(new LockNotification(e.writer, LockType.WRITE, false, List.of(e.id))); e.writer = null; }
    if (e.option != null && p.test(e.option)) { out.add(new LockNotification(e.option, LockType.OPTION, false, List.of(e.id))); e.option = null; }
    for (LockOwner r : new ArrayList<>(e.readers)) if (p.test(r)) { e.readers.remove(r); out.add(new LockNotification(r, LockType.READ, false, List.of(e.id))); }
    if (e.isEmpty()) locks.remove(e.id);
  }

  private void distributeLocks(List<LockNotification> notifications, Client except) {
    for (LockNotification n : notifications) for (Client c : clients) if (c != except) c.lockNotification(n);
  }

  public synchronized CDOLockState getLockState(CDOID id) { return locks.get(id); }

  /** Replaces owner "from" by owner "to" in every lock (durable locking on and off). */
  public synchronized void transferLocks(LockOwner from, LockOwner to) {
    for (LockEntry e : locks.values()) {
      if (from.equals(e.writer)) e.writer = to;
      if (from.equals(e.option)) e.option = to;
      if (e.readers.remove(from)) e.readers.add(to);
    }
  }

  public synchronized String createLockArea(String userID) {
    String id = name + "-lockarea-" + (nextLockArea++) + "-" + Long.toHexString(System.nanoTime());
    lockAreas.put(id, String.valueOf(userID));
    return id;
  }

  public synchronized void checkLockArea(String durableLockingID) {
    if (durableLockingID == null || !lockAreas.containsKey(durableLockingID)) throw new LockAreaNotFoundException(durableLockingID);
  }

  public synchronized void deleteLockArea(String durableLockingID) { lockAreas.remove(durableLockingID); }

  @Override public String toString() { return "StandInRepository[" + name + "]"; }
}
