/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision.delta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDeltaVisitor;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOListFeatureDelta;
import org.eclipse.emf.ecore.EStructuralFeature;

public class CDOListFeatureDeltaImpl extends CDOFeatureDeltaImpl implements CDOListFeatureDelta {
  private final int originSize;
  private final List<CDOFeatureDelta> changes = new ArrayList<>();

  public CDOListFeatureDeltaImpl(EStructuralFeature feature, int originSize) { super(feature); this.originSize = originSize; }
  public int getOriginSize() { return originSize; }
  public List<CDOFeatureDelta> getListChanges() { return changes; }
  public Type getType() { return Type.LIST; }
  public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  @Override public String toString() { return super.toString() + changes; }

  /** Changes turning oldList into newList: removals (highest index first), then moves and additions. */
  public static CDOListFeatureDeltaImpl compare(EStructuralFeature feature, List<?> oldList, List<?> newList) {
    CDOListFeatureDeltaImpl d = new CDOListFeatureDeltaImpl(feature, oldList.size());
    List<Object> w = new ArrayList<>(oldList);
    List<Object> pool = new ArrayList<>(newList);
    List<Object> kept = new ArrayList<>();
    for (Object o : w) { if (pool.remove(o)) kept.add(o); }
    for (int i = w.size() - 1; i >= 0; i--) {
      Object o = w.get(i);
      int keptCount = 0, seen = 0;
      for (Object k : kept) if (java.util.Objects.equals(k, o)) keptCount++;
      for (int j = 0; j < i; j++) if (java.util.Objects.equals(w.get(j), o)) seen++;
      if (seen >= keptCount) { d.changes.add(remove(feature, i, o)); w.remove(i); }
    }
    for (int i = 0; i < newList.size(); i++) {
      Object o = newList.get(i);
      if (i < w.size() && java.util.Objects.equals(w.get(i), o)) continue;
      int from = -1;
      for (int j = i + 1; j < w.size(); j++) if (java.util.Objects.equals(w.get(j), o)) { from = j; break; }
      if (from >= 0) { w.add(i, w.remove(from)); d.changes.add(move(feature, from, i, o)); }
      else { w.add(i, o); d.changes.add(add(feature, i, o)); }
    }
    return d;
  }
}
