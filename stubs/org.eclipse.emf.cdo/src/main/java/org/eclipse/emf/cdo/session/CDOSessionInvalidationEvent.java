/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.session;

import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.net4j.util.event.IEvent;

public interface CDOSessionInvalidationEvent extends IEvent {
  CDOSession getSource();
  boolean isRemote();
  CDOTransaction getLocalTransaction();
  CDOCommitInfo getCommitInfo();
}
