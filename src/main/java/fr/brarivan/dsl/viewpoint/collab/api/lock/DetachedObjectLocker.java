package fr.brarivan.dsl.viewpoint.collab.api.lock;

import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;

/**
 * Locks the objects detached in a transaction, with their content.
 * 
 */
public interface DetachedObjectLocker {

    /**
     * @return the live set of the objects detached (and locked) so far.
     */
    Set<CDOObject> getDetachedCDOObjects();

    /**
     * Stops listening to the transaction and forgets the detached objects.
     */
    void dispose();
}
