/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.eresource;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.common.util.URI;

public interface CDOResourceNode extends CDOObject {
  String ROOT_PATH = "/";
  String ROOT_NAME = "";
  CDOResourceFolder getFolder();
  void setFolder(CDOResourceFolder folder);
  String getName();
  void setName(String name);
  String getPath();
  URI getURI();
  boolean isRoot();
  void delete(Map<?, ?> options) throws IOException;
}
