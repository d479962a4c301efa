/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.event;

public interface INotifier {
  void addListener(IListener listener);
  void removeListener(IListener listener);
  IListener[] getListeners();
  boolean hasListeners();
}
