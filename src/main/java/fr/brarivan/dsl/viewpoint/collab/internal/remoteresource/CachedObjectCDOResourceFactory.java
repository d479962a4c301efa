package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.impl.EresourceFactoryImpl;

/** Eresource factory override (plugin.xml, org.eclipse.emf.ecore.factory_override): CDO resources cache their objects by id. */
public class CachedObjectCDOResourceFactory extends EresourceFactoryImpl {
	@Override
	public CDOResource createCDOResource() {
		// Every CDO resource made through the Eresource factory is the caching subclass, never the
		// plain resource.
		return new CachedObjectCDOResourceImpl();
	}
}
