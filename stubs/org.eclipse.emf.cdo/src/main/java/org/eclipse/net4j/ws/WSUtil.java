/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.ws;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.internal.connector.InJVMConnector;
import org.eclipse.net4j.util.container.IManagedContainer;

public final class WSUtil {
  private WSUtil() { }
  public static void prepareContainer(IManagedContainer container) { }
  /**
   * Gives an in-process connector; opens no WebSocket.
   */
  public static IConnector getConnector(IManagedContainer container, String description) { return new InJVMConnector("ws", description); }

  public static String getConnectorDescription(String serviceURI, String acceptorName, String... args) throws URISyntaxException {
    StringBuilder b = new StringBuilder(new URI(serviceURI).toString());
    if (b.charAt(b.length() - 1) != '/') b.append('/');
    b.append(acceptorName);
    if (args != null) for (int i = 0; i < args.length; i++) b.append(i == 0 ? '?' : '&').append(args[i]);
    return new URI(b.toString()).toString();
  }
}
