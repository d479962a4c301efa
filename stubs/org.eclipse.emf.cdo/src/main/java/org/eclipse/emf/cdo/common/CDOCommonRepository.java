/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common;

public interface CDOCommonRepository {
  String getName();
  String getUUID();
  long getCreationTime();
  boolean isSupportingAudits();
}
