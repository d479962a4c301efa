/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.resource;

public final class ImageFileFormat {
	public static final ImageFileFormat BMP = new ImageFileFormat("BMP");

	public static final ImageFileFormat GIF = new ImageFileFormat("GIF");

	public static final ImageFileFormat JPG = new ImageFileFormat("JPG");

	public static final ImageFileFormat JPEG = new ImageFileFormat("JPEG");

	public static final ImageFileFormat PNG = new ImageFileFormat("PNG");

	public static final ImageFileFormat SVG = new ImageFileFormat("SVG");

	public static final ImageFileFormat[] VALUES = { BMP, GIF, JPG, JPEG, PNG, SVG };

	private final String name;

	private ImageFileFormat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
