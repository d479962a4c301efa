/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.query;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;

public class EObjectQuery {
	private final EObject eObject;

	public EObjectQuery(EObject eObject) {
		this.eObject = eObject;
	}

	public Session getSession() {
		return SessionManager.INSTANCE.getSession(eObject);
	}

	/** "<EClass name> <name or uid> (<URI>)". */
	public String getGenericDecription() {
		if (eObject == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder(eObject.eClass().getName());
		for (String featureName : new String[] { "name", "uid" }) {
			EStructuralFeature feature = eObject.eClass().getEStructuralFeature(featureName);
			if (feature != null && eObject.eGet(feature) != null) {
				text.append(' ').append(eObject.eGet(feature));
				break;
			}
		}
		if (eObject.eResource() != null) {
			text.append(" (").append(EcoreUtil.getURI(eObject)).append(')');
		}
		return text.toString();
	}
}
