package dratazo.client;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Handles screen clipping
 */

class ScreenClippingListener implements ItemListener {

    // Properties
    // ----------

    ClientFrame cf;

    // Methods
    // -------

    /**
     * Sets the ClientFrame
     */
    public ScreenClippingListener(ClientFrame cf) {
	this.cf = cf;
    }

    /**
     * The old item's state is toggled rather than cleared. Clicking the already checked item
     * unchecks it, and the toggle checks it again. currentScreenClippingOption must not be null.
     */
    public void itemStateChanged(ItemEvent ie) {
	CheckboxMenuItem sender = (CheckboxMenuItem)ie.getItemSelectable();
	String toCall = sender.getLabel();

	// Passes the label of the clicked menuItem to the frame
	cf.setScreenClippingOption(toCall);

	// and removes the check of the old value...
	cf.menuBar.currentScreenClippingOption.setState(!cf.menuBar.currentScreenClippingOption.getState());

	// ... and sets the new value.
	cf.menuBar.currentScreenClippingOption = sender;
    }
}
