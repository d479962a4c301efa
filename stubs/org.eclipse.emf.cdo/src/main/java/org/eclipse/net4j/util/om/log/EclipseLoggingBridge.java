/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.om.log;

public class EclipseLoggingBridge implements OMLogHandler {
  public static final EclipseLoggingBridge INSTANCE = new EclipseLoggingBridge();
  protected EclipseLoggingBridge() { }
  /**
   * Drops messages instead of logging them.
   */
  public void logged(OMLogger logger, OMLogger.Level level, String msg, Throwable t) { }
}
