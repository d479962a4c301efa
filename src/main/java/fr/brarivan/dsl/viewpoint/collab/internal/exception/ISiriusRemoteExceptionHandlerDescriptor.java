package fr.brarivan.dsl.viewpoint.collab.internal.exception;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.exception.ISiriusRemoteExceptionHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;

/**
 * Immutable descriptor of the Sirius Remote ExceptionHandler extension point.
 */
public class ISiriusRemoteExceptionHandlerDescriptor {

    /** Name of the attribute declaring the exception handler class. */
    public static final String EXCEPTION_HANDLER_ATTRIBUTE_EXTENSION = "class"; //$NON-NLS-1$

    /**
     * The configuration element from the plugin.xml.
     */
    private final IConfigurationElement element;

    /**
     * Custom exception handler classname.
     */
    private final String extensionClassName;

    /**
     * Created {@link ISiriusRemoteExceptionHandler} from custom plugin.xml.
     */
    private ISiriusRemoteExceptionHandler extension;

    /**
     * Constructor.
     * 
     * @param configuration
     *            The configuration element from the plugin.xml that declares an {@link ISiriusRemoteExceptionHandler}.
     */
    public ISiriusRemoteExceptionHandlerDescriptor(IConfigurationElement configuration) {
        this.element = configuration;
        // Read once here so removeExtension can match this descriptor by class name without
        // instantiating the handler.
        this.extensionClassName = configuration.getAttribute(EXCEPTION_HANDLER_ATTRIBUTE_EXTENSION);
    }

    /**
     * Get exception handler type.
     * 
     * @return Declared exception handler class.
     */
    public String getExtensionClassName() {
        return extensionClassName;
    }

    /**
     * Get exception handler instance.
     * 
     * @return Created {@link ISiriusRemoteExceptionHandler}.
     */
    public ISiriusRemoteExceptionHandler getExceptionHandler() {
        // Lazy creation, so the handler class is loaded only on first request. If creation fails,
        // the field stays null; every later call retries and logs again, and callers get null.
        if (extension == null) {
            try {
                extension = (ISiriusRemoteExceptionHandler) element.createExecutableExtension(EXCEPTION_HANDLER_ATTRIBUTE_EXTENSION);
            } catch (CoreException e) {
                // Logged, not thrown, so one broken contribution cannot stop handler lookup.
                CDOSiriusActivator.getDefault().log(IStatus.ERROR, Messages.ISiriusRemoteExceptionHandlerDescriptor_contributionInstanciationError, e);
            }
        }
        return extension;
    }

}
