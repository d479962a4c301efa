/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision.delta;

public interface CDOFeatureDeltaVisitor {
  void visit(CDOMoveFeatureDelta delta);
  void visit(CDOSetFeatureDelta delta);
  void visit(CDOUnsetFeatureDelta delta);
  void visit(CDOListFeatureDelta delta);
  void visit(CDOClearFeatureDelta delta);
  void visit(CDOAddFeatureDelta delta);
  void visit(CDORemoveFeatureDelta delta);
  void visit(CDOContainerFeatureDelta delta);
}
