package fr.brarivan.dsl.viewpoint.collab.internal.image;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.image.RemoteImageRegistryService;
import fr.brarivan.dsl.viewpoint.collab.internal.session.SessionHelper;
import fr.brarivan.dsl.viewpoint.collab.model.remoteImage.RemoteImageRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.cdo.common.lob.CDOBlob;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.image.ImageManager;
import org.eclipse.sirius.business.api.query.EObjectQuery;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.image.ImageManagerForWorkspaceResource;
import org.eclipse.sirius.common.tools.api.resource.FileProvider;
import org.eclipse.sirius.tools.api.Messages;
import org.eclipse.sirius.tools.api.SiriusPlugin;

/**
 * {@link ImageManager} used for remote project.
 * 
 */
public class ImageManagerForRemoteCDOResource extends ImageManagerForWorkspaceResource implements ImageManager {
	
	/**
	 * Used with the inherited SLASH to turn Windows separators into forward slashes for file URLs.
	 */
	private static final CharSequence BACK_SLASH = "\\";

	@Override
	public String createFile(EObject contextObject, String simpleImageName, String encodedImage) {
		String pathToImage = null;
		EObjectQuery query = new EObjectQuery(contextObject);
		Session session = query.getSession();

		// In a shared session, the image is stored as a blob in the repository's image registry
		// instead of as a workspace file. Undo and redo are skipped for it below.
		final boolean sharedSession = SessionHelper.isSharedSession(session);
		// if shared session, store image in model
		if (sharedSession) {
			// Get the CDO transaction for this session
			final CDOTransaction cdoTransaction = CDORepositoryManagerRegistry.getRepositoryManager(session).getOrCreateTransaction(session);
			
			final RemoteImageRegistry remoteImageRegistry = RemoteImageRegistryService.INSTANCE
	                .getRemoteImageRegistry(cdoTransaction); 
			
			// First create the uri
			final String key = getImagePathKey(session, simpleImageName);
			// Get given base64 decoded image as byte array
			final byte[] decodedImage = Base64.getDecoder().decode(encodedImage);
			try (final ByteArrayInputStream is = new ByteArrayInputStream(decodedImage)) {
				// Store image
				CDOBlob content = new CDOBlob(is);
				// put replaces any entry with the same key, so reusing an image name overwrites
				// the stored image.
				remoteImageRegistry.getEntries().put(URI.encodeFragment(key, true), content);
				
				// Compute path to image
				pathToImage = key;
			} catch (IOException e) {
				SiriusPlugin.getDefault().error(MessageFormat.format(Messages.UpdateBase64ImageEncodingPreCommitListener_imageCreationFailure, key), e);
			}
		} else {
			pathToImage = super.createFile(contextObject, simpleImageName, encodedImage);
		}

		return pathToImage;
	}

	/**
	 * Returns the key under which an image is stored in the
	 * {@link RemoteImageRegistry} attached to the given session.
	 * 
	 * @param session the session in which the image is created
	 * @param name the unique name of the image
	 * @return the key of the image in the registry, built from the project
	 *         name of the first CDO resource of the session
	 */
	private String getImagePathKey(final Session session, String name) {
		// Uses the first CDOResource among the session resources. get() throws
		// NoSuchElementException if the session has none. For example, first segment "MyProject"
		// and name "logo.png" give "cdo:/MyProject/images/logo.png".
		final URI cdoResourceURI = session.getAllSessionResources().stream()
				.filter(CDOResource.class::isInstance).findFirst().get().getURI();
		final String projectName = cdoResourceURI.segments()[0];
		return new StringBuilder().append("cdo:/").append(projectName).append("/").append("images") //$NON-NLS-1$//$NON-NLS-2$
				.append("/").append(name).toString(); //$NON-NLS-1$
	}

	/**
	 * Shared-session blobs are left in the registry on undo, and nothing is recreated on redo.
	 */
	@Override
	public void undoCreatedFiles(Session session, Map<String, String> usedImagesOfCommand) {
		final boolean sharedSession = SessionHelper.isSharedSession(session);
		if (!sharedSession) {
			super.undoCreatedFiles(session, usedImagesOfCommand);
		}

	}

	@Override
	public void redoCreateFiles(Session session, Map<String, String> usedImagesOfCommand) {
		final boolean sharedSession = SessionHelper.isSharedSession(session);
		if (!sharedSession) {
			super.redoCreateFiles(session, usedImagesOfCommand);
		}
	}
	
	@Override
	public String computeAndConvertPathsToHtmlFromOriginal(EObject contextObject, String
			textWithOriginalImagePaths) {
		String returnedString = textWithOriginalImagePaths;
		EObjectQuery query = new EObjectQuery(contextObject);
		Session session = query.getSession();

		final boolean isSharedSession = SessionHelper.isSharedSession(new EObjectQuery(contextObject).getSession());
		if (isSharedSession) {
			/*
			 * Search all img tags in the string
			 */
			// Create a Pattern object
			final Pattern pattern = Pattern.compile("<img.*?src=\"(.*?)\".*?/>"); //$NON-NLS-1$
			// Now create matcher object.
			final Matcher matcher = pattern.matcher(textWithOriginalImagePaths);
			while (matcher.find()) {
				final String remoteImagePath = matcher.group(1);
				// URLs starting with "http" (which includes "https") are left untouched. Only
				// registry keys and local paths are resolved.
				if (!remoteImagePath.startsWith("http") && !remoteImagePath.startsWith("https")) {//$NON-NLS-1$ //$NON-NLS-2$
					// compute the path of the image
					File imageFile = FileProvider.getDefault().getFile(new Path(remoteImagePath), session);
					// if returned image is not null, replace image path with
					// html used one
					if (imageFile != null) {
						String absoluteFilePath = imageFile.getAbsolutePath();
						if (absoluteFilePath != null) {
							// convert windows format to java format
							absoluteFilePath = absoluteFilePath.replace(BACK_SLASH, SLASH);
							StringBuilder pathForHtml = new StringBuilder("file://");
							pathForHtml.append(absoluteFilePath);
							absoluteFilePath = pathForHtml.toString();
							// Records the HTML path so convertToOriginalPathFromPathUsedForHtml
							// can map it back to the original path.
							htmlToOriginalImagePath.put(absoluteFilePath, remoteImagePath);
							returnedString = replaceString(returnedString, remoteImagePath, absoluteFilePath);
						}
					}
				}
			}
		} else {
			returnedString = super.computeAndConvertPathsToHtmlFromOriginal(contextObject, textWithOriginalImagePaths);
		}
		return returnedString;
	}

	@Override
	public String convertToOriginalPathFromPathUsedForHtml(EObject contextObject, String
			textWithPathForHtml) {
		String returnedString = textWithPathForHtml;
		final boolean isSharedSession = SessionHelper.isSharedSession(new EObjectQuery(contextObject).getSession());
		if (isSharedSession) {
			/*
			 * Search all img tags in the string
			 */
			// Create a Pattern object
			final Pattern pattern = Pattern.compile("<img.*?src=\"(.*?)\".*?/>"); //$NON-NLS-1$
			// Now create matcher object.
			final Matcher matcher = pattern.matcher(textWithPathForHtml);
			while (matcher.find()) {
				String strToReplace = matcher.group(1);
				// Only paths produced earlier by computeAndConvertPathsToHtmlFromOriginal on this
				// instance are found here.
				String originalPath = htmlToOriginalImagePath.get(strToReplace);
				if (originalPath != null) {
					returnedString = replaceString(returnedString, strToReplace, originalPath);
				} else if (!strToReplace.contains("base64")) {
					CDOSiriusActivator.getDefault().log(IStatus.WARNING,
							MessageFormat.format(
									Messages.ImageManagerForWorkspaceResource_errorGettingTheOriginalPath,
									strToReplace, new EObjectQuery(contextObject).getGenericDecription()));
				}
			}
		} else {
			returnedString = super.convertToOriginalPathFromPathUsedForHtml(contextObject, textWithPathForHtml);
		}
		return returnedString;
	}

}
