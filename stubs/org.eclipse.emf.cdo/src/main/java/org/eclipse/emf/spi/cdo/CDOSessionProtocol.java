/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.spi.cdo;

public interface CDOSessionProtocol {
  String getRepositoryName();
}
