/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.connector;

public interface IConnector {
  String getType();
  String getURL();
  boolean isClosed();
  void close();
}
