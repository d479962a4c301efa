/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.collection;

import java.util.Objects;

public class Pair<T1, T2> {
  private T1 element1;
  private T2 element2;
  public Pair() { }
  public Pair(T1 element1, T2 element2) { this.element1 = element1; this.element2 = element2; }
  public T1 getElement1() { return element1; }
  public T2 getElement2() { return element2; }
  public void setElement1(T1 e) { element1 = e; }
  public void setElement2(T2 e) { element2 = e; }
  @Override public boolean equals(Object o) { return o instanceof Pair && Objects.equals(element1, ((Pair<?, ?>) o).element1) && Objects.equals(element2, ((Pair<?, ?>) o).element2); }
  @Override public int hashCode() { return Objects.hash(element1, element2); }
  @Override public String toString() { return "Pair[" + element1 + ", " + element2 + "]"; }
}
