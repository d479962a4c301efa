/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.commit;

import java.util.List;

import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;

public interface CDOChangeSetData {
  List<CDOIDAndVersion> getNewObjects();
  List<CDORevisionKey> getChangedObjects();
  List<CDOIDAndVersion> getDetachedObjects();
  boolean isEmpty();
}
