/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.internal.common.revision;

import java.util.Collection;

import org.eclipse.emf.cdo.common.revision.CDOList;
import org.eclipse.emf.common.util.BasicEList;

public class CDOListImpl extends BasicEList<Object> implements CDOList {
  private static final long serialVersionUID = 1L;
  public CDOListImpl() { }
  public CDOListImpl(Collection<?> c) { super(c); }
  @Override protected boolean useEquals() { return true; }
}
