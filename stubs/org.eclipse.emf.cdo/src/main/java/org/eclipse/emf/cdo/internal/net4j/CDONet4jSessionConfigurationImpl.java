/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.net4j;

import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.spi.cdo.InternalCDOSession;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;

public class CDONet4jSessionConfigurationImpl implements CDONet4jSessionConfiguration {
  private IConnector connector;
  private String repositoryName;
  private CDOSession.ExceptionHandler exceptionHandler;
  private IStreamWrapper streamWrapper;
  private IPasswordCredentialsProvider credentialsProvider;

  public IConnector getConnector() { return connector; }
  public void setConnector(IConnector connector) { this.connector = connector; }
  public String getRepositoryName() { return repositoryName; }
  public void setRepositoryName(String repositoryName) { this.repositoryName = repositoryName; }
  public CDOSession.ExceptionHandler getExceptionHandler() { return exceptionHandler; }
  public void setExceptionHandler(CDOSession.ExceptionHandler handler) { exceptionHandler = handler; }
  public IStreamWrapper getStreamWrapper() { return streamWrapper; }
  public void setStreamWrapper(IStreamWrapper streamWrapper) { this.streamWrapper = streamWrapper; }
  public IPasswordCredentialsProvider getCredentialsProvider() { return credentialsProvider; }
  public void setCredentialsProvider(IPasswordCredentialsProvider provider) { credentialsProvider = provider; }

  public InternalCDOSession createSession() { return new CDONet4jSessionImpl(); }

  protected void configureSession(InternalCDOSession session) {
    CDONet4jSessionImpl s = (CDONet4jSessionImpl) session;
    s.setConnector(connector);
    s.setRepositoryName(repositoryName);
    s.setExceptionHandler(exceptionHandler);
    s.setStreamWrapper(streamWrapper);
    s.setCredentialsProvider(credentialsProvider);
  }

  public CDONet4jSession openNet4jSession() {
    InternalCDOSession session = createSession();
    configureSession(session);
    session.activate();
    return (CDONet4jSession) session;
  }
}
