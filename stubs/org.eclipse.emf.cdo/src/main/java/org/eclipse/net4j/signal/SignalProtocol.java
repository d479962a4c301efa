/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.signal;

import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.connector.IConnector;

public class SignalProtocol<INFRA_STRUCTURE> implements ISignalProtocol<INFRA_STRUCTURE> {
  public static final long DEFAULT_TIMEOUT = 10000;
  private final String type;
  private long timeout = DEFAULT_TIMEOUT;
  private IConnector connector;

  public SignalProtocol(String type) { this.type = type; }

  /**
   * open only stores the connector here; Net4j opens a channel on it.
   */
  public SignalProtocol<INFRA_STRUCTURE> open(IConnector connector) {
    if (connector == null || connector.isClosed()) throw new ChannelException("Connector is not open: " + connector);
    this.connector = connector;
    return this;
  }

  public IConnector getConnector() { return connector; }
  public String getType() { return type; }
  public long getTimeout() { return timeout; }
  public void setTimeout(long timeout) { this.timeout = timeout; }
}
