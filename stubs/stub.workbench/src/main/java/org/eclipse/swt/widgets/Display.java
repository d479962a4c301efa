/* Stand-in for org.eclipse.swt.widgets.Display: only what fr.brarivan.dsl.viewpoint.collab calls. No UI thread
   runs here: asyncExec runs the runnables in order on a job thread. */
package org.eclipse.swt.widgets;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class Display {
    private static Display instance;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final Job pump = new Job("Display.asyncExec") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            for (Runnable r = queue.poll(); r != null; r = queue.poll()) {
                r.run();
            }
            return Status.OK_STATUS;
        }
    };

    private Display() {
        pump.setSystem(true);
    }

    public static synchronized Display getDefault() {
        if (instance == null) {
            instance = new Display();
        }
        return instance;
    }

    /**
     * Unlike SWT, where asyncExec throws once the display is disposed, this stub has no dispose
     * and always queues non-null runnables.
     */
    public void asyncExec(Runnable runnable) {
        if (runnable != null) {
            queue.add(runnable);
            pump.schedule();
        }
    }
}
