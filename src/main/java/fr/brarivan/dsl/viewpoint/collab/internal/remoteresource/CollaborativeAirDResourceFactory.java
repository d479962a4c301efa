package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.sirius.business.internal.resource.AirDResourceFactory;

/**
 * Factory which will be used to create Viewpoint Resources with CDO Customized conditions.
 * 
 *
 */
public class CollaborativeAirDResourceFactory extends AirDResourceFactory {

    @Override
    protected XMIResource doCreateAirdResourceImpl(URI uri) {
        // Loaded representation files get the helper that checks remote resource references during
        // parsing.
        return new CollaborativeAirDResourceImpl(uri);
    }

}
