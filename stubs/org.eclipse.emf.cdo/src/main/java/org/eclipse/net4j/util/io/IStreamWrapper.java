/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IStreamWrapper {
  InputStream wrapInputStream(InputStream in) throws IOException;
  OutputStream wrapOutputStream(OutputStream out) throws IOException;
}
