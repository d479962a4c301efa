/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.session.remote;

public interface CDORemoteSession {
  CDORemoteSessionManager getManager();
  int getSessionID();
  String getUserID();
}
