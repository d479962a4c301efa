/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.api.permission;

public enum LockStatus {
	NOT_LOCKED, LOCKED_BY_ME, LOCKED_BY_OTHER, LOCKED_PERMANENTLY
}
