package dratazo.client;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;

/**
 * Builds File with Exit, and Edit with a Scroll submenu of the three scroll modes.
 */
public class ClientMenuBar
    extends MenuBar
{

    ClientFrame cf;
    CheckboxMenuItem currentScreenClippingOption; // which is the current option?

    public ClientMenuBar (ClientFrame cf)
    {
	this.cf = cf;
	this.add (this.createFileMenu ());
	this.add (this.createEditMenu ()); // for screen clipping
    }

    private Menu createEditMenu ()
    {
	// create "Edit" menu
	Menu m = new Menu();
	m.setLabel ("Edit");
	m.add (this.createScrollMenu ());
	return m;
    }

    private Menu createFileMenu ()
    {
	// create "File" menu
	Menu m = new Menu();
	m.setLabel ("File");
	m.add (this.createMenuItem ("Exit"));
	return m;
    }
    
    private MenuItem createMenuItem (String label)
    {
	// create MenuItem
	// see also ClientFrame
	MenuItem m = new MenuItem();
	m.setLabel (label);
	// The command equals the label, which is how ClientFrame.actionPerformed recognises "Exit".
	m.setActionCommand (label);
	m.addActionListener (cf);
	return m;
    }


    private CheckboxMenuItem createCheckboxItem (String label, boolean checked)
    {
	// create CheckboxMenuItem
	// see also ClientFrame
	CheckboxMenuItem m = new CheckboxMenuItem();
	m.setLabel (label);
	// cf.scl must already exist; ClientFrame creates it before this menu bar.
	m.addItemListener (cf.scl);
	m.setState (checked);
	if (checked) {
	    // Exactly one item is created checked, so this ends up as that item.
	    this.currentScreenClippingOption = m;
	}
	return m;
    }


    private Menu createScrollMenu () 
    {
	// menu for choosing screen clipping management style
	Menu m = new Menu();
	m.setLabel ("Scroll");
	m.add (this.createCheckboxItem ("Server controlled", false));
	// "Combined" starts checked to match the frame's default CHANGES option; labels must match
	// setScreenClippingOption.
	m.add (this.createCheckboxItem ("Combined", true));
	m.add (this.createCheckboxItem ("User controlled", false));
	return m;
    }
}
