/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.lob;

import java.io.IOException;

public abstract class CDOLob<IO> {
  protected final byte[] bytes;
  protected CDOLob(byte[] bytes) { this.bytes = bytes; }
  public long getSize() { return bytes.length; }
  public abstract IO getContents() throws IOException;
  @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && java.util.Arrays.equals(bytes, ((CDOLob<?>) o).bytes); }
  @Override public int hashCode() { return java.util.Arrays.hashCode(bytes); }
}
