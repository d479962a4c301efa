/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.view;

import org.eclipse.emf.cdo.CDODeltaNotification;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/** A change another user's commit made to an object of a view. */
public class CDODeltaNotificationImpl extends ENotificationImpl implements CDODeltaNotification {
  private final CDORevisionDelta delta;

  public CDODeltaNotificationImpl(InternalEObject notifier, int eventType, EStructuralFeature feature, Object oldValue, Object newValue, int position, CDORevisionDelta delta) {
    super(notifier, eventType, feature, oldValue, newValue, position);
    this.delta = delta;
  }

  public CDORevisionDelta getRevisionDelta() { return delta; }
}
