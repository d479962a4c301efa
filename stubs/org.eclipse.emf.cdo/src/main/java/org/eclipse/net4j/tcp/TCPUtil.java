/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.tcp;

import org.eclipse.net4j.internal.connector.InJVMConnector;
import org.eclipse.net4j.util.container.IManagedContainer;

public final class TCPUtil {
  private TCPUtil() { }
  public static void prepareContainer(IManagedContainer container) { }
  /**
   * Gives an in-process connector; opens no socket.
   */
  public static ITCPConnector getConnector(IManagedContainer container, String description) { return new InJVMConnector("tcp", description); }
}
