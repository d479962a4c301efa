package fr.brarivan.dsl.viewpoint.collab.internal.exception;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.exception.DefaultSiriusRemoteExceptionHandler;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ISiriusRemoteExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registry containing the {@link ISiriusRemoteExceptionHandlerDescriptor}.
 */
public final class ISiriusRemoteExceptionHandlerRegistry {

    /**
     * Known extensions.
     */
    private static final List<ISiriusRemoteExceptionHandlerDescriptor> EXTENSIONS = new ArrayList<ISiriusRemoteExceptionHandlerDescriptor>();

    /**
     * Default handler used when no contribution can handle the repository manager.
     */
    private static ISiriusRemoteExceptionHandler defaultExceptionHandler = new DefaultSiriusRemoteExceptionHandler();

    /**
     * Hidden constructor.
     */
    private ISiriusRemoteExceptionHandlerRegistry() {
    }

    /**
     * Add a new {@link ISiriusRemoteExceptionHandlerDescriptor} at the end of the handlers list.
     * 
     * @param extension
     *            A new extension.
     */
    public static void addExtension(ISiriusRemoteExceptionHandlerDescriptor extension) {
        // No duplicate check: adding the same class twice keeps two entries.
        EXTENSIONS.add(extension);
    }

    /**
     * Clear the registry.
     */
    public static void clearRegistry() {
        EXTENSIONS.clear();
    }

    /**
     * Return an {@link ISiriusRemoteExceptionHandler} able to manage errors triggered by the specified
     * {@link CDORepositoryManager}'s session. The last matching contribution wins.
     * 
     * @param repositoryManager
     *            A {@link CDORepositoryManager}.
     * @return the {@link ISiriusRemoteExceptionHandler}.
     */
    public static ISiriusRemoteExceptionHandler getExceptionHandler(CDORepositoryManager repositoryManager) {
        // Returned when the list is empty or no contribution accepts the manager.
        ISiriusRemoteExceptionHandler matchingExceptionHandler = defaultExceptionHandler;

        // Every descriptor is checked in the order they were added. A later match overwrites an
        // earlier one, so the last accepting contribution wins.
        for (ISiriusRemoteExceptionHandlerDescriptor descriptor : EXTENSIONS) {
            // Contributions whose handler could not be created return null and are skipped. Each
            // call retries their creation.
            if (descriptor.getExceptionHandler() != null && descriptor.getExceptionHandler().canHandle(repositoryManager)) {
                matchingExceptionHandler = descriptor.getExceptionHandler();
            }
        }
        return matchingExceptionHandler;
    }

    /**
     * Remove the {@link ISiriusRemoteExceptionHandlerDescriptor} corresponding to the specified class.
     * 
     * @param extensionClassName
     *            A class name.
     */
    public static void removeExtension(String extensionClassName) {
        boolean extensionRemoved = false;
        Iterator<ISiriusRemoteExceptionHandlerDescriptor> extensions = EXTENSIONS.iterator();
        // Stops at the first match, so only one descriptor is removed per call, even if the same
        // class name was added several times.
        while (extensions.hasNext() && !extensionRemoved) {
            ISiriusRemoteExceptionHandlerDescriptor extension = extensions.next();
            if (extensionClassName.equals(extension.getExtensionClassName())) {
                extensions.remove();
                extensionRemoved = true;
            }
        }
    }

}
