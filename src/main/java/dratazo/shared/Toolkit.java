package dratazo.shared;

/** Toolkit holds the default java.awt.Toolkit. */

public class Toolkit {
    public static final java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
}
