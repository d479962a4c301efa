/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.resource.parser;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;

public class RepresentationsFileXMIHelper extends XMIHelperImpl {
	public RepresentationsFileXMIHelper(XMLResource resource) {
		super(resource);
	}
}
