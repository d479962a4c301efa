/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource;

import org.eclipse.emf.common.util.EList;

public interface CDOResourceFolder extends CDOResourceNode {
  EList<CDOResourceNode> getNodes();
  CDOResourceNode getNode(String name);
  CDOResourceFolder addResourceFolder(String name);
  CDOResource addResource(String name);
}
