package dratazo.shared;

import dratazo.shared.util.Msg;

import java.awt.Color;

/**
 * Turns a colour string into a Color: a number as Color.decode reads it (the decimal getRGB() value
 * written by Line and Text, or "#rrggbb"), or the name of one of Color's constants ("black", ...).
 */
public class ColorStringConverter {

    public static Color getColor(String s) {
	try {
	    return Color.decode(s);
	} catch (NumberFormatException e) {
	}
	try {
	    return (Color) Color.class.getField(s).get(null);
	} catch (Exception e) {
	    Msg.printWarningMsg("unknown color '" + s + "', using black");
	    return Color.black;
	}
    }
}
