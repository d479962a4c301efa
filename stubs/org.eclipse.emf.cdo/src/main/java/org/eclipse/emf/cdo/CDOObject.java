/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EObject;

/**
 * Declares only part of CDO's CDOObject, which also has methods such as cdoLockState.
 */
public interface CDOObject extends EObject {
  CDOID cdoID();
  CDOState cdoState();
  boolean cdoConflict();
  boolean cdoInvalid();
  CDOView cdoView();
  CDORevision cdoRevision();
  CDOResource cdoResource();
  CDOResource cdoDirectResource();
  CDOLock cdoReadLock();
  CDOLock cdoWriteLock();
  CDOLock cdoWriteOption();
  void cdoPrefetch(int depth);
}
