/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision.delta;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.delta.*;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class CDOFeatureDeltaImpl implements CDOFeatureDelta {
  private final EStructuralFeature feature;
  protected CDOFeatureDeltaImpl(EStructuralFeature feature) { this.feature = feature; }
  public EStructuralFeature getFeature() { return feature; }
  @Override public String toString() { return getType() + "(" + (feature == null ? "container" : feature.getName()) + ")"; }

  public static CDOAddFeatureDelta add(EStructuralFeature f, int index, Object value) { return new Add(f, index, value); }
  public static CDORemoveFeatureDelta remove(EStructuralFeature f, int index, Object value) { return new Remove(f, index, value); }
  public static CDOSetFeatureDelta set(EStructuralFeature f, int index, Object value, Object oldValue) { return new Set(f, index, value, oldValue); }
  public static CDOUnsetFeatureDelta unset(EStructuralFeature f) { return new Unset(f); }
  public static CDOClearFeatureDelta clear(EStructuralFeature f) { return new Clear(f); }
  public static CDOMoveFeatureDelta move(EStructuralFeature f, int from, int to, Object value) { return new Move(f, from, to, value); }
  public static CDOContainerFeatureDelta container(CDOID resourceID, CDOID containerID, int featureID) { return new Container(resourceID, containerID, featureID); }

  static final class Add extends CDOSingleValueFeatureDeltaImpl implements CDOAddFeatureDelta {
    Add(EStructuralFeature f, int i, Object v) { super(f, i, v); }
    public Type getType() { return Type.ADD; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }

  static final class Remove extends CDOSingleValueFeatureDeltaImpl implements CDORemoveFeatureDelta {
    Remove(EStructuralFeature f, int i, Object v) { super(f, i, v); }
    public Type getType() { return Type.REMOVE; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }

  static final class Set extends CDOSingleValueFeatureDeltaImpl implements CDOSetFeatureDelta {
    private final Object oldValue;
    Set(EStructuralFeature f, int i, Object v, Object old) { super(f, i, v); oldValue = old; }
    public Object getOldValue() { return oldValue; }
    public Type getType() { return Type.SET; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }

  static final class Unset extends CDOFeatureDeltaImpl implements CDOUnsetFeatureDelta {
    Unset(EStructuralFeature f) { super(f); }
    public Type getType() { return Type.UNSET; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }

  static final class Clear extends CDOFeatureDeltaImpl implements CDOClearFeatureDelta {
    Clear(EStructuralFeature f) { super(f); }
    public Type getType() { return Type.CLEAR; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }

  static final class Move extends CDOFeatureDeltaImpl implements CDOMoveFeatureDelta {
    private final int from, to;
    private final Object value;
    Move(EStructuralFeature f, int from, int to, Object value) { super(f); this.from = from; this.to = to; this.value = value; }
    public int getOldPosition() { return from; }
    public int getNewPosition() { return to; }
    public Object getValue() { return value; }
    public Type getType() { return Type.MOVE; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }

  static final class Container extends CDOFeatureDeltaImpl implements CDOContainerFeatureDelta {
    private final CDOID resourceID, containerID;
    private final int featureID;
    /**
     * The feature is null here, unlike CDO, whose container delta reports the dedicated
     * CDOContainerFeatureDelta.CONTAINER_FEATURE; any code that reads getFeature() of this delta
     * sees null in this stub.
     */
    Container(CDOID r, CDOID c, int f) { super(null); resourceID = r; containerID = c; featureID = f; }
    public CDOID getResourceID() { return resourceID; }
    public Object getContainerID() { return containerID; }
    public int getContainerFeatureID() { return featureID; }
    public Type getType() { return Type.CONTAINER; }
    public void accept(CDOFeatureDeltaVisitor v) { v.visit(this); }
  }
}
