/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.editing;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/** Contributed through org.eclipse.sirius.common.editingDomainFactory (element editingDomainFactory, attributes class, override). */
public interface IEditingDomainFactory {
	TransactionalEditingDomain createEditingDomain();

	TransactionalEditingDomain createEditingDomain(ResourceSet resourceSet);

	TransactionalEditingDomain getEditingDomain(ResourceSet resourceSet);
}
