/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.api.command.ui;

public interface UICallBack {
	void openError(String title, String message);
}
