/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.spi.common.revision;

import org.eclipse.emf.cdo.common.branch.CDOBranchPoint;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevisionCache;

public interface InternalCDORevisionCache extends CDORevisionCache {
  InternalCDORevision getRevision(CDOID id, CDOBranchPoint branchPoint);
  void addRevision(InternalCDORevision revision);
}
