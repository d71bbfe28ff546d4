/*
 * Modal dialog asking whether to view live. The constructor blocks in setVisible until the dialog
 * is dismissed, after which getResult() is true only for "Yes".
 */
package dratazo.client;

import dratazo.shared.Buttonbar;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

class ViewLiveDialog extends Dialog {

    Buttonbar buttonbar;

    // Methods
    // ----------

    public ViewLiveDialog(Frame frame) {

        super(frame, "View live ?", true);

        setSize(500, 150);
        setResizable(false);

        add(new Label("View live ?", Label.CENTER), "North");

        buttonbar = new Buttonbar(this, new String[] {"Yes", "No"});
        add(buttonbar, "Center");

        setVisible(true);
    }

    public boolean getResult() {
        return buttonbar.getResult().equals("Yes");
    }

} // ViewLiveDialog
