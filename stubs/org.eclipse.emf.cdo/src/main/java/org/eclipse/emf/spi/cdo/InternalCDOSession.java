/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import org.eclipse.emf.cdo.session.CDOSession;

public interface InternalCDOSession extends CDOSession {
  CDOSessionProtocol getSessionProtocol();
  void setRepositoryName(String name);
  void setExceptionHandler(ExceptionHandler handler);
}
