/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPStreamWrapper implements IStreamWrapper {
  public GZIPInputStream wrapInputStream(InputStream in) throws IOException { return new GZIPInputStream(in); }
  public GZIPOutputStream wrapOutputStream(OutputStream out) throws IOException { return new GZIPOutputStream(out); }
}
