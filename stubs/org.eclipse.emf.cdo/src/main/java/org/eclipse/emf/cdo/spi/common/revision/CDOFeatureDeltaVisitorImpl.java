/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.spi.common.revision;

import java.util.ArrayList;

import org.eclipse.emf.cdo.common.revision.delta.*;

public class CDOFeatureDeltaVisitorImpl implements CDOFeatureDeltaVisitor {
  private boolean stopped;

  public CDOFeatureDeltaVisitorImpl() { }

  protected void stopVisit() { stopped = true; }
  public boolean isVisitStopped() { return stopped; }

  public void visit(CDOMoveFeatureDelta delta) { }
  public void visit(CDOSetFeatureDelta delta) { }
  public void visit(CDOUnsetFeatureDelta delta) { }
  public void visit(CDOClearFeatureDelta delta) { }
  public void visit(CDOAddFeatureDelta delta) { }
  public void visit(CDORemoveFeatureDelta delta) { }
  public void visit(CDOContainerFeatureDelta delta) { }

  public void visit(CDOListFeatureDelta delta) {
    for (CDOFeatureDelta change : new ArrayList<>(delta.getListChanges())) {
      if (stopped) return;
      change.accept(this);
    }
  }
}
