/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint.provider;

import org.eclipse.sirius.tools.api.command.ui.UICallBack;

/** Headless: no UI call back. */
public final class SiriusEditPlugin {
	private static final SiriusEditPlugin PLUGIN = new SiriusEditPlugin();

	private UICallBack uiCallback;

	public static SiriusEditPlugin getPlugin() {
		return PLUGIN;
	}

	public UICallBack getUiCallback() {
		return uiCallback;
	}

	public void setUiCallback(UICallBack uiCallback) {
		this.uiCallback = uiCallback;
	}
}
