/*
 * On the first start only, creates the canvas, runs it on its own thread and schedules a repaint
 * task every 25 ms; each later startApp just shows that canvas again.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ShootTheBottle extends MIDlet {

	GameCanvas canvas;

	protected void startApp() {
		Display display = Display.getDisplay(this);
		if (canvas == null) {
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
			new Timer().schedule(new RepaintTask(this, display), 0, 25);
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
