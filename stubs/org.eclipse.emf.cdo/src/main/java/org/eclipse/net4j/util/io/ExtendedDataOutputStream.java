/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ExtendedDataOutputStream extends DataOutputStream {
  public ExtendedDataOutputStream(OutputStream out) { super(out); }
  public void writeString(String s) throws IOException {
    if (s == null) { writeInt(-1); return; }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    writeInt(b.length);
    write(b);
  }
}
