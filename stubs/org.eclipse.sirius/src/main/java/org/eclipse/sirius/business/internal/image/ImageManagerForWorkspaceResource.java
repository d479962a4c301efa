/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.image;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.image.ImageManager;
import org.eclipse.sirius.business.api.query.EObjectQuery;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.common.tools.api.resource.FileProvider;
import org.eclipse.sirius.tools.api.Messages;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/** Images as files of the "images" folder of the session's project; HTML uses file:// paths. */
public class ImageManagerForWorkspaceResource implements ImageManager {
	protected static final String SLASH = "/";

	protected static final String IMAGES_FOLDER = "images";

	private static final Pattern IMG_SRC = Pattern.compile("<img.*?src=\"(.*?)\".*?/?>");

	protected Map<String, String> htmlToOriginalImagePath = new HashMap<>();

	public String createFile(EObject contextObject, String simpleImageName, String encodedImage) {
		IProject project = project(new EObjectQuery(contextObject).getSession());
		if (project == null) {
			return null;
		}
		byte[] bytes = Base64.getDecoder().decode(encodedImage);
		try {
			IFolder folder = project.getFolder(IMAGES_FOLDER);
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
			IFile file = folder.getFile(simpleImageName);
			String base = simpleImageName.contains(".") ? simpleImageName.substring(0, simpleImageName.lastIndexOf('.')) : simpleImageName;
			String ext = simpleImageName.contains(".") ? simpleImageName.substring(simpleImageName.lastIndexOf('.')) : "";
			for (int i = 1; file.exists() && !sameContent(file, bytes); i++) {
				file = folder.getFile(base + "_" + i + ext);
			}
			if (!file.exists()) {
				file.create(new ByteArrayInputStream(bytes), true, null);
			}
			return file.getFullPath().makeRelative().toString();
		} catch (CoreException e) {
			SiriusPlugin.getDefault().error(java.text.MessageFormat.format(String.valueOf(Messages.ImageManagerForWorkspaceResource_imageCreationFailure), simpleImageName), e);
			return null;
		}
	}

	private static boolean sameContent(IFile file, byte[] bytes) {
		try (java.io.InputStream in = file.getContents()) {
			return java.util.Arrays.equals(in.readAllBytes(), bytes);
		} catch (CoreException | java.io.IOException e) {
			return false;
		}
	}

	private static IProject project(Session session) {
		if (session == null || session.getSessionResource() == null) {
			return null;
		}
		URI uri = session.getSessionResource().getURI();
		return uri.isPlatformResource() ? ResourcesPlugin.getWorkspace().getRoot().getProject(URI.decode(uri.segment(1))) : null;
	}

	/** usedImagesOfCommand: workspace path of each created image to its base64 content; undo deletes the files. */
	public void undoCreatedFiles(Session session, Map<String, String> usedImagesOfCommand) {
		for (String path : usedImagesOfCommand.keySet()) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
			try {
				if (file.exists()) {
					file.delete(true, null);
				}
			} catch (CoreException e) {
				SiriusPlugin.getDefault().warning(e.getMessage(), e);
			}
		}
	}

	public void redoCreateFiles(Session session, Map<String, String> usedImagesOfCommand) {
		for (Map.Entry<String, String> entry : usedImagesOfCommand.entrySet()) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(entry.getKey()));
			try {
				if (!file.exists() && entry.getValue() != null) {
					file.create(new ByteArrayInputStream(Base64.getDecoder().decode(entry.getValue())), true, null);
				}
			} catch (CoreException e) {
				SiriusPlugin.getDefault().warning(e.getMessage(), e);
			}
		}
	}

	public String computeAndConvertPathsToHtmlFromOriginal(EObject contextObject, String textWithOriginalImagePaths) {
		if (textWithOriginalImagePaths == null) {
			return null;
		}
		String result = textWithOriginalImagePaths;
		Session session = new EObjectQuery(contextObject).getSession();
		Matcher matcher = IMG_SRC.matcher(textWithOriginalImagePaths);
		while (matcher.find()) {
			String original = matcher.group(1);
			if (original.startsWith("http") || original.startsWith("file:") || original.startsWith("data:")) {
				continue;
			}
			File file = FileProvider.getDefault().getFile(new Path(original), session);
			if (file != null) {
				String html = "file://" + file.getAbsolutePath().replace("\\", SLASH);
				htmlToOriginalImagePath.put(html, original);
				result = replaceString(result, original, html);
			}
		}
		return result;
	}

	public String convertToOriginalPathFromPathUsedForHtml(EObject contextObject, String textWithPathForHtml) {
		if (textWithPathForHtml == null) {
			return null;
		}
		String result = textWithPathForHtml;
		Matcher matcher = IMG_SRC.matcher(textWithPathForHtml);
		while (matcher.find()) {
			String html = matcher.group(1);
			String original = htmlToOriginalImagePath.get(html);
			if (original != null) {
				result = replaceString(result, html, original);
			} else if (html.startsWith("file://") && !html.contains("base64")) {
				SiriusPlugin.getDefault().warning(java.text.MessageFormat.format(String.valueOf(Messages.ImageManagerForWorkspaceResource_errorGettingTheOriginalPath),
						html, new EObjectQuery(contextObject).getGenericDecription()), null);
			}
		}
		return result;
	}

	/** Replaces the src="from" attributes of text by src="to". */
	protected String replaceString(String text, String from, String to) {
		return text.replace("src=\"" + from + "\"", "src=\"" + to + "\"");
	}
}
