/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

public class FileQuery {
	public static final String AIRD = "aird";

	public static final String SRM = "srm";

	public static final String ODESIGN = "odesign";

	private final String fileExtension;

	public FileQuery(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public boolean isSessionResourceFile() {
		return AIRD.equals(fileExtension);
	}

	public boolean isSrmFile() {
		return SRM.equals(fileExtension);
	}

	public boolean isVSMFile() {
		return ODESIGN.equals(fileExtension);
	}
}
