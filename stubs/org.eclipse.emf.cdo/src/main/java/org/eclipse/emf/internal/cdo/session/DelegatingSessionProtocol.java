/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.session;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.spi.cdo.CDOSessionProtocol;

public class DelegatingSessionProtocol implements CDOSessionProtocol {
  private volatile CDOSessionProtocol delegate;
  /**
   * This stub only stores the handler and hands it back. CDO's DelegatingSessionProtocol passes
   * failures of the delegated protocol calls to it.
   */
  private CDOSession.ExceptionHandler exceptionHandler;

  public DelegatingSessionProtocol(CDOSessionProtocol delegate, CDOSession.ExceptionHandler exceptionHandler) {
    this.delegate = delegate;
    this.exceptionHandler = exceptionHandler;
  }

  public CDOSessionProtocol getDelegate() { return delegate; }
  public void setDelegate(CDOSessionProtocol delegate) { this.delegate = delegate; }
  public CDOSession.ExceptionHandler getExceptionHandler() { return exceptionHandler; }
  public String getRepositoryName() { return delegate == null ? null : delegate.getRepositoryName(); }
}
