package fr.brarivan.dsl.viewpoint.collab.api.branch;

import org.eclipse.emf.cdo.session.CDOSession;

/**
 * This interface should be implemented by classes whose instances are able to inspect a
 * {@link CDOSession} and pick the branch that should be used for its execution context.
 */
public interface IBranchSelector {

    /**
     * Tells whether this selector can handle branch selection for the provided session.
     * 
     * @param session
     *            the {@link CDOSession} to inspect
     * @return <code>true</code> if this branch selector can handle the session, <code>false</code> otherwise.
     */
    boolean providesBranch(CDOSession session);

    /**
     * Returns the path name of the branch that should be used for the given input {@link CDOSession}.
     * 
     * @param session
     *            the input {@link CDOSession}
     * @return the branch's path name
     */
    String getBranchToUse(CDOSession session);

}
