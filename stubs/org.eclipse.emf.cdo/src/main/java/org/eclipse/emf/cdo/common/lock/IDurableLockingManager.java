/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.lock;

import org.eclipse.emf.cdo.common.util.CDOException;

public interface IDurableLockingManager {
  class LockAreaNotFoundException extends CDOException {
    private static final long serialVersionUID = 1L;
    private final String durableLockingID;
    public LockAreaNotFoundException(String durableLockingID) { super("No lock area for ID=" + durableLockingID); this.durableLockingID = durableLockingID; }
    public String getDurableLockingID() { return durableLockingID; }
  }
}
