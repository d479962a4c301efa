/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.object;

import org.eclipse.emf.ecore.InternalEObject;

public abstract class CDOLegacyWrapper extends CDOObjectWrapper {
  protected CDOLegacyWrapper(InternalEObject instance) { super(instance); }
}
