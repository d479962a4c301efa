/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.InternalEObject;

public interface InternalCDOObject extends CDOObject {
  InternalCDOView cdoView();
  InternalCDORevision cdoRevision();
  InternalEObject cdoInternalInstance();
  void cdoInternalSetID(CDOID id);
  CDOState cdoInternalSetState(CDOState state);
  void cdoInternalSetView(CDOView view);
  void cdoInternalSetRevision(CDORevision revision);
  void cdoInternalPostLoad();
}
