/*
 * Row of buttons that disposes its dialog when a button is clicked or gets Enter, keeping that
 * button's label as the result. getResult returns an empty string until one fires.
 */
package dratazo.shared;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class Buttonbar extends Container
                       implements ActionListener,
                                  KeyListener {
  protected Dialog dialog;
  protected Button [] buttons;
  protected String aResultString_ = "";

  public Buttonbar(Dialog d, String[] labels){
    dialog = d;
    setLayout(new FlowLayout());
    buttons = new Button[labels.length];
    for (int i = 0; i < labels.length; ++i) {
      buttons[i] = new Button(labels[i]);
      add(buttons[i]);
      buttons[i].addActionListener(this);
      // The key listener on each button lets Enter on the focused button choose it.
      buttons[i].addKeyListener(this);
    }
    setVisible(true);
  }

  public void actionPerformed(ActionEvent evt) {
    aResultString_ = ((Button)evt.getSource()).getLabel();
    dialog.dispose();
  }

  public String getResult() {
    return aResultString_;
  }

  public void keyPressed(KeyEvent evt) {}
  
  public void keyReleased(KeyEvent evt) {}
  
  public void keyTyped(KeyEvent evt) {
    // Other keys are ignored, so only Enter acts like a click.
    if (evt.getKeyChar() == '\n') {
      aResultString_ = ((Button)evt.getSource()).getLabel();
      dialog.dispose();
    }
  }

}
