/*
 * MIDlet entry point holding static references to itself and one CGame canvas: startApp creates
 * and shows the canvas only once and later just calls showNotify, while destroyApp clears both
 * references.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet{
	public static CGame gameCanvas;

	public static CMIDlet instance;
	
	public CMIDlet(){
		instance = this;
	}
	
	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		instance = null;
		gameCanvas = null;
	}

	public void pauseApp() {
		gameCanvas.hideNotify();
	}

	public void startApp() {
		if(gameCanvas == null) {
			gameCanvas = new CGame();
			Display.getDisplay(instance).setCurrent(gameCanvas);
		}else {
			gameCanvas.showNotify();
		}
	}
	
}
