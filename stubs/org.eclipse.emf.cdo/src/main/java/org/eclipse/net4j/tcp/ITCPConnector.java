/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.tcp;

import org.eclipse.net4j.connector.IConnector;

public interface ITCPConnector extends IConnector {
}
