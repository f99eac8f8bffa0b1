/*
 * A TimerTask that keeps the ShootTheBottle game and its Display for scheduled runs.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public class RepaintTask extends TimerTask {

	private final ShootTheBottle game;
	Display display;

	public RepaintTask(ShootTheBottle g, Display d) {
		game = g;
		display = d;
	}

	public void run() {
	}
}
