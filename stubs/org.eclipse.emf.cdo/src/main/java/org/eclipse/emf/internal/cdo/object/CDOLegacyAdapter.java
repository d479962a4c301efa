/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.internal.cdo.object;

import org.eclipse.emf.ecore.InternalEObject;

public class CDOLegacyAdapter extends CDOLegacyWrapper {
  protected CDOLegacyAdapter(InternalEObject instance) { super(instance); }
}
