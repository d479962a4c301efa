/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.net4j;

import org.eclipse.emf.cdo.internal.net4j.CDONet4jSessionConfigurationImpl;
import org.eclipse.net4j.util.container.IManagedContainer;

public final class CDONet4jUtil {
  private CDONet4jUtil() { }
  /**
   * Empty here; CDO registers its client-side factories in the container.
   */
  public static void prepareContainer(IManagedContainer container) { }
  public static CDONet4jSessionConfiguration createNet4jSessionConfiguration() { return new CDONet4jSessionConfigurationImpl(); }
}
