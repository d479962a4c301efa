/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision;

import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.net4j.util.event.INotifier;

public interface CDORevisionManager extends INotifier {
  CDORevision getRevision(CDOID id, CDOBranchPoint branchPoint);
}
