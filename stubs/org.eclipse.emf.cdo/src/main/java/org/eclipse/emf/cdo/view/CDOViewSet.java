/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.view;

import org.eclipse.emf.ecore.resource.ResourceSet;

public interface CDOViewSet {
  CDOView[] getViews();
  ResourceSet getResourceSet();
  CDOView resolveView(String repositoryName);
}
