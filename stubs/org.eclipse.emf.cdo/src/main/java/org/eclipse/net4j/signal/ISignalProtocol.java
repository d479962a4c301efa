/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.signal;

public interface ISignalProtocol<INFRA_STRUCTURE> {
  String getType();
  long getTimeout();
  void setTimeout(long timeout);
}
