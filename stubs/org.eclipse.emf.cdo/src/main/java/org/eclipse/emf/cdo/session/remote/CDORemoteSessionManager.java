/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.session.remote;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.net4j.util.event.INotifier;

public interface CDORemoteSessionManager extends INotifier {
  CDOSession getLocalSession();
  CDORemoteSession[] getRemoteSessions();
  boolean isForceSubscription();
  void setForceSubscription(boolean forceSubscription);
}
