package fr.brarivan.dsl.viewpoint.collab.internal.session;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.RepositoryConnectionException;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.api.remotesession.CollaborativeSession;

import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.internal.cdo.object.CDOLegacyWrapper;
import org.eclipse.sirius.business.api.session.Session;

/**
 * Helpers methods for sessions.
 *
 */
public final class SessionHelper {

	public static final String LEGACY_SUPPORT_INCONSISTENCY_MESSAGE = Messages.SessionHelper_legacySupportInconsistencyMessage;
	public static final String LEGACY_SUPPORT_REFER_TO_DOC_MESSAGE = Messages.SessionHelper_legacySupportReferToDocMessage;

	private SessionHelper() {

	}

	/**
	 * Checks if the model held by the given session respects the legacy mode
	 * consistency, if this check is active.<br>
	 * If legacy data are found, a warning message is logged.
	 * 
	 * @param session
	 *            the session to check
	 * @return <code>true</code> if no legacy data are found, <code>false</code>
	 *         otherwise (when a problem is detected its related information is
	 *         added to the logged message).
	 */
	public static boolean checkLegacyModelConsistency(final CollaborativeSession session) {
		// Stays true when the checks are disabled, so a disabled check always reports the model as
		// consistent.
		boolean isLegacyModeConsistent = true;
		if (needLegacyChecks()) {
			// Only CDO resources are scanned; every object in them is visited, and each
			// legacy-wrapped object's EClass, then EPackage, is deduplicated so each package is
			// listed once.
			List<EPackage> legacyPackages = session.getSemanticResources().stream().filter(CDOResource.class::isInstance).map(
					Resource::getAllContents)
					.flatMap(it -> StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false))
					.filter(obj -> CDOUtil.getCDOObject(obj) instanceof CDOLegacyWrapper).map(EObject::eClass)
					.distinct().map(EClassifier::getEPackage).distinct().collect(Collectors.toList());
			// An empty list means no legacy-wrapped object was found in any CDO semantic resource.
			isLegacyModeConsistent = legacyPackages.isEmpty();
			if (!isLegacyModeConsistent) {
				final StringBuilder sb = new StringBuilder();
				sb.append(LEGACY_SUPPORT_INCONSISTENCY_MESSAGE);
				sb.append(System.lineSeparator());
				sb.append(Messages.SessionHelper_legacyFoundPackagesMessage);
				for (final EPackage ePackage : legacyPackages) {
					// Each offending package appears on its own line by namespace URI, between the
					// inconsistency message and the pointer to the documentation.
					sb.append(System.lineSeparator()).append(" - ").append(ePackage.getNsURI());
				}
				sb.append(System.lineSeparator()).append(LEGACY_SUPPORT_REFER_TO_DOC_MESSAGE);
				// Logged as a warning; the check only reports and never blocks the session.
				CDOSiriusActivator.getDefault().log(IStatus.WARNING, sb.toString());
			}
		}
		return isLegacyModeConsistent;
	}

	/**
	 * Returns <code>true</code> if the legacy session checks are necessary, that
	 * is the legacy detection is enabled and the legacy support is disabled,
	 * <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the legacy session check is necessary.
	 */
	private static boolean needLegacyChecks() {
		// Checks run only when detection is on and legacy support is off; with legacy support on,
		// legacy objects are expected and not reported.
		if (CDOSiriusActivator.getDefault().getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_LEGACY_MODEL_DETECTION)
				&& !CDOSiriusActivator.getDefault().getBooleanCollabPreference(CDOSiriusPreferenceKeys.PREF_SUPPORT_LEGACY_MODE)) {
			return true;
		}
		return false;
	}

	/**
	 * A session is shared when it is collaborative and holds at least one CDO resource; any other
	 * session type returns false.
	 */
	public static boolean isSharedSession(final Session session) {
		if (session instanceof CollaborativeSession) {
			final CollaborativeSession collaborativeSession = (CollaborativeSession) session;
			try {
				// findAny stops at the first CDO resource, so the whole resource list is not
				// walked.
				return collaborativeSession.getAllSessionResources().stream().filter(CDOResource.class::isInstance)
						.findAny().isPresent();
			} catch (final RepositoryConnectionException e) {
				// The session isn't valid any longer, it is considered as not shared.
				return false;
			}

		}
		return false;
	}

}
