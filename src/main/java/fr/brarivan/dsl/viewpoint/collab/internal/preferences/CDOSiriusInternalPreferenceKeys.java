package fr.brarivan.dsl.viewpoint.collab.internal.preferences;

/**
 * This enum gathers the preference keys associated to a default value that the preference pages contributed by this plug-in use.
 * 
 */
public enum CDOSiriusInternalPreferenceKeys {

    /**
     * The default is stored as the string "false", so readers must parse it as a boolean. The
     * feature stays off until the preference is changed.
     */
    PREF_AUTOMATIC_REFRESH_WITH_ASSOCIATED_SEMANTIC_ELEMENTS(Boolean.FALSE.toString());
    
    private String defaultValue;
    
    CDOSiriusInternalPreferenceKeys(String defaultValue) {
    	this.defaultValue = defaultValue;
    }

    /**
     * Returns the default values used to initialize the preferences used by this plug-in
     * @return the default values used to initialize the preferences used by this plug-in
     */
    public String getInitializationDefaultValue() {
    	return defaultValue;
    }
    
    
}
