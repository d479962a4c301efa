/* Stand-in for org.eclipse.ui.progress.UIJob: only what fr.brarivan.dsl.viewpoint.collab calls. No workbench runs
   here, so the work runs on the job's own thread. */
package org.eclipse.ui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

public abstract class UIJob extends Job {
    public UIJob(String name) {
        super(name);
    }

    public abstract IStatus runInUIThread(IProgressMonitor monitor);

    @Override
    public final IStatus run(IProgressMonitor monitor) {
        return runInUIThread(monitor);
    }
}
