/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision.delta;

import java.util.List;

public interface CDOListFeatureDelta extends CDOFeatureDelta {
  int getOriginSize();
  List<CDOFeatureDelta> getListChanges();
}
