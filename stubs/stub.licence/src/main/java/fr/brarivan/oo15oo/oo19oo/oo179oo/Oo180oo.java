/* Stand-in for the licence manager: only what fr.brarivan.dsl.viewpoint.collab calls. It always refuses. */
package fr.brarivan.oo15oo.oo19oo.oo179oo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class Oo180oo {
    private static final Oo180oo DEFAULT = new Oo180oo();

    private Oo180oo() {
    }

    public static Oo180oo getDefault() {
        return DEFAULT;
    }

    public Oo43236oo oo387oo(String id) throws CoreException {
        throw new CoreException(new Status(IStatus.ERROR, "stub.licence", "No licence is available: " + id));
    }
}
