/*
 * Drives the level-end screens after a new game: passing, retrying and leaving by keys and touch,
 * the growth of the target per level, pausing without losing play time, and keeping the best score
 * from one canvas to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LevelEndTest extends GameTest {

	@Before
	public void startLevel() throws Exception {
		newGame();
	}

	@Test
	public void nextLevelRetryAndMenuByKeysAndTouch() throws Exception {
		endLevel(20);
		key(FIRE);
		assertEquals(2, canvas.level);
		assertEquals(40, canvas.targetScore);
		endLevel(40);
		touch(0, 0, -0.30f);
		touch(2, 0, -0.30f);
		assertEquals(3, canvas.level);
		assertEquals(80, canvas.targetScore);
		endLevel(80);
		key(FIRE);
		assertEquals("from level 4 the target rises by 60", 140, canvas.targetScore);
		// 100 falls short of the 140 target, so the level fails and FIRE retries from level 1.
		endLevel(100);
		assertEquals(GameState.LEVELFAILED, GameState.state);
		key(FIRE);
		assertEquals(1, canvas.level);
		assertEquals(20, canvas.targetScore);
		assertEquals(0, canvas.score);
		endLevel(3);
		// DOWN moves the highlight from retry to the menu item.
		key(DOWN);
		key(FIRE);
		assertEquals(GameState.MENU, GameState.state);
		// FIRE on the menu starts another level to end.
		key(FIRE);
		endLevel(3);
		// Pressing only highlights the menu item; the release acts on it.
		touch(0, 0, -0.55f);
		assertEquals(2, canvas.menuSelection);
		touch(2, 0, -0.55f);
		assertEquals(GameState.MENU, GameState.state);
	}

	@Test
	public void pauseAndContinueKeepTheClock() throws Exception {
		// Five seconds into the level.
		on(() -> canvas.startTime -= 5000);
		// Key -7 pauses to the menu with continue selected.
		key(-7);
		assertEquals(GameState.MENU, GameState.state);
		assertEquals(1, canvas.menuSelection);
		key(UP);
		assertEquals("continue is in the wrap while paused", 5, canvas.menuSelection);
		key(DOWN);
		restoreWindow();
		// A second passes while paused, yet after continuing the clock must still read 5.
		Thread.sleep(1000);
		key(FIRE);
		assertEquals(GameState.PLAYING, GameState.state);
		assertEquals(5, canvas.controller.second());

		// Restoring the window during play hides the canvas, which pauses the game to the menu.
		restoreWindow();
		waitFor(() -> GameState.state == GameState.MENU);
		Thread.sleep(1000);
		touch(2, 0, -0.05f);
		assertEquals(GameState.PLAYING, GameState.state);
		assertEquals(5, canvas.controller.second());

		key(-7);
		key(DOWN);
		key(FIRE);
		endLevel(0);
		key(DOWN);
		key(FIRE);
		key(UP);
		assertEquals("a new game leaves nothing to continue", 5, canvas.menuSelection);
	}

	/**
	 * Shows the canvas anew, as the host does when its window is restored: the canvas is
	 * notified that it is shown, then hidden (hideNotify) while it stays current.
	 */
	static void restoreWindow() throws Exception {
		on(() -> {
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
			return null;
		});
	}

	@Test
	public void bestScoreIsKeptForTheNextStart() throws Exception {
		endLevel(7);
		assertEquals(7, canvas.highScore);
		key(FIRE);
		endLevel(3);
		assertEquals(7, canvas.highScore);
		// A fresh canvas reads the best score that the first one stored.
		GameCanvas next = on(() -> new GameCanvas(MIDletBridge.getCurrentMIDlet()));
		assertEquals(7, next.highScore);
	}
}
