package fr.brarivan.dsl.viewpoint.collab.api.lock;

import java.util.List;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.net4j.util.event.Event;

/**
 * Event sent to the listeners of the local session when elements were locked or unlocked through the
 * lock manager.
 * 
 */
public class LockEvent extends Event {

    /**
     * Kept as passed: changes made to the list by the caller show through.
     */
    private final List<CDOID> lockedElements;

    /**
     * Creates the event.
     * 
     * @param lockedElements
     *            the ids of the elements locked or unlocked
     * @param session
     *            the local session, source of the event
     */
    public LockEvent(List<CDOID> lockedElements, CDOSession session) {
        // The local session is the source of the event.
        super(session);
        this.lockedElements = lockedElements;
    }

    /**
     * @return the ids of the elements locked or unlocked.
     */
    public List<CDOID> getLockedElements() {
        return lockedElements;
    }
}
