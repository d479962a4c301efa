/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.image;

import org.eclipse.sirius.business.internal.image.ImageManagerForWorkspaceResource;

public final class ImageManagerProvider {
	private static ImageManager imageManager;

	private ImageManagerProvider() {
	}

	public static synchronized ImageManager getImageManager() {
		if (imageManager == null) {
			imageManager = new ImageManagerForWorkspaceResource();
		}
		return imageManager;
	}

	public static synchronized void setImageManager(ImageManager manager) {
		imageManager = manager;
	}
}
