package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.lock.LockOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Provides the lock operations contributed through the lock operation extension point; they are read
 * and created on the first request.
 * 
 */
public class LockOperationProvider {

    /** The lock operation extension point id. */
    public static final String LOCK_OPERATION_EXTENSION_POINT = "fr.brarivan.dsl.viewpoint.collab.lockoperation"; //$NON-NLS-1$

    /** The tag of a lock operation contribution. */
    private static final String LOCK_OPERATION_TAG = "lockOperation"; //$NON-NLS-1$

    /** The attribute naming the LockOperation class of a contribution. */
    private static final String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$

    /**
     * Null until the first request, then the list read from the contributions.
     */
    private List<LockOperation> lockOperations;

    /**
     * Returns the contributed lock operations.
     * 
     * @return the lock operations, possibly empty
     */
    public synchronized List<LockOperation> getContributedLockOperations() {
        if (lockOperations == null) {
            lockOperations = parseContributions();
        }
        return lockOperations;
    }

    private List<LockOperation> parseContributions() {
        List<LockOperation> operations = new ArrayList<>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // Without an extension registry, e.g. outside the platform, the list is empty.
        if (registry != null) {
            for (IConfigurationElement element : registry.getConfigurationElementsFor(LOCK_OPERATION_EXTENSION_POINT)) {
                // Elements with another tag are ignored.
                if (LOCK_OPERATION_TAG.equals(element.getName())) {
                    try {
                        operations.add((LockOperation) element.createExecutableExtension(CLASS_ATTRIBUTE));
                    } catch (CoreException | ClassCastException e) {
                        CDOSiriusActivator.getDefault().log(IStatus.ERROR,
                                Messages.LockOperationProvider_lockOperationExtensionParsingError, e);
                    }
                }
            }
        }
        // Unmodifiable, since every caller gets the same list.
        return Collections.unmodifiableList(operations);
    }
}
