/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;

public interface SessionService {
	void putCustomData(String key, EObject associatedInstance, EObject data);

	Collection<EObject> getCustomData(String key, EObject associatedInstance);

	void removeCustomData(String key, EObject associatedInstance);
}
