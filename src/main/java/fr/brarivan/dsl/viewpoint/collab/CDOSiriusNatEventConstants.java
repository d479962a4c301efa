package fr.brarivan.dsl.viewpoint.collab;

/**
 * Severity codes for the console log of {@link CDOSiriusActivator#logInConsole(int, String)}.
 */
public final class CDOSiriusNatEventConstants {

    /**
     * The debug severity; below every {@link org.eclipse.core.runtime.IStatus} severity.
     */
    public static final int SEVERITY_DEBUG = -1;

    /**
     * Not instantiable: the class only holds constants.
     */
    private CDOSiriusNatEventConstants() {
        // constants only
    }
}
