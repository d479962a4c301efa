/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision.delta;

import java.util.List;

import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface CDORevisionDelta extends CDORevisionKey {
  EClass getEClass();
  boolean isEmpty();
  CDOFeatureDelta getFeatureDelta(EStructuralFeature feature);
  List<CDOFeatureDelta> getFeatureDeltas();
  void accept(CDOFeatureDeltaVisitor visitor);
}
