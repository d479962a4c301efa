/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.api;

import org.eclipse.sirius.ext.base.I18N;
import org.eclipse.sirius.ext.base.I18N.TranslatableMessage;

public final class Messages {
	@TranslatableMessage
	public static String UpdateBase64ImageEncodingPreCommitListener_imageCreationFailure;

	@TranslatableMessage
	public static String ImageManagerForWorkspaceResource_errorGettingTheOriginalPath;

	@TranslatableMessage
	public static String ImageManagerForWorkspaceResource_imageCreationFailure;

	static {
		I18N.initializeMessages(Messages.class, SiriusPlugin.INSTANCE);
	}

	private Messages() {
	}
}
