/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.lifecycle.Lifecycle;

public final class ContainerUtil {
  private ContainerUtil() { }
  public static IManagedContainer createContainer() {
    // The container here registers no factories.
    class ManagedContainer extends Lifecycle implements IManagedContainer { }
    return new ManagedContainer();
  }
}
