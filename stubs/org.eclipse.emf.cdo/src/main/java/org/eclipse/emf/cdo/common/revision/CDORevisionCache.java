/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.INotifier;

public interface CDORevisionCache extends INotifier {
  interface EvictionEvent extends IEvent {
    CDORevision getRevision();
    CDOID getID();
    CDOBranch getBranch();
    int getVersion();
  }
}
