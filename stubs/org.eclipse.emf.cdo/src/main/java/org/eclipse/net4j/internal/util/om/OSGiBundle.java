/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.internal.util.om;

import org.eclipse.net4j.util.om.OMBundle;
import org.osgi.framework.BundleContext;

public class OSGiBundle implements OMBundle {
  private final String id;
  private BundleContext bundleContext;
  public OSGiBundle(String id) { this.id = id; }
  public String getBundleID() { return id; }
  public BundleContext getBundleContext() { return bundleContext; }
  public void setBundleContext(BundleContext c) { bundleContext = c; }
}
