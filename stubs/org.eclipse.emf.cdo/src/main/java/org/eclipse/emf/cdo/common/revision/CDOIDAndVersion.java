/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.revision;

import org.eclipse.emf.cdo.common.id.CDOIdentifiable;

public interface CDOIDAndVersion extends CDOIdentifiable {
  int getVersion();
}
