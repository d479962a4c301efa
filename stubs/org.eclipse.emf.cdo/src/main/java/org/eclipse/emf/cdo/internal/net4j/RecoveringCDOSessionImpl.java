/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.net4j;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.container.IManagedContainer;

public class RecoveringCDOSessionImpl extends CDONet4jSessionImpl {
  private IManagedContainer container;
  private String repositoryConnectorDescription;
  private boolean useHeartBeat;
  private long connectorTimeout = 10000;

  public RecoveringCDOSessionImpl() { }

  public IManagedContainer getContainer() { return container; }
  public void setContainer(IManagedContainer container) { this.container = container; }
  public String getRepositoryConnectorDescription() { return repositoryConnectorDescription; }
  public void setRepositoryConnectorDescription(String description) { repositoryConnectorDescription = description; }
  public boolean getUseHeartBeat() { return useHeartBeat; }
  public void setUseHeartBeat(boolean useHeartBeat) { this.useHeartBeat = useHeartBeat; }
  public long getConnectorTimeout() { return connectorTimeout; }
  public void setConnectorTimeout(long timeout) { connectorTimeout = timeout; }

  protected IConnector createTCPConnector(boolean heartBeat) { return getTCPConnector(repositoryConnectorDescription); }
  protected IConnector getTCPConnector(String description) { return Net4jUtil.getConnector(container, "tcp", description, connectorTimeout); }
  protected void updateConnectorAndRepositoryName() { }
  /**
   * Does nothing here, so a session whose repository is removed stays without a server; CDO's
   * recovering session reconnects at this point.
   */
  protected void sessionProtocolDeactivated() { }

  @Override public void repositoryRemoved() {
    super.repositoryRemoved();
    sessionProtocolDeactivated();
  }

  @Override protected void doDeactivate() throws Exception { super.doDeactivate(); }
}
