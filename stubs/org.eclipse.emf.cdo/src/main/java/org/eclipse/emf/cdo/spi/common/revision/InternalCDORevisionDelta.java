/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.spi.common.revision;

import java.util.Map;

import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface InternalCDORevisionDelta extends CDORevisionDelta {
  Map<EStructuralFeature, CDOFeatureDelta> getFeatureDeltaMap();
  void addFeatureDelta(CDOFeatureDelta delta);
  void setVersion(int version);
}
