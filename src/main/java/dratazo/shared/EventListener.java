package dratazo.shared;

/**
 * A callback for DratazoEvent objects; it fixes no order or threading.
 */
public interface EventListener {
  public abstract void addEvent (DratazoEvent event);
}
