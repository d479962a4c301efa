/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.lifecycle;

import org.eclipse.net4j.util.event.INotifier;

public interface ILifecycle extends INotifier {
  void activate() throws LifecycleException;
  Exception deactivate();
  boolean isActive();
}
