/*
 * Wraps a CDO object with the kind of change another user made to it, so it can be compared,
 * hashed and adapted. Equality and hashing use the object's CDO id and change kind, so wrappers
 * holding different instances with the same id still match. getAdapter looks up the object's CDO
 * session, finds the open collaborative session whose repository manager uses that session, and
 * returns the object with that id from the manager's transaction.
 */
package fr.brarivan.dsl.viewpoint.collab.api.commit.info;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.Optional;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.sirius.business.api.session.SessionManager;

/**
 * Adaptable class used to wrap a CDOObject associated with Created, deleted, Modified, etc by another user.
 */
public class CDOCommitInfoChange implements IAdaptable {

    public enum Kind {
        CREATED, DELETED, MODIFIED, UNTOUCHED
    };

    private CDOObject cdoObject;

    private Kind changeKind;

    public CDOCommitInfoChange(CDOObject cdoObject, Kind kind) {
        this.cdoObject = cdoObject;
        this.changeKind = kind;
    }

    /**
     * @return the cdoObject
     */
    public CDOObject getCdoObject() {
        return cdoObject;
    }

    /**
     * The change kind of this cdo object.
     * 
     * @return the kind of the change
     */
    public Kind getChangeKind() {
        return this.changeKind;
    }

    @Override
    public boolean equals(Object obj) {
        boolean value = false;
        if (obj == this) {
            value = true;
        } else if (obj instanceof CDOCommitInfoChange) {
            CDOCommitInfoChange infoChange = (CDOCommitInfoChange) obj;
            // Both parts must match: the same id with CREATED on one side and MODIFIED on the
            // other is not equal.
            value = cdoObject.cdoID().equals(infoChange.getCdoObject().cdoID()) && changeKind.equals(infoChange.getChangeKind());
        }
        return value;
    }

    @Override
    public int hashCode() {
        // Summing the two hashes keeps hashCode consistent with equals, since equal id and kind
        // give equal sums.
        return cdoObject.cdoID().hashCode() + changeKind.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(cdoObject)) {
            // An object with no view gives a null session, and the method then returns null.
            CDOSession cdoSession = Optional.ofNullable(cdoObject.cdoView()).map(CDOView::getSession).orElse(null);
            if (cdoSession != null) {
                // If several sessions share this CDO session, the first one the stream returns is
                // used.
                CollaborativeSession collabSession = SessionManager.INSTANCE.getSessions().stream() //
                        .filter(CollaborativeSession.class::isInstance).map(CollaborativeSession.class::cast) //
                        .filter(c -> c.getRepositoryManager() != null
                                && cdoSession.equals(c.getRepositoryManager().getCurrentCDOSession()))
                        .findFirst().orElse(null);

                if (collabSession != null) {
                    CDORepositoryManager rm = collabSession.getRepositoryManager();
                    CDOTransaction cdoTransaction = rm.getOrCreateTransaction(collabSession);
                    // The false argument turns off load on demand, so an object the transaction
                    // has not loaded may come back as null.
                    return (T) cdoTransaction.getObject(cdoObject.cdoID(), false);
                }
            }
        }

        return null;
    }
}
