/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.diagram.business.internal.migration;

import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public final class ViewWithNullElementMigrationParticipant {
	private ViewWithNullElementMigrationParticipant() {
	}

	/** A view whose element is unset (it then defaults to its container's element) while it should be an explicit null. */
	public static boolean needsElementUpdateToExplicitNull(View view) {
		return !view.eIsSet(NotationPackage.eINSTANCE.getView_Element()) && "Note".equals(view.getType());
	}

	public static void updateElementToExplicitNull(View view) {
		view.setElement(null);
	}
}
