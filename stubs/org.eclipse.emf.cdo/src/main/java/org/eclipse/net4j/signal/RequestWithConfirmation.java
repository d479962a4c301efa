/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.signal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.emf.cdo.server.StandInRepository;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.internal.connector.InJVMConnector;
import org.eclipse.net4j.util.io.IStreamWrapper;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

public abstract class RequestWithConfirmation<RESULT> {
  private final SignalProtocol<?> protocol;
  private final short signalID;

  protected RequestWithConfirmation(SignalProtocol<?> protocol, short signalID) {
    this.protocol = protocol;
    this.signalID = signalID;
  }

  public SignalProtocol<?> getProtocol() { return protocol; }
  public short getID() { return signalID; }

  protected abstract void requesting(ExtendedDataOutputStream out) throws Exception;
  protected abstract RESULT confirming(ExtendedDataInputStream in) throws Exception;

  /**
   * This stub ignores the protocol timeout and hands the request bytes in-process to
   * StandInRepository.indicate; Net4j sends the signal over the channel.
   */
  public RESULT send() throws Exception {
    if (protocol.getConnector() == null || protocol.getConnector().isClosed()) throw new ChannelException("Protocol " + protocol.getType() + " is not open");
    IStreamWrapper w = protocol.getConnector() instanceof InJVMConnector ? ((InJVMConnector) protocol.getConnector()).getStreamWrapper() : null;
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    try (ExtendedDataOutputStream out = new ExtendedDataOutputStream(w == null ? request : w.wrapOutputStream(request))) { requesting(out); }
    byte[] answer = StandInRepository.indicate(protocol.getType(), signalID, request.toByteArray(), w);
    ByteArrayInputStream wire = new ByteArrayInputStream(answer);
    try (ExtendedDataInputStream in = new ExtendedDataInputStream(w == null ? wire : w.wrapInputStream(wire))) { return confirming(in); }
  }
}
