/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.event;

import java.util.concurrent.CopyOnWriteArrayList;

public class Notifier implements INotifier {
  private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<>();

  public void addListener(IListener listener) { if (listener != null) listeners.addIfAbsent(listener); }
  public void removeListener(IListener listener) { listeners.remove(listener); }
  public IListener[] getListeners() { return listeners.toArray(new IListener[0]); }
  public boolean hasListeners() { return !listeners.isEmpty(); }

  public void fireEvent(IEvent event) {
    for (IListener l : listeners) {
      try { l.notifyEvent(event); } catch (RuntimeException e) { e.printStackTrace(); }
    }
  }
}
