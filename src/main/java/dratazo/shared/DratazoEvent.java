package dratazo.shared;

/**
 * Immutable pair of an event string and a long time stamp, as EventListener.addEvent takes.
 */
public class DratazoEvent {
  private final String string;
  private final long timeStamp;
  
  public DratazoEvent(String string, long timeStamp) {
    this.string = string;
    this.timeStamp = timeStamp;
  }
  
  public String getString() {
    return string;
  }
  public long getTimeStamp() {
    return timeStamp;
  }
}
