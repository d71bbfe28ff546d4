package dratazo.shared.util;

public class Msg {

  /**
   * This flag is shared by all callers and is checked only by printDebugMsg.
   */
  private static boolean debugMode = false; 

  /** Returns whether debugging messages are printed.
  **/
  public static final boolean getDebugMode() {
    return debugMode;
  }
 
  /** Prints the given string if debug mode is on.
  **/
  public static void printDebugMsg(String s) {
    if (debugMode) {
      System.err.println("[dratazo] debug: " + s);
    }
  }

  /** Prints the given error message to stderr.
  **/
  public static void printErrorMsg(String s) {
    // All output goes to stderr with the same "[dratazo]" prefix.
    System.err.println("[dratazo] error: " + s);
  }

  /** Prints the given message to stderr.
  **/
  public static void printMsg(String s) {
    System.err.println("[dratazo] " + s);
  }

  /** Prints the given warning message to stderr.
  **/
  public static void printWarningMsg(String s) {
    System.err.println("[dratazo] warning: " + s);
  }

  /** Sets the current debugging mode
  **/
  public static final void setDebugMode(boolean trueOnOff) {
    debugMode = trueOnOff;
  }

} //Msg
