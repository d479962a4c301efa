/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision.delta;

import org.eclipse.emf.ecore.EStructuralFeature;

public interface CDOFeatureDelta {
  enum Type { ADD, REMOVE, CLEAR, MOVE, SET, UNSET, LIST, CONTAINER }
  Type getType();
  EStructuralFeature getFeature();
  void accept(CDOFeatureDeltaVisitor visitor);
}
