/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.connector;

public class ConnectorException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public ConnectorException(String message) { super(message); }
}
