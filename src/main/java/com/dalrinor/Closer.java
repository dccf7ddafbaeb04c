/*
 * Ends the whole program with status 0 as soon as the window it listens to starts closing.
 */
package com.dalrinor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Closer extends WindowAdapter{
	public void windowClosing(WindowEvent e){
		System.exit(0);
	}
}
