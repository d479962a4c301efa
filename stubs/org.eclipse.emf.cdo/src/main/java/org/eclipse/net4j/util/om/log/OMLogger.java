/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.om.log;

import org.eclipse.net4j.util.om.OMBundle;

public interface OMLogger {
  enum Level { ERROR, WARN, INFO, DEBUG }
  OMBundle getBundle();
}
