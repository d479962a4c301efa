/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo;

import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.common.notify.Notification;

public interface CDODeltaNotification extends Notification {
  CDORevisionDelta getRevisionDelta();
}
