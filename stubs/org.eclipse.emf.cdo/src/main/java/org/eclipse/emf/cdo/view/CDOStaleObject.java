/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.emf.cdo.view;

public interface CDOStaleObject extends org.eclipse.emf.cdo.CDOObject {
}
