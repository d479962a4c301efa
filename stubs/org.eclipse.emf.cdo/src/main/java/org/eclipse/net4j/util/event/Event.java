/* Stand-in for CDO/Net4j: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.net4j.util.event;

public class Event implements IEvent {
  private final INotifier source;
  public Event(INotifier source) { this.source = source; }
  public INotifier getSource() { return source; }
}
