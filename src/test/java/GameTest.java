import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host (one per test class: surefire
 * forks a JVM for each) and drives its canvas on the host's event thread.
 */
public abstract class GameTest {

	static GameCanvas canvas;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "ShootTheBottle" })).start();
		// The MIDlet asks for its Display first; asking for it here sooner could make a second one.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ShootTheBottle
				&& ((ShootTheBottle) MIDletBridge.getCurrentMIDlet()).canvas != null);
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) display.getCurrent();
		// Waiting for the menu lets the whole 160-frame splash pass before any test.
		waitFor(() -> GameState.state == GameState.MENU);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!on(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the call on the host's event thread, between two frames, and returns its result.
	 */
	static <T> T on(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// Read once, so a test clearing display cannot slip between the check and the call.
		Display shown = display;
		// With no display, the call runs on the test's own thread.
		if (shown == null)
			return call.call();
		shown.callSerially(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions. The finally still releases the waiting
				// thread.
				throw new RuntimeException(e);
			} finally {
				done.countDown();
			}
		});
		done.await();
		return result.get();
	}

	static void key(int action) throws Exception {
		on(() -> {
			// Negative values are raw key codes (soft keys -6, -7) and pass unchanged. Game
			// actions are mapped to a code first.
			canvas.keyPressed(action < 0 ? action : canvas.getKeyCode(action));
			return null;
		});
	}

	static void touch(int type, float worldX, float worldY) throws Exception {
		on(() -> {
			// World to pixels through the controller, so touches follow the screen size.
			int x = (int) canvas.controller.toX(worldX), y = (int) canvas.controller.toY(worldY);
			if (type == 0)
				canvas.pointerPressed(x, y);
			else if (type == 1)
				canvas.pointerDragged(x, y);
			else
				canvas.pointerReleased(x, y);
			return null;
		});
	}

	/**
	 * Picks "new game" on the menu, as a player does after any earlier game.
	 */
	static void newGame() throws Exception {
		on(() -> {
			GameState.state = GameState.MENU;
			canvas.isPaused = false;
			canvas.menuSelection = 2;
			canvas.keyPressed(canvas.getKeyCode(FIRE));
			return null;
		});
	}

	/**
	 * Ends the level at once with the given score.
	 */
	static void endLevel(int score) throws Exception {
		on(() -> {
			canvas.score = score;
			// Moves the clock back a whole level, so the next frame reaches timeUp with this
			// score. The value is returned only to satisfy Callable.
			return canvas.startTime -= Controller.LEVEL_SECONDS * 1000;
		});
		waitFor(() -> GameState.state != GameState.PLAYING);
	}

	static void frames(int count) throws Exception {
		// Counts rendered frames, not time.
		int end = on(() -> canvas.elapsedFrames) + count;
		waitFor(() -> canvas.elapsedFrames >= end);
	}

	static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN;
}
