package dratazo.shared;

import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

/*
   used to mark class implementing both MouseListener and ActionListener */

public interface GenericListener extends MouseListener, ActionListener {}
