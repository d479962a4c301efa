/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.om;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.net4j.util.om.log.OMLogHandler;

public interface OMPlatform {
  /**
   * Handlers are stored but never called with log messages.
   */
  OMPlatform INSTANCE = new OMPlatform() {
    private final List<OMLogHandler> handlers = new CopyOnWriteArrayList<>();
    public void addLogHandler(OMLogHandler h) { handlers.add(h); }
    public void removeLogHandler(OMLogHandler h) { handlers.remove(h); }
  };
  void addLogHandler(OMLogHandler handler);
  void removeLogHandler(OMLogHandler handler);
}
