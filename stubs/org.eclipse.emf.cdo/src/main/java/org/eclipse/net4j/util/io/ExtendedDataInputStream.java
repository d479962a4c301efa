/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ExtendedDataInputStream extends DataInputStream {
  public ExtendedDataInputStream(InputStream in) { super(in); }
  public String readString() throws IOException {
    int n = readInt();
    if (n < 0) return null;
    byte[] b = new byte[n];
    readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }
}
