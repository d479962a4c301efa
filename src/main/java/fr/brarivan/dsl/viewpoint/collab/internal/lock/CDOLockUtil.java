package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import org.eclipse.emf.cdo.CDOLock;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.id.CDOID;

/**
 * Lock helpers of the lock manager.
 * 
 */
final class CDOLockUtil {

    private CDOLockUtil() {
        // helpers only
    }

    /**
     * Tells whether the object is write locked by its own view, from the lock state known by that
     * view. Null objects, objects without view and objects without a persistent id are not locked.
     * 
     * @param cdoObject
     *            the object, may be null
     * @return true if the object is write locked by its view
     */
    static boolean isLockedByMeRequestedOnCache(CDOObject cdoObject) {
        // Null objects and objects outside any view are reported as not locked.
        if (cdoObject == null || cdoObject.cdoView() == null) {
            return false;
        }
        CDOID id = cdoObject.cdoID();
        // A temporary id belongs to an object not committed yet, for which the server holds no
        // lock.
        if (id == null || id.isTemporary()) {
            return false;
        }
        try {
            // Only the write lock counts; read locks are not looked at.
            CDOLock writeLock = cdoObject.cdoWriteLock();
            return writeLock != null && writeLock.isLocked();
        } catch (IllegalStateException e) {
            // No lock state for this object: not locked.
            return false;
        }
    }
}
