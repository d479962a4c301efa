/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.session;

import org.eclipse.emf.cdo.common.CDOCommonRepository;

public interface CDORepositoryInfo extends CDOCommonRepository {
  CDOSession getSession();
}
