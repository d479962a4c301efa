/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.lifecycle.ILifecycle;

public interface IManagedContainer extends ILifecycle {
}
