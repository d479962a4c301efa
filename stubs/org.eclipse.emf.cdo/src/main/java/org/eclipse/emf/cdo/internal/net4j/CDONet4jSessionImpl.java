/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.net4j;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.cdo.common.CDOCommonRepository;
import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.branch.CDOBranchManager;
import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.commit.*;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.util.CDOException;
import org.eclipse.emf.cdo.internal.common.commit.CDOCommitInfoImpl;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.emf.cdo.session.CDORepositoryInfo;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.session.CDOSessionInvalidationEvent;
import org.eclipse.emf.cdo.session.remote.CDORemoteSession;
import org.eclipse.emf.cdo.session.remote.CDORemoteSessionManager;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionCache;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionManager;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.internal.cdo.session.DelegatingSessionProtocol;
import org.eclipse.emf.internal.cdo.transaction.CDOTransactionImpl;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl;
import org.eclipse.emf.spi.cdo.CDOSessionProtocol;
import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.internal.connector.InJVMConnector;
import org.eclipse.net4j.signal.ISignalProtocol;
import org.eclipse.net4j.signal.RemoteException;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.util.event.Notifier;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.eclipse.net4j.util.lifecycle.Lifecycle;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;

/** A client session on an in-JVM StandInRepository, reached by repository name. */
public class CDONet4jSessionImpl extends Lifecycle implements CDONet4jSession, InternalCDOSession, StandInRepository.Client {
  private IConnector connector;
  private String repositoryName;
  private ExceptionHandler exceptionHandler;
  private IStreamWrapper streamWrapper;
  private IPasswordCredentialsProvider credentialsProvider;
  private StandInRepository repository;
  private int sessionID;
  private String userID;
  private DelegatingSessionProtocol protocol;
  private final List<CDOViewImpl> views = new CopyOnWriteArrayList<>();
  private int nextViewID = 1;
  private final OptionsImpl options = new OptionsImpl();
  private final RevisionManager revisionManager = new RevisionManager();
  private final CommitInfoManager commitInfoManager = new CommitInfoManager();
  private final RemoteSessionManager remoteSessionManager = new RemoteSessionManager();
  private final RepositoryInfo repositoryInfo = new RepositoryInfo();
  private final BranchManager branchManager = new BranchManager();

  public CDONet4jSessionImpl() { }

  public IConnector getConnector() { return connector; }
  public void setConnector(IConnector connector) { this.connector = connector; }
  public String getRepositoryName() { return repositoryName; }
  public void setRepositoryName(String name) { repositoryName = name; }
  public ExceptionHandler getExceptionHandler() { return exceptionHandler; }
  public void setExceptionHandler(ExceptionHandler handler) { exceptionHandler = handler; }
  public IStreamWrapper getStreamWrapper() { return streamWrapper; }
  public void setStreamWrapper(IStreamWrapper streamWrapper) { this.streamWrapper = streamWrapper; }
  public IPasswordCredentialsProvider getCredentialsProvider() { return credentialsProvider; }
  public void setCredentialsProvider(IPasswordCredentialsProvider provider) { credentialsProvider = provider; }
  public StandInRepository repository() { return repository; }

  /**
   * Activation opens no Net4j protocol over the connector: it looks up the in-JVM
   * StandInRepository by name and registers with it directly, whereas CDO opens a session protocol
   * on the connector and logs in through it.
   */
  @Override protected void doActivate() throws Exception {
    if (connector == null || connector.isClosed()) throw new ChannelException("No open connector for repository " + repositoryName);
    StandInRepository r = StandInRepository.get(repositoryName);
    if (r == null) throw new RemoteException("org.eclipse.emf.cdo.server.RepositoryNotFoundException: Repository not found: " + repositoryName, new CDOException("Repository not found: " + repositoryName));
    Object[] ids = r.connect(this, credentialsProvider);
    repository = r;
    sessionID = (Integer) ids[0];
    userID = (String) ids[1];
    String name = repositoryName;
    protocol = new DelegatingSessionProtocol(() -> name, exceptionHandler);
    if (streamWrapper != null && connector instanceof InJVMConnector) ((InJVMConnector) connector).setStreamWrapper(streamWrapper);
  }

  @Override protected void doDeactivate() throws Exception {
    for (CDOViewImpl v : views) v.close();
    if (repository != null) repository.disconnect(this);
    if (protocol != null) protocol.setDelegate(null);
  }

  public void repositoryRemoved() { if (protocol != null) protocol.setDelegate(null); }

  public boolean isClosed() { return !isActive(); }
  public void close() { deactivate(); }
  public int getSessionID() { return sessionID; }
  public String getUserID() { return userID; }
  public CDOSessionProtocol getSessionProtocol() { return protocol; }
  public CDORepositoryInfo getRepositoryInfo() { return repositoryInfo; }
  public OptionsImpl options() { return options; }
  public RevisionManager getRevisionManager() { return revisionManager; }
  public CommitInfoManager getCommitInfoManager() { return commitInfoManager; }
  public CDORemoteSessionManager getRemoteSessionManager() { return remoteSessionManager; }
  public CDOBranchManager getBranchManager() { return branchManager; }
  /**
   * Always returns 0 and contacts the repository not at all, whereas CDO's refresh loads the
   * changes that other sessions have committed.
   */
  public int refresh() { return 0; }

  private void checkOpen() { if (isClosed()) throw new CDOException("Session is closed"); }

  private synchronized int nextViewID() { return nextViewID++; }

  private <V extends CDOViewImpl> V register(V view) { views.add(view); return view; }

  public CDOTransaction openTransaction() { return openTransaction((CDOBranch) null, null); }
  public CDOTransaction openTransaction(ResourceSet resourceSet) { return openTransaction((CDOBranch) null, resourceSet); }
  public CDOTransaction openTransaction(CDOBranch branch) { return openTransaction(branch, null); }

  public CDOTransaction openTransaction(CDOBranch branch, ResourceSet resourceSet) {
    checkOpen();
    CDOBranch served = branch == null ? repository.getMainBranch() : repository.getBranch(branch.getPathName());
    if (served == null) throw new CDOException("Branch not found: " + branch);
    return register(new CDOTransactionImpl(this, nextViewID(), served, resourceSet));
  }

  public CDOTransaction openTransaction(String durableLockingID) { return openTransaction(durableLockingID, null); }

  public CDOTransaction openTransaction(String durableLockingID, ResourceSet resourceSet) {
    checkOpen();
    repository.checkLockArea(durableLockingID);
    CDOTransactionImpl tx = new CDOTransactionImpl(this, nextViewID(), repository.getMainBranch(), resourceSet);
    tx.setDurableLockingID(durableLockingID);
    return register(tx);
  }

  public CDOView openView() { return openView(null, 0, null); }
  public CDOView openView(ResourceSet resourceSet) { return openView(null, 0, resourceSet); }
  public CDOView openView(long timeStamp) { return openView(null, timeStamp, null); }

  /**
   * The branch argument is ignored, so every view opens on the repository's main branch; CDO opens
   * the view on the given branch.
   */
  public CDOView openView(CDOBranch branch, long timeStamp, ResourceSet resourceSet) {
    checkOpen();
    return register(new CDOViewImpl(this, nextViewID(), repository.getMainBranch(), timeStamp, resourceSet));
  }

  public CDOView[] getViews() { return views.toArray(new CDOView[0]); }
  public CDOView getView(int viewID) { for (CDOViewImpl v : views) if (v.getViewID() == viewID) return v; return null; }
  public void viewClosed(CDOViewImpl view) { views.remove(view); }

  // ---- notifications from the repository

  public void commitNotification(StandInRepository.CommitNotification n) {
    if (isClosed()) return;
    boolean local = n.sender == this;
    if (options.passiveUpdateEnabled || local) for (CDOViewImpl v : views) if (v != n.senderView) v.applyRemoteCommit(n);
    CDOCommitInfo info = n.info.withManager(commitInfoManager);
    CDOTransaction localTx = local && n.senderView instanceof CDOTransaction ? (CDOTransaction) n.senderView : null;
    CDONet4jSessionImpl self = this;
    fireEvent(new CDOSessionInvalidationEvent() {
      public CDOSession getSource() { return self; }
      public boolean isRemote() { return !local; }
      public CDOTransaction getLocalTransaction() { return localTx; }
      public CDOCommitInfo getCommitInfo() { return info; }
      @Override public String toString() { return "SessionInvalidation[" + info + (local ? ", local" : ", remote") + "]"; }
    });
    for (CDOCommitInfoHandler h : commitInfoManager.handlers) {
      try { h.handleCommitInfo(info); } catch (RuntimeException e) { e.printStackTrace(); }
    }
  }

  public void lockNotification(StandInRepository.LockNotification n) {
    if (isClosed()) return;
    for (CDOViewImpl v : views) v.handleRemoteLock(n);
  }

  @Override public String toString() { return "CDOSession[" + repositoryName + ", " + sessionID + ", " + userID + "]"; }

  // ---- options and managers

  public class OptionsImpl implements CDONet4jSession.Options {
    boolean passiveUpdateEnabled = true;
    PassiveUpdateMode passiveUpdateMode = PassiveUpdateMode.INVALIDATIONS;
    int commitTimeout = 60;
    final SignalProtocol<CDONet4jSession> net4jProtocol = new SignalProtocol<>("cdo");
    public CDOSession getContainer() { return CDONet4jSessionImpl.this; }
    public boolean isPassiveUpdateEnabled() { return passiveUpdateEnabled; }
    /**
     * Only stores the flag, which commitNotification reads; CDO also informs the server and
     * refreshes the session when the flag is turned back on.
     */
    public void setPassiveUpdateEnabled(boolean enabled) { passiveUpdateEnabled = enabled; }
    public PassiveUpdateMode getPassiveUpdateMode() { return passiveUpdateMode; }
    public void setPassiveUpdateMode(PassiveUpdateMode mode) { passiveUpdateMode = mode; }
    public ISignalProtocol<CDONet4jSession> getNet4jProtocol() { return net4jProtocol; }
    public int getCommitTimeout() { return commitTimeout; }
    public void setCommitTimeout(int commitTimeout) { this.commitTimeout = commitTimeout; }
  }

  public class RevisionManager extends Notifier implements InternalCDORevisionManager {
    private final RevisionCache cache = new RevisionCache();
    public InternalCDORevisionCache getCache() { return cache; }
    public InternalCDORevision getRevision(CDOID id, CDOBranchPoint branchPoint) {
      InternalCDORevision r = repository.getRevision(id, branchPoint == null ? 0 : branchPoint.getTimeStamp());
      if (r != null) cache.addRevision(r);
      return r;
    }
  }

  public class RevisionCache extends Notifier implements InternalCDORevisionCache {
    private final Map<CDOID, List<InternalCDORevision>> revisions = new HashMap<>();
    /**
     * Revisions are looked up by ID and time stamp only, and the branch of branchPoint is ignored;
     * CDO's cache keeps revisions per branch.
     */
    public synchronized InternalCDORevision getRevision(CDOID id, CDOBranchPoint branchPoint) {
      long t = branchPoint == null ? 0 : branchPoint.getTimeStamp();
      List<InternalCDORevision> l = revisions.get(id);
      if (l == null) return null;
      for (int i = l.size() - 1; i >= 0; i--) { InternalCDORevision r = l.get(i); if (t == 0 ? r.getRevised() == 0 : r.getTimeStamp() <= t && (r.getRevised() == 0 || r.getRevised() >= t)) return r; }
      return null;
    }
    public synchronized void addRevision(InternalCDORevision revision) {
      List<InternalCDORevision> l = revisions.computeIfAbsent(revision.getID(), k -> new ArrayList<>());
      for (InternalCDORevision r : l) if (r.getVersion() == revision.getVersion()) return;
      l.add(revision);
    }
  }

  public class CommitInfoManager implements CDOCommitInfoManager {
    final List<CDOCommitInfoHandler> handlers = new CopyOnWriteArrayList<>();
    public CDOCommonRepository getRepository() { return repositoryInfo; }
    public CDOCommitInfoHandler[] getCommitInfoHandlers() { return handlers.toArray(new CDOCommitInfoHandler[0]); }
    public void addCommitInfoHandler(CDOCommitInfoHandler handler) { if (!handlers.contains(handler)) handlers.add(handler); }
    public void removeCommitInfoHandler(CDOCommitInfoHandler handler) { handlers.remove(handler); }

    public CDOCommitInfo getCommitInfo(long timeStamp) {
      for (CDOCommitInfoImpl i : repository.getCommitInfos()) if (i.getTimeStamp() == timeStamp) return i.withManager(this);
      return null;
    }

    public CDOCommitHistory getHistory() {
      return new CDOCommitHistory() {
        // The history is never loading: getElements reads every commit info from the repository at
        // once, newest first, whereas CDO loads the history asynchronously.
        public boolean isLoading() { return false; }
        public boolean waitWhileLoading(long timeout) { return true; }
        public CDOCommitInfo[] getElements() {
          List<CDOCommitInfoImpl> all = repository.getCommitInfos();
          CDOCommitInfo[] result = new CDOCommitInfo[all.size()];
          for (int i = 0; i < result.length; i++) result[i] = all.get(all.size() - 1 - i).withManager(CommitInfoManager.this);
          return result;
        }
      };
    }
  }

  public class RemoteSessionManager extends Notifier implements CDORemoteSessionManager {
    private boolean forceSubscription;
    public boolean isForceSubscription() { return forceSubscription; }
    public void setForceSubscription(boolean forceSubscription) { this.forceSubscription = forceSubscription; }

    public CDORemoteSession[] getRemoteSessions() {
      List<CDORemoteSession> l = new ArrayList<>();
      for (StandInRepository.Client c : repository.getClients()) {
        if (c == CDONet4jSessionImpl.this) continue;
        int id = c.getSessionID();
        String user = c.getUserID();
        l.add(new CDORemoteSession() {
          public CDORemoteSessionManager getManager() { return RemoteSessionManager.this; }
          public int getSessionID() { return id; }
          public String getUserID() { return user; }
          @Override public String toString() { return "RemoteSession[" + id + ", " + user + "]"; }
        });
      }
      return l.toArray(new CDORemoteSession[0]);
    }
  }

  public class RepositoryInfo implements CDORepositoryInfo {
    public CDOSession getSession() { return CDONet4jSessionImpl.this; }
    public String getName() { return repositoryName; }
    /**
     * Returns the repository name instead of a generated UUID as a CDO repository does.
     */
    public String getUUID() { return repositoryName; }
    public long getCreationTime() { return repository == null ? 0 : repository.getCreationTime(); }
    /**
     * Fixed to true; in CDO this follows whether the repository was configured to support audits.
     */
    public boolean isSupportingAudits() { return true; }
  }

  public class BranchManager implements CDOBranchManager {
    public CDOBranch getMainBranch() { return repository.getMainBranch(); }
    public CDOBranch getBranch(int branchID) { return repository.getBranch(branchID); }
    public CDOBranch getBranch(String path) { return repository.getBranch(path); }
  }

}
