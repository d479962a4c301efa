/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.factory;

public class ProductCreationException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public ProductCreationException(String message) { super(message); }
}
