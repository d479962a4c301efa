package fr.brarivan.dsl.viewpoint.collab.api.lock;

/**
 * A contributed operation told before and after each lock acquisition or release of the lock manager.
 * 
 */
public interface LockOperation {

    /**
     * Called before each acquisition, postLockAcquire after it.
     */
    void preLockAcquire();

    void postLockAcquire();

    void preLockRelease();

    void postLockRelease();
}
