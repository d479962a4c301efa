/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.util;

import org.eclipse.emf.cdo.common.util.CDOException;
import org.eclipse.emf.common.util.URI;

public class InvalidURIException extends CDOException {
  private static final long serialVersionUID = 1L;
  private final transient URI uri;
  public InvalidURIException(URI uri) { super("Invalid URI: " + uri); this.uri = uri; }
  public URI getURI() { return uri; }
}
