package fr.brarivan.dsl.viewpoint.collab.api.editingdomain;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.common.tools.api.editing.FileStatusPrecommitListener;

/**
 * Specialisation of {@link FileStatusPrecommitListener} to handle the
 * special {@link org.eclipse.emf.cdo.eresource.CDOResource} type. <br>
 * a <code>CDOResource</code> must not be considered by status listener.
 */
public class CDOFileStatusPrecommitListener extends FileStatusPrecommitListener {

    /*
     * (non-Javadoc)
     * @see org.eclipse.sirius.common.tools.api.editing.FileStatusPrecommitListener#resourceChange(org.eclipse.emf.ecore.resource.Resource, org.eclipse.emf.common.notify.Notification)
     */
    @Override
    protected boolean resourceChange(Resource resource, Notification notif) {
        /*
         * A CDOResource is not "serializable" by itself, so it is excluded by its exact type.
         */
        if (resource instanceof CDOResource) {
            // Returning false keeps CDO resources out of the parent listener's file status
            // handling.
            return false;
        }
        // All other resources go through the inherited handling unchanged.
        return super.resourceChange(resource, notif);
    }

}
