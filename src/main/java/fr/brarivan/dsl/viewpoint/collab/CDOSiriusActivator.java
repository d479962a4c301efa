package fr.brarivan.dsl.viewpoint.collab;

import com.google.common.base.Strings;

import fr.brarivan.dsl.viewpoint.collab.api.commit.description.CommitDescriptionProvider;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.internal.CollabGZIPStreamWrapperProvider;
import fr.brarivan.dsl.viewpoint.collab.internal.SiriusCDOLoggingBridge;
import fr.brarivan.dsl.viewpoint.collab.internal.StreamWrapperProviderRegistry;
import fr.brarivan.dsl.viewpoint.collab.internal.exception.ISiriusRemoteExceptionHandlerRegistryListener;
import fr.brarivan.dsl.viewpoint.collab.internal.image.ImageManagerForRemoteCDOResource;
import fr.brarivan.dsl.viewpoint.collab.internal.lock.extension.LockStrategyRegistryListener;
import fr.brarivan.dsl.viewpoint.collab.internal.mylyn.MylynHelper;
import fr.brarivan.dsl.viewpoint.collab.internal.remotesession.CDOProjectDependencyProvider;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.EclipseLoggingBridge;
import org.eclipse.sirius.business.api.image.ImageManagerProvider;
import org.eclipse.sirius.business.internal.query.ProjectDependencyProviderRegistry;
import org.osgi.framework.BundleContext;

public class CDOSiriusActivator extends EMFPlugin.EclipsePlugin {

    /**
     * The plugin Id.
     */
    public static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab";

    /**
     * The commit description provider activation criterion.
     */
    private static final BooleanSupplier COMMIT_DESC_PROVIDER_ACTIVATOR = () -> getDefault()
            .getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_COMPUTE_COMMIT_DESCRITION);

    /**
     * The preferred commit description provider.
     */
    private static final Supplier<String> PREFERRED_COMMIT_DESC_PARTICIPANT = () -> Strings
            .emptyToNull(getDefault().getCollabPreference(CDOSiriusPreferenceKeys.PREF_PREFERRED_DESC_PARTICIPANT));

    private static final boolean LOG_DEBUG = false;

    private static CDOSiriusActivator plugin;

    private LockStrategyRegistryListener lockStrategyRegistryListener;

    private ISiriusRemoteExceptionHandlerRegistryListener exceptionHandlerRegistryListener;

    private IEclipsePreferences[] preferenceNodes;

    private CommitDescriptionProvider commitDescriptionProvider;

    private CDOProjectDependencyProvider projectDependencyProvider;

    private MylynHelper mylynHelper;

    /**
     * The constructor.
     */
    public CDOSiriusActivator() {
    }

    /**
     * This method is called upon plug-in activation.
     */
    public void start(BundleContext context) throws Exception {
        // The static instance is set before super.start so that anything reached during startup,
        // including the preference suppliers that call getDefault(), sees this activator.
        plugin = this;
        super.start(context);

        // Hook log into Eclipse instead of console tracer
        try {
            // The default Eclipse bridge is removed before adding the Sirius one, so each net4j
            // log entry is not reported twice.
            OMPlatform.INSTANCE.removeLogHandler(EclipseLoggingBridge.INSTANCE);
            OMPlatform.INSTANCE.addLogHandler(SiriusCDOLoggingBridge.INSTANCE);
        } catch (Throwable e) {
            // Never fail to start because of problems while hooking in !!!
        }

        /* Initialize the lock strategy registry listener */
        lockStrategyRegistryListener = new LockStrategyRegistryListener();
        lockStrategyRegistryListener.init();

        exceptionHandlerRegistryListener = new ISiriusRemoteExceptionHandlerRegistryListener();
        exceptionHandlerRegistryListener.init();

        /* Initialize the commit description provider */
        commitDescriptionProvider = new CommitDescriptionProvider(COMMIT_DESC_PROVIDER_ACTIVATOR,
                PREFERRED_COMMIT_DESC_PARTICIPANT);
        commitDescriptionProvider.init(Platform.getExtensionRegistry());

        IEclipsePreferences defaultPreferences = DefaultScope.INSTANCE.getNode(PLUGIN_ID);
        IEclipsePreferences instancePreferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
        // Note: prefer values from the workspace rather than shipped defaults.
        preferenceNodes = new IEclipsePreferences[] { instancePreferences, defaultPreferences };
        // Boolean.getBoolean reads a JVM system property, not a preference: the GZIP stream
        // wrapper is registered only when that property is exactly "true", ignoring case.
        if (Boolean.getBoolean("fr.brarivan.dsl.viewpoint.collab.stream.gzip")) { //$NON-NLS-1$
            StreamWrapperProviderRegistry.addStreamWrapperProvider(new CollabGZIPStreamWrapperProvider());
        }

        // Propagate the wss ssl parameters from the prefixed ssl properties
        hookNet4jWssSslContextFactory();

        ImageManagerProvider.setImageManager(new ImageManagerForRemoteCDOResource());
        projectDependencyProvider = new CDOProjectDependencyProvider();
        ProjectDependencyProviderRegistry.getDefault().registerProjectDependencyProvider(projectDependencyProvider);
    }

    @SuppressWarnings("nls")
    private void hookNet4jWssSslContextFactory() {
        transferSystemPropertyValue("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trustall",
                "org.eclipse.net4j.internal.wss.ssl.trustall");

        transferSystemPropertyValue(
                "fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.endpointIdentificationAlgorithm",
                "org.eclipse.net4j.internal.wss.ssl.endpointIdentificationAlgorithm");

        transferSystemPropertyValue("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.passphrase",
                "org.eclipse.net4j.internal.wss.ssl.passphrase");

        transferSystemPropertyValue("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trust",
                "org.eclipse.net4j.internal.wss.ssl.trust");

        transferSystemPropertyValue("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trust.type",
                "org.eclipse.net4j.internal.wss.ssl.trust.type");

        transferSystemPropertyValue(
                "fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trust.manager.factory.algorithm",
                "org.eclipse.net4j.internal.wss.ssl.trust.manager.factory.algorithm");
    }

    /**
     * Copies a system property to another key only when the source key is set, so an absent source
     * never clears or overwrites a value already present under the target key.
     */
    private void transferSystemPropertyValue(String sourceKey, String targetKey) {
        String value = System.getProperty(sourceKey);
        if (value != null) {
            System.setProperty(targetKey, value);
        }
    }

    public CommitDescriptionProvider getCommitDescriptionProvider() {
        return commitDescriptionProvider;
    }

    public String getCollabPreference(CDOSiriusPreferenceKeys preferenceKey, String defaultValue) {
        return Platform.getPreferencesService().get(preferenceKey.name(), defaultValue, preferenceNodes);
    }

    public String getCollabPreference(CDOSiriusPreferenceKeys preferenceKey) {
        return Platform.getPreferencesService().get(preferenceKey.name(), preferenceKey.getInitializationDefaultValue(),
                preferenceNodes);
    }

    /**
     * An empty or missing value gives defaultValue; any other text is parsed with Boolean's rule,
     * so only "true", ignoring case, gives true.
     */
    public Boolean getBooleanCollabPreference(CDOSiriusPreferenceKeys preferenceKey, boolean defaultValue) {
        String value = getCollabPreference(preferenceKey, ""); //$NON-NLS-1$
        if ("".equals(value)) { //$NON-NLS-1$
            return defaultValue;
        }
        return new Boolean(value);
    }

    /**
     * With no explicit default, the key's initialization default is used; a missing value that is
     * not "true" gives false.
     */
    public Boolean getBooleanCollabPreference(CDOSiriusPreferenceKeys preferenceKey) {
        return new Boolean(getCollabPreference(preferenceKey));
    }

    /**
     * An empty or missing value gives defaultValue; any other text must parse as a long, or
     * NumberFormatException is thrown.
     */
    public Long getLongCollabPreference(CDOSiriusPreferenceKeys preferenceKey, long defaultValue) {
        String value = getCollabPreference(preferenceKey, ""); //$NON-NLS-1$
        if ("".equals(value)) { //$NON-NLS-1$
            return defaultValue;
        }
        return new Long(value);
    }

    /**
     * Throws NumberFormatException when the stored value, or the key's initialization default,
     * does not parse as a long.
     */
    public Long getLongCollabPreference(CDOSiriusPreferenceKeys preferenceKey) {
        return new Long(getCollabPreference(preferenceKey));
    }

    /**
     * Writes go only to the instance (workspace) scope, which is the first node searched on reads,
     * so a written value overrides the shipped default.
     */
    public void putCollabPreference(CDOSiriusPreferenceKeys preferenceKey, String value) {
        InstanceScope.INSTANCE.getNode(PLUGIN_ID).put(preferenceKey.name(), value);
    }

    public void putBooleanCollabPreference(CDOSiriusPreferenceKeys preferenceKey, boolean value) {
        InstanceScope.INSTANCE.getNode(PLUGIN_ID).putBoolean(preferenceKey.name(), value);
    }

    public void putLongCollabPreference(CDOSiriusPreferenceKeys preferenceKey, long value) {
        InstanceScope.INSTANCE.getNode(PLUGIN_ID).putLong(preferenceKey.name(), value);
    }

    /**
     * This method is called when the plug-in is stopped.
     */
    public void stop(BundleContext context) throws Exception {
        // Back to console logger.
        try {
            // Only the Sirius bridge is removed; the default Eclipse bridge taken off in start is
            // not put back.
            OMPlatform.INSTANCE.removeLogHandler(SiriusCDOLoggingBridge.INSTANCE);
        } catch (Throwable t) {
            // Never fail to stop because of problems while hooking out !
        }
        // Disposal assumes start completed; if start failed before these fields were set, they are
        // null and stop throws NullPointerException.
        commitDescriptionProvider.dispose();
        commitDescriptionProvider = null;
        lockStrategyRegistryListener.dispose();
        lockStrategyRegistryListener = null;
        exceptionHandlerRegistryListener.dispose();
        exceptionHandlerRegistryListener = null;
        ProjectDependencyProviderRegistry.getDefault().unregisterProjectDependencyProvider(projectDependencyProvider);
        projectDependencyProvider = null;
        super.stop(context);
        // Cleared last, after super.stop, so getDefault() returns null only once the bundle is
        // fully stopped.
        plugin = null;
    }

    /**
     * Returns the shared instance.
     */
    public static CDOSiriusActivator getDefault() {
        return plugin;
    }

    /**
     * Logs a debug message (with an optional throwable).
     * 
     * @param message
     *            the message to log
     * @param throwable
     *            the throwable to log
     */
    public void logForDebug(String message, Exception throwable) {
        // LOG_DEBUG is a compile-time false constant, so this block never runs unless the constant
        // is changed.
        if (LOG_DEBUG) {
            logInConsole(CDOSiriusNatEventConstants.SEVERITY_DEBUG, "DEBUG:" + message); //$NON-NLS-1$
            if (throwable != null) {
                logInConsole(CDOSiriusNatEventConstants.SEVERITY_DEBUG, "This was caused by:"); //$NON-NLS-1$
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Logs a debug message.
     * 
     * @param message
     *            the message to log
     */
    public void logForDebug(String message) {
        logForDebug(message, null);
    }

    /**
     * Logs a message using the underlying platform platform.
     * 
     * @param severity
     *            the log severity
     * @param message
     *            the message to log
     */
    public void log(int severity, String message) {
        IStatus status = new Status(severity, CDOSiriusActivator.PLUGIN_ID, message);
        getLog().log(status);
    }

    /**
     * Logs a message using the underlying platform platform.
     * 
     * @param severity
     *            the log severity
     * @param message
     *            the message to log
     * @param throwable
     *            the related throwable
     */
    public void log(int severity, String message, Exception throwable) {
        IStatus status = new Status(severity, CDOSiriusActivator.PLUGIN_ID, message, throwable);
        getLog().log(status);
    }

    /**
     * Logs a message to the console output, only when the debug system property is set.
     * 
     * @param severity
     *            the log severity
     * @param message
     *            the message to log
     */
    public void logInConsole(int severity, String message) {
        // Console output also needs the system property viewpoint.collab.debug to be exactly
        // "true".
        try {
            /* if disable: not logged in console */
            if ("true".equals(System.getProperty("viewpoint.collab.debug"))) { //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println(message);
            }
        } catch (SecurityException e) {
            // In case AccessControlException is thrown when accessing System
            // properties, do not log anything to the console.
        }
    }

    public MylynHelper getMylynHelper() {
        return mylynHelper;
    }

    public void setMylynHelper(MylynHelper mylynHelper) {
        this.mylynHelper = mylynHelper;
    }

    /**
     * EMF plugin wrapper whose resource locator is the running activator; getPluginResourceLocator
     * returns null when the bundle is not started.
     */
    public static class CDOSiriusPlugin extends EMFPlugin {
        /**
         * Keep track of the singleton.
         */
        public static final CDOSiriusPlugin INSTANCE = new CDOSiriusPlugin();

        public CDOSiriusPlugin() {
            // Passes no delegate resource locators, so resources are looked up only through this
            // plugin.
            super(new ResourceLocator[] {});
        }

        @Override
        public ResourceLocator getPluginResourceLocator() {
            return plugin;
        }

        public static CDOSiriusActivator getPlugin() {
            return plugin;
        }
    }
}
