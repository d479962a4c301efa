/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision.delta;

import org.eclipse.emf.cdo.common.id.CDOID;

public interface CDOContainerFeatureDelta extends CDOFeatureDelta {
  CDOID getResourceID();
  Object getContainerID();
  int getContainerFeatureID();
}
