/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource;

import org.eclipse.emf.ecore.resource.Resource;

public interface CDOResource extends CDOResourceNode, Resource {
  String getExtension();
}
