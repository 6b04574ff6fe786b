/*
 * MIDlet entry point that builds one shared GameCanvas in its constructor, starts its loop and
 * shows it on the first startApp, forwards pause to hideNotify, and on destroy stops the loop and
 * drops the canvas.
 */
package com.ixtatec.supermahjongq;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class SupermahjongQ extends MIDlet {
	public Display display = null;
	public static GameCanvas canvas;		// the game canvas
	public static boolean started = false;

	public SupermahjongQ(boolean flag) {
	}

	public SupermahjongQ() {
		this(false);

		canvas = new GameCanvas(this);
		canvas.resumePending=true;
		
	}

	public void startApp() {

		// started stays true afterwards, so later startApp calls, such as a resume after pauseApp,
		// do nothing here.
		if (!started) {

			started = true;
			canvas.startGameLoop();
			canvas.showNotify();
						
			if (display == null) {
				display = Display.getDisplay(this);
				display.setCurrent(canvas);
			}
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) { 
			GameCanvas.stopRunning();
			canvas = null;
		}
		notifyDestroyed();
	}

	public final void exit() {
		destroyApp(true);
	}
}
