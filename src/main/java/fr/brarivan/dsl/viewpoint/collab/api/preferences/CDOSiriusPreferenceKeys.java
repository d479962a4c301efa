package fr.brarivan.dsl.viewpoint.collab.api.preferences;

/**
 * The preference keys of this plug-in (node fr.brarivan.dsl.viewpoint.collab), each with the default
 * value used when neither the instance nor the default scope holds one. Keys are the constant names.
 */
public enum CDOSiriusPreferenceKeys {

    /** Whether a commit description is proposed when committing. */
    PREF_COMPUTE_COMMIT_DESCRITION(Boolean.TRUE.toString()),

    /** Id of the preferred commit description participant; empty for none. */
    PREF_PREFERRED_DESC_PARTICIPANT(""), //$NON-NLS-1$

    /** Host of the default repository. */
    PREF_DEFAULT_REPOSITORY_LOCATION("localhost"), //$NON-NLS-1$

    /** Port of the default repository. */
    PREF_DEFAULT_REPOSITORY_PORT("2036"), //$NON-NLS-1$

    /** Name of the default repository. */
    PREF_DEFAULT_REPOSITORY_NAME("repo1"), //$NON-NLS-1$

    /** Connection type of the default repository, as a ConnectionType literal (TCP, SSL, WS or WSS). */
    PREF_DEFAULT_CONNECTION_TYPE("TCP"), //$NON-NLS-1$

    /** Whether shared representations are created in a separate representations resource. */
    PREF_CREATE_SHARED_REP_IN_SEPARATE_RESOURCE(Boolean.FALSE.toString()),

    /** Largest image that may be uploaded to the repository, in kilobytes (parsed as a long). */
    PREF_MAX_KILOBYTES_IMAGE_SIZE("500"), //$NON-NLS-1$

    /** Time limit of the operations on the repository, in milliseconds (parsed as a long; 0 gives this default). */
    PREF_CDO_SESSION_TIME_OUT("60000"), //$NON-NLS-1$

    /** Whether the transactions use durable locking, so that locks outlive the session. */
    PREF_ENABLE_DURABLE_LOCKING(Boolean.FALSE.toString()),

    /** Whether saving may keep the changes locally instead of committing them (needs durable locking). */
    PREF_ENABLE_SAVE_AND_COMMIT_DECORELATION(Boolean.FALSE.toString()),

    /** Whether the permission authority may ask the server for lock states. */
    PREF_HAVE_COLLAB_PERMISSION_AUTHORITY_ASK_LOCK_STATUS_TO_SERVER(Boolean.TRUE.toString()),

    /** Whether explicit locks are released on commit, like implicit ones. */
    PREF_RELEASE_EXPLICIT_LOCK_ON_COMMIT(Boolean.FALSE.toString()),

    /** Whether a save commits by default. */
    PREF_BY_DEFAULT_COMMIT_ON_SAVE(Boolean.TRUE.toString()),

    /** Whether legacy (non CDO native) model objects are looked for in shared sessions. */
    PREF_LEGACY_MODEL_DETECTION(Boolean.TRUE.toString()),

    /** Whether legacy (non CDO native) model objects are supported. */
    PREF_SUPPORT_LEGACY_MODE(Boolean.FALSE.toString()),

    /** Whether representations may be created in the local analysis of a shared session. */
    PREF_ENABLE_LOCAL_REPRESENTATION_CREATION(Boolean.FALSE.toString());

    /**
     * Always a string: booleans as "true" or "false", numbers in decimal, e.g. "60000" for a
     * one-minute time limit.
     */
    private String defaultValue;

    /**
     * The key stored in the preference node is the constant name, so renaming a constant orphans
     * the values users already saved.
     */
    CDOSiriusPreferenceKeys(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the default value used to initialize this preference.
     * 
     * @return the default value used to initialize this preference
     */
    public String getInitializationDefaultValue() {
        // Used when neither the instance nor the default scope holds a value for the key.
        return defaultValue;
    }
}
