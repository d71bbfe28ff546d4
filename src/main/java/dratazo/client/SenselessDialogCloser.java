/*
 * Thread that disposes its dialog after WAIT_TIME milliseconds; an interrupt cuts the wait short
 * and disposes at once.
 */
package dratazo.client;

/**
* A thread to auto-close the senselessDialog
*/
public class SenselessDialogCloser extends Thread {
  
  private SenselessDialog SD;
  public static final long WAIT_TIME = 5000;

  public SenselessDialogCloser(SenselessDialog sd) {
    SD = sd;
  }
  
  public void run() {
    try {
      sleep(WAIT_TIME);
    }
    catch (InterruptedException e) { }
    
    SD.dispose(); 
  }
}
