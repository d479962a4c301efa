package fr.brarivan.dsl.viewpoint.collab.internal.representation;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.business.internal.representation.DRepLocationRuleForLocalResource;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * Extension of {@link DRepLocationRuleForLocalResource} to apply on airdResource with the "cdo" scheme.
 * Representations are stored in the aird resource itself unless their creation in a separate resource is
 * requested by system property or preference.
 */
@SuppressWarnings("restriction")
public class DRepLocationRuleForCDOResource extends DRepLocationRuleForLocalResource {

	@Override
	public boolean providesURI(DRepresentation rep, Resource dViewResource) {
		// Applies only to aird resources whose URI scheme is exactly "cdo".
		return "cdo".equals(dViewResource.getURI().scheme());
	}

	@Override
	public URI getResourceURI(DRepresentation rep, Resource airdResource) {
		URI repResourceURI = null;

		// Either source alone is enough; Boolean.getBoolean treats only "true", ignoring case, as
		// set.
		if (Boolean.getBoolean("forceCreateSharedRepresentationInSeparateResource")
				|| CDOSiriusActivator.getDefault().getBooleanCollabPreference(
						CDOSiriusPreferenceKeys.PREF_CREATE_SHARED_REP_IN_SEPARATE_RESOURCE)) {
			repResourceURI = getDedicatedRepResourceURI(rep, airdResource);
		} else {
			repResourceURI = airdResource.getURI();
		}

		return repResourceURI;
	}

	@Override
	protected boolean existsResource(URI uri, ResourceSet resourceSet) {
		// Existence is checked through the resource set's URI converter, so the URI handlers
		// registered there decide it.
		return resourceSet.getURIConverter().exists(uri, null);
	}

	@Override
	public Boolean isARepresentationFileExtension(String fileExtension) {
		// Only lowercase "srm" matches; a null extension returns false.
		if ("srm".equals(fileExtension)) {
			return true;
		} else {
			return false;
		}
	}
}
