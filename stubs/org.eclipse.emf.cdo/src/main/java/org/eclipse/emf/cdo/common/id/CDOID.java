/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.id;

public interface CDOID extends Comparable<CDOID> {
  boolean isTemporary();
  boolean isNull();
  String toURIFragment();
}
