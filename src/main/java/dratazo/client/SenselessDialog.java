/*
 * Modal welcome dialog that a SenselessDialogCloser thread disposes after its wait. The thread
 * starts before setVisible, which blocks until the dialog closes.
 */
package dratazo.client;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

class SenselessDialog extends Dialog {

    // Methods
    // ----------

    public SenselessDialog(Frame frame) {

      super(frame, "Welcome ",true);
      
      setSize(200,100);
      setResizable(false);
      
      add(new Label("Welcome ",Label.CENTER),"North");
      
      Thread t = new SenselessDialogCloser(this);

      t.start();

      setVisible(true);
    }

    public String getResult() {
      return "";
    }

} 
/* SenselessDialog
**/
