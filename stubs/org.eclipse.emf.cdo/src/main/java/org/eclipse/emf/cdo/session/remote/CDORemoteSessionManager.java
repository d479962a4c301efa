/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.session.remote;

import org.eclipse.net4j.util.event.INotifier;

public interface CDORemoteSessionManager extends INotifier {
  CDORemoteSession[] getRemoteSessions();
  boolean isForceSubscription();
  void setForceSubscription(boolean forceSubscription);
}
