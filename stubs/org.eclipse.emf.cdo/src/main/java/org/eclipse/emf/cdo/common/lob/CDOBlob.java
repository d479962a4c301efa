/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.lob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CDOBlob extends CDOLob<InputStream> {
  public CDOBlob(InputStream contents) throws IOException { super(contents.readAllBytes()); }
  public CDOBlob(byte[] contents) { super(contents.clone()); }
  public InputStream getContents() throws IOException { return new ByteArrayInputStream(bytes); }
}
