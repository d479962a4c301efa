/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.wss;

import java.net.URISyntaxException;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.internal.connector.InJVMConnector;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.ws.WSUtil;

public final class WSSUtil {
  private WSSUtil() { }
  public static void prepareContainer(IManagedContainer container) { }
  /**
   * Gives an in-process connector; opens no secure WebSocket.
   */
  public static IConnector getConnector(IManagedContainer container, String description) { return new InJVMConnector("wss", description); }
  public static String getConnectorDescription(String serviceURI, String acceptorName, String... args) throws URISyntaxException {
    return WSUtil.getConnectorDescription(serviceURI, acceptorName, args);
  }
}
