package fr.brarivan.dsl.viewpoint.collab.api.util;

import org.eclipse.sirius.business.api.session.Session;

/**
 * This class encapsulates preference saving. The idea is that when you connect to a remote, you can
 * choose to save current preferences into the new collaborative session.
 * 
 */
public class SiriusPreferencesSaver {

	/**
	 * When false, savePreferences leaves the session untouched.
	 */
	private boolean projectSpecificSettings;

	private boolean autoRefresh;

	private boolean refreshAtOpening;

	/**
	 * Construct the preference saver.
	 * 
	 * @param projectSpecificSettings
	 *            the flag indicating that the preferences should be set in the given session
	 * @param autoRefresh
	 *            the value of the auto refresh setting
	 * @param refreshAtOpening
	 *            the value of the refresh at opening setting.
	 */
	public SiriusPreferencesSaver(boolean projectSpecificSettings, boolean autoRefresh, boolean refreshAtOpening) {
		this.projectSpecificSettings = projectSpecificSettings;
		this.autoRefresh = autoRefresh;
		this.refreshAtOpening = refreshAtOpening;
	}

	/**
	 * Save given preferences in the provided session if flag is toggled.
	 * 
	 * @param session
	 *            the session in which to save the refresh and auto refresh preferences.
	 */
	public void savePreferences(Session session) {
		// A null session is ignored, as is a disabled projectSpecificSettings flag.
		if (session != null) {
			if (projectSpecificSettings) {
				session.getSiriusPreferences().setAutoRefresh(autoRefresh);
				session.getSiriusPreferences().setRefreshOnRepresentationOpening(refreshAtOpening);
			}
		}
	}

}
