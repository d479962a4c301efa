/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.internal.connector;

import org.eclipse.net4j.tcp.ITCPConnector;
import org.eclipse.net4j.util.io.IStreamWrapper;

/** A connector description kept in memory: no socket is opened; sessions reach the in-JVM repositories. */
public class InJVMConnector implements ITCPConnector {
  private final String type;
  private final String url;
  private volatile boolean closed;
  private volatile IStreamWrapper streamWrapper;

  public InJVMConnector(String type, String url) {
    if (url == null || url.isEmpty()) throw new IllegalArgumentException("No connector description");
    this.type = type;
    this.url = url;
  }

  public String getType() { return type; }
  public String getURL() { return url; }
  public boolean isClosed() { return closed; }
  public void close() { closed = true; }
  /** Set by a session opened with a stream wrapper: both ends then wrap every signal's bytes on this connection. */
  public IStreamWrapper getStreamWrapper() { return streamWrapper; }
  public void setStreamWrapper(IStreamWrapper streamWrapper) { this.streamWrapper = streamWrapper; }
  @Override public String toString() { return type + "://" + url; }
}
