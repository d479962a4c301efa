/*
 * Keeps the static exception handler registry in step with the platform extension registry for the
 * exception handler extension point. init subscribes this listener to that point and then
 * registers the contributions already present, after which added and removed add or drop one
 * descriptor per "exceptionhandler" element as bundles come and go. Removal goes by the declared
 * class name, and dispose unsubscribes and empties the shared registry.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.exception;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.Platform;

/**
 * Listens to exception handler extensions and update {@link ISiriusRemoteExceptionHandlerRegistry}
 * accordingly.
 */
public class ISiriusRemoteExceptionHandlerRegistryListener implements IRegistryEventListener {

    /**
     * ID of the extension point.
     */
    public static final String EXCEPTION_HANDLER_EXTENSION_POINT = "fr.brarivan.dsl.viewpoint.collab.exceptionhandler";

    /**
     * Name of the tag used in the extension.
     */
    private static final String EXCEPTION_HANDLER_TAG_EXTENSION = "exceptionhandler";

    /**
     * Initializes the registry listener.
     */
    public void init() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        registry.addListener(this, EXCEPTION_HANDLER_EXTENSION_POINT);
        // Each call appends every current contribution again, since addExtension does not check
        // for duplicates, so init is meant to run once per listener.
        parseInitialContributions();
    }

    @Override
    public void added(IExtension[] extensions) {
        for (final IExtension extension : extensions) {
            parseExtension(extension);
        }
    }

    /**
     * Look for declared extensions and register the contributions.
     */
    public void parseInitialContributions() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        for (final IExtension extension : registry.getExtensionPoint(EXCEPTION_HANDLER_EXTENSION_POINT).getExtensions()) {
            parseExtension(extension);
        }
    }

    @Override
    public void removed(IExtension[] extensions) {
        for (final IExtension extension : extensions) {
            for (final IConfigurationElement elem : extension.getConfigurationElements()) {
                // Elements with any other tag name are skipped, both here and when adding.
                if (EXCEPTION_HANDLER_TAG_EXTENSION.equals(elem.getName())) {
                    // Remove the extensions
                    final String extensionClassName = elem.getAttribute(ISiriusRemoteExceptionHandlerDescriptor.EXCEPTION_HANDLER_ATTRIBUTE_EXTENSION);
                    // Drops only the first registered descriptor whose class name matches, so one
                    // removed element removes one descriptor.
                    ISiriusRemoteExceptionHandlerRegistry.removeExtension(extensionClassName);
                }
            }
        }
    }

    @Override
    public void removed(IExtensionPoint[] extensionPoints) {
        // Do nothing.
    }

    private void parseExtension(final IExtension extension) {
        for (final IConfigurationElement elem : extension.getConfigurationElements()) {
            if (EXCEPTION_HANDLER_TAG_EXTENSION.equals(elem.getName())) {
                // Found a contribution to the extension point
                try {
                    // Building the descriptor only reads the class attribute; the handler class is
                    // instantiated lazily, the first time the registry asks the descriptor for it.
                    ISiriusRemoteExceptionHandlerRegistry.addExtension(new ISiriusRemoteExceptionHandlerDescriptor(elem));
                } catch (IllegalArgumentException e) {
                    // Do nothing.
                }
            }
        }
    }

    @Override
    public void added(IExtensionPoint[] extensionPoints) {
        // Do nothing.
    }

    /**
     * Removes the registry listener and clears the registry.
     */
    public void dispose() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        registry.removeListener(this);
        // Empties the whole registry, including descriptors added by any other caller of
        // addExtension.
        ISiriusRemoteExceptionHandlerRegistry.clearRegistry();
    }
}
