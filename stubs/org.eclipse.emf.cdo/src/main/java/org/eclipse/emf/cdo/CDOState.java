/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo;

public enum CDOState {
  TRANSIENT, PREPARED, NEW, CLEAN, PROXY, DIRTY, CONFLICT, INVALID, INVALID_CONFLICT;
  public boolean isLocal() { return this == TRANSIENT || this == PREPARED || this == NEW; }
}
