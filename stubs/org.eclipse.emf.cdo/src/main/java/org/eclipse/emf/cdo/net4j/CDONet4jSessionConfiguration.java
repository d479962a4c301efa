/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.net4j;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;

public interface CDONet4jSessionConfiguration {
  IConnector getConnector();
  void setConnector(IConnector connector);
  String getRepositoryName();
  void setRepositoryName(String repositoryName);
  void setExceptionHandler(CDOSession.ExceptionHandler handler);
  void setStreamWrapper(IStreamWrapper streamWrapper);
  void setCredentialsProvider(IPasswordCredentialsProvider provider);
  CDONet4jSession openNet4jSession();
}
