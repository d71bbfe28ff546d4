package dratazo.client;

import dratazo.shared.AppletForm;
import dratazo.shared.ColorStringConverter;
import dratazo.shared.DrawPanel;

/**
 * PassiveDrawPanel is the DrawPanel used by the Client.
 */

class PassiveDrawPanel extends DrawPanel {

    // Methods
    // -------

    /**
     * Initializes the drawpanel
     */
    public PassiveDrawPanel(int width, int height, String bgColor) {
	super(width, height,
	      ColorStringConverter.getColor(bgColor));
    }

    /* (non-Javadoc)
     * @see dratazo.shared.DrawPanel#doAppletEventSetup(dratazo.shared.AppletForm)
     */
    public void doAppletEventSetup(AppletForm appletForm) {
	// Only sets up the form's hashtable.
	appletForm.setupHashtable();
    }
    
    /**
     * Clears forms (applets included) and the image and resets offset, so a replay from the start
     * draws onto an empty board; the replayed applet events count their applets from 0 again.
     */
    public void redoFromStart() {
	offset = 0;
	removeAllForms(true);
	AppletForm.applets.removeAllElements();
    }
    
} // PassiveDrawPanel
