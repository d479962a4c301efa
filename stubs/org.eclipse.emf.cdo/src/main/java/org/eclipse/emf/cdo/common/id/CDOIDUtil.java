/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.common.id;

public final class CDOIDUtil {
  private CDOIDUtil() { }

  private static final class IDImpl implements CDOID {
    final long value;
    final boolean temporary;
    IDImpl(long value, boolean temporary) { this.value = value; this.temporary = temporary; }
    public boolean isTemporary() { return temporary; }
    /**
     * No null ID exists in this stub, so isNull is always false; the real CDO API also has a null
     * ID, CDOID.NULL, whose isNull is true.
     */
    public boolean isNull() { return false; }
    public String toURIFragment() { return (temporary ? "t" : "L") + value; }
    public int compareTo(CDOID o) { IDImpl x = (IDImpl) o; return temporary != x.temporary ? (temporary ? 1 : -1) : Long.compare(value, x.value); }
    @Override public boolean equals(Object o) { return o instanceof IDImpl && ((IDImpl) o).value == value && ((IDImpl) o).temporary == temporary; }
    @Override public int hashCode() { return Long.hashCode(value) * (temporary ? 31 : 17); }
    @Override public String toString() { return "OID" + (temporary ? "t" : "") + value; }
  }

  public static CDOID createLong(long value) { return new IDImpl(value, false); }
  public static CDOID createTempObject(long value) { return new IDImpl(value, true); }

  /** Reads an id written by {@link CDOID#toURIFragment()} (or its toString); null when it is none. */
  public static CDOID read(String fragment) {
    if (fragment == null) return null;
    String f = fragment.startsWith("OID") ? fragment.substring(3) : fragment;
    boolean temp = f.startsWith("t");
    if (!temp && !f.startsWith("L") && !fragment.startsWith("OID")) return null;
    try { return new IDImpl(Long.parseLong(temp || f.startsWith("L") ? f.substring(1) : f), temp); } catch (NumberFormatException e) { return null; }
  }
}
