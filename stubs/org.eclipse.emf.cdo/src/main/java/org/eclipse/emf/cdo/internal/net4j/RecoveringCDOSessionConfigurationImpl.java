/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.net4j;

import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.net4j.util.container.IManagedContainer;

public class RecoveringCDOSessionConfigurationImpl extends CDONet4jSessionConfigurationImpl {
  private final IManagedContainer container;

  public RecoveringCDOSessionConfigurationImpl(IManagedContainer container) { this.container = container; }

  public IManagedContainer getContainer() { return container; }

  @Override public InternalCDOSession createSession() { return new RecoveringCDOSessionImpl(); }

  @Override protected void configureSession(InternalCDOSession session) {
    super.configureSession(session);
    if (session instanceof RecoveringCDOSessionImpl) ((RecoveringCDOSessionImpl) session).setContainer(container);
  }
}
