/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.channel;

public class ChannelException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public ChannelException(String message) { super(message); }
  public ChannelException(String message, Throwable cause) { super(message, cause); }
}
