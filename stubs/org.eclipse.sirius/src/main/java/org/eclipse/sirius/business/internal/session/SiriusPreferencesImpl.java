/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session;

import org.eclipse.sirius.business.api.session.SiriusPreferences;

public class SiriusPreferencesImpl implements SiriusPreferences {
	/**
	 * These values are kept in memory only, unlike Sirius, which reads them from preference
	 * scopes.
	 */
	private boolean autoRefresh;

	private boolean refreshOnOpening = true;

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public boolean isRefreshOnRepresentationOpening() {
		return refreshOnOpening;
	}

	public void setRefreshOnRepresentationOpening(boolean refresh) {
		this.refreshOnOpening = refresh;
	}
}
