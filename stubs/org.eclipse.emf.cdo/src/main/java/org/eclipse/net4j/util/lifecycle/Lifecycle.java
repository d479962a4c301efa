/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.lifecycle;

import org.eclipse.net4j.util.event.Notifier;

public class Lifecycle extends Notifier implements ILifecycle {
  private volatile boolean active;

  /**
   * Fires no lifecycle events here, unlike Net4j's Lifecycle.
   */
  public synchronized void activate() throws LifecycleException {
    if (active) return;
    try { doActivate(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new LifecycleException(e.getMessage(), e); }
    active = true;
  }

  public synchronized Exception deactivate() {
    if (!active) return null;
    active = false;
    try { doDeactivate(); return null; } catch (Exception e) { return e; }
  }

  public boolean isActive() { return active; }
  protected void doActivate() throws Exception { }
  protected void doDeactivate() throws Exception { }
}
