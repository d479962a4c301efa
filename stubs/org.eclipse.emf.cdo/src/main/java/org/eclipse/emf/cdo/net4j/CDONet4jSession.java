/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.net4j;

import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.net4j.signal.ISignalProtocol;

public interface CDONet4jSession extends CDOSession {
  Options options();

  interface Options extends CDOSession.Options {
    ISignalProtocol<CDONet4jSession> getNet4jProtocol();
    int getCommitTimeout();
    void setCommitTimeout(int commitTimeout);
  }
}
