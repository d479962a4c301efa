/* Stand-in for EMF Transaction: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

public class RollbackException extends Exception {
    private static final long serialVersionUID = 1L;
    private final IStatus status;

    public RollbackException(IStatus status) {
        super(status.getMessage(), status.getException());
        this.status = status;
    }

    public IStatus getStatus() { return status; }
}
