/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.spi.common.revision;

import org.eclipse.emf.cdo.common.revision.CDORevisionManager;

public interface InternalCDORevisionManager extends CDORevisionManager {
  InternalCDORevisionCache getCache();
}
