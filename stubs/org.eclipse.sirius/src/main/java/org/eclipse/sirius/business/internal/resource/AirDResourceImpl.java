/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.resource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.sirius.business.internal.resource.parser.RepresentationsFileXMIHelper;

/** XMI resource of .aird and .srm files. */
public class AirDResourceImpl extends XMIResourceImpl {
	protected URI resourceURI;

	public AirDResourceImpl(URI uri) {
		super(uri);
		this.resourceURI = uri;
	}

	@Override
	public void setURI(URI uri) {
		super.setURI(uri);
		this.resourceURI = uri;
	}

	@Override
	protected XMLHelper createXMLHelper() {
		return new RepresentationsFileXMIHelper(this);
	}
}
