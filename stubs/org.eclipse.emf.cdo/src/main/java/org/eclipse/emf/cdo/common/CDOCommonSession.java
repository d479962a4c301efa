/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common;

public interface CDOCommonSession {
  interface Options {
    enum PassiveUpdateMode { INVALIDATIONS, CHANGES, ADDITIONS }
    boolean isPassiveUpdateEnabled();
    PassiveUpdateMode getPassiveUpdateMode();
  }
  int getSessionID();
  String getUserID();
}
