/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision.delta;

import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class CDOSingleValueFeatureDeltaImpl extends CDOFeatureDeltaImpl {
  private int index;
  private Object value;
  protected CDOSingleValueFeatureDeltaImpl(EStructuralFeature feature, int index, Object value) { super(feature); this.index = index; this.value = value; }
  public int getIndex() { return index; }
  public void setIndex(int index) { this.index = index; }
  public Object getValue() { return value; }
  public void setValue(Object value) { this.value = value; }
  @Override public String toString() { return super.toString() + "[" + index + "=" + value + "]"; }
}
