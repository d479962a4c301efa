package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.api.CDOAuthenticationManager;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo;

/**
 * Static holder for the single authentication manager used for OpenIDConnect; it keeps no other
 * state and cannot be instantiated.
 */
public final class OpenIDConnectAuthenticationManagerProvider {

    /**
     * Abstract authentication manager using the configured OpenIDConnect server to retrieve
     * credentials.
     * <p>
     * Authentication info is expected to be provided through
     * {@link #setAuthenticationInfo(OpenIDAuthenticationInfo)}.
     * </p>
     */
    public interface IOpenIDConnectAuthenticationManager extends CDOAuthenticationManager {

        /**
         * Sets the OpenIDConnect authentication info to use.
         * 
         * @param openIDConnectAuthenticationInfo
         *            the new OpenIDConnect authentication info.
         */
        void setAuthenticationInfo(OpenIDAuthenticationInfo openIDConnectAuthenticationInfo);
    }

    /**
     * Holds the one manager shared by all callers; null until set, and setting it again replaces
     * the previous one.
     */
    private static IOpenIDConnectAuthenticationManager openIdConnectAuthenticationManager;

    /**
     * Not instantiable.
     */
    private OpenIDConnectAuthenticationManagerProvider() {
        // Prevents instantiation
    }

    /**
     * Sets the authentication manager to use.
     * 
     * @param authenticationManager
     *            the authentication manager to use, can be <code>null</code>.
     */
    public static void setAuthenticationManager(
            IOpenIDConnectAuthenticationManager authenticationManager) {
        // Passing null clears the manager, so later getAuthenticationManager calls return null.
        openIdConnectAuthenticationManager = authenticationManager;
    }

    /**
     * Returns the configured authentication manager.
     * 
     * @return the configured authentication manager to use, can be <code>null</code>.
     */
    public static IOpenIDConnectAuthenticationManager getAuthenticationManager() {
        // Callers must handle null, since nothing here forces a manager to be set before use.
        return openIdConnectAuthenticationManager;
    }

}
