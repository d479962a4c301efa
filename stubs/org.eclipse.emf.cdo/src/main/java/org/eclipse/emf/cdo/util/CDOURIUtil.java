/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.util;

import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.common.util.URI;

public final class CDOURIUtil {
  public static final String PROTOCOL_NAME = "cdo";
  public static final String SEGMENT_SEPARATOR = "/";
  private CDOURIUtil() { }

  public static String extractResourcePath(URI uri) {
    if (uri == null || !PROTOCOL_NAME.equals(uri.scheme())) throw new InvalidURIException(uri);
    String path = uri.path();
    if (path == null || path.isEmpty()) return SEGMENT_SEPARATOR;
    path = URI.decode(path);
    return path.length() > 1 && path.endsWith(SEGMENT_SEPARATOR) ? path.substring(0, path.length() - 1) : path;
  }

  public static URI createResourceURI(CDOView view, String path) {
    String authority = view == null ? "" : view.getSession().getRepositoryInfo().getUUID();
    if (path == null || path.isEmpty()) path = SEGMENT_SEPARATOR;
    if (!path.startsWith(SEGMENT_SEPARATOR)) path = SEGMENT_SEPARATOR + path;
    return URI.createURI(PROTOCOL_NAME + "://" + authority + path);
  }

  public static URI createResourceURI(String repositoryUUID, String path) {
    if (!path.startsWith(SEGMENT_SEPARATOR)) path = SEGMENT_SEPARATOR + path;
    return URI.createURI(PROTOCOL_NAME + "://" + repositoryUUID + path);
  }
}
