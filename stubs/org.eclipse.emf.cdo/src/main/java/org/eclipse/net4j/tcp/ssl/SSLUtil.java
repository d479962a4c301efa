/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.tcp.ssl;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.internal.connector.InJVMConnector;
import org.eclipse.net4j.util.container.IManagedContainer;

public final class SSLUtil {
  private SSLUtil() { }
  public static void prepareContainer(IManagedContainer container) { }
  /**
   * Gives an in-process connector; no TLS or socket.
   */
  public static IConnector getConnector(IManagedContainer container, String description) { return new InJVMConnector("ssl", description); }
}
