/*
 * Background Eclipse job that forwards a representation's frozen or unfrozen state to the CDO lock
 * based permission authority. It looks up the representation's authority in the registry. It acts
 * only when that authority is a read-only wrapper whose wrapped authority is a
 * ComposedPermissionAuthority. The constructor's flag then selects notifyFrozen or notifyUnfrozen
 * on the composed authority's CDO lock based part. In every other case the job does nothing and
 * still reports success.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.internal.ComposedPermissionAuthority;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.sirius.ecore.extender.business.internal.permission.ReadOnlyWrapperPermissionAuthority;
import org.eclipse.sirius.viewpoint.DRepresentation;

/**
 * A simple job which will notify the frozen state of a representation to its CDO lock based
 * permission authority.
 * 
 */
public class FrozenNotificationJob extends Job {

    /** The job's family. */
    public static final String FAMILY = FrozenNotificationJob.class.getName();

    /** The frozen representation. */
    private DRepresentation frozenDRepresentation;

    /** The frozen state to notify. */
    private boolean frozen;

    /**
     * Default constructor.
     * 
     * @param frozenDRepresentation
     *            the frozen representation.
     * @param isFrozen
     *            the frozen state to notify.
     */
    public FrozenNotificationJob(DRepresentation frozenDRepresentation, boolean isFrozen) {
        super(Messages.FrozenNotificationJob_name);
        this.frozenDRepresentation = frozenDRepresentation;
        this.frozen = isFrozen;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // The registry resolves the authority for the representation itself. Any other authority
        // shape falls through without notification.
        IPermissionAuthority permissionAuthority = PermissionAuthorityRegistry.getDefault().getPermissionAuthority(frozenDRepresentation);
        if (permissionAuthority instanceof ReadOnlyWrapperPermissionAuthority) {
            ReadOnlyWrapperPermissionAuthority readOnlyWrapperPermissionAuthority = (ReadOnlyWrapperPermissionAuthority) permissionAuthority;
            IPermissionAuthority wrappedAuthority = readOnlyWrapperPermissionAuthority.getWrappedAuthority();
            if (wrappedAuthority instanceof ComposedPermissionAuthority) {
                CDOLockBasedPermissionAuthority cdoLockBasedPermissionAuthority = ((ComposedPermissionAuthority) wrappedAuthority)
                        .getCDOLockBasedPermissionAuthority();
                // Frozen true calls notifyFrozen and false calls notifyUnfrozen, with the same
                // representation in both cases.
                if (frozen) {
                    cdoLockBasedPermissionAuthority.notifyFrozen(frozenDRepresentation);
                } else {
                    cdoLockBasedPermissionAuthority.notifyUnfrozen(frozenDRepresentation);
                }
            }
        }
        // OK is returned whether or not a notification was sent, and the progress monitor is never
        // checked.
        return Status.OK_STATUS;
    }

    @Override
    public boolean belongsTo(Object family) {
        // A shared family string across all instances lets callers join or cancel every pending
        // frozen-state job at once.
        return FAMILY.equals(family);
    }
}
