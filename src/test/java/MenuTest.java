/*
 * Checks the main menu after start-up: splash timing, key wrap-around that skips continue, opening
 * help, info and play, the difference between touch highlighting and acting, and the back button.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameTest {

	@Before
	public void backToMenu() throws Exception {
		// Each test starts on the menu with new game highlighted, whatever the previous test left.
		on(() -> {
			GameState.state = GameState.MENU;
			canvas.menuSelection = 2;
			return null;
		});
	}

	@Test
	public void startShowsSplashThenMenu() throws Exception {
		assertTrue(canvas.elapsedFrames >= 2 * Controller.SPLASH_FRAMES);
		assertNotNull("the font strip loads without a sound device too", canvas.fontChars);
		assertEquals(GameState.MENU, GameState.state);
	}

	@Test
	public void keysWrapAndOpenEachItem() throws Exception {
		key(UP);
		assertEquals("continue is skipped while no game is paused", 5, canvas.menuSelection);
		key(DOWN);
		assertEquals(2, canvas.menuSelection);
		key(DOWN);
		key(FIRE);
		assertEquals(GameState.HELP, GameState.state);
		// Key -7 leaves help for the menu.
		key(-7);
		assertEquals(GameState.MENU, GameState.state);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(GameState.INFO, GameState.state);
		key(-7);
		key(FIRE);
		assertEquals(GameState.PLAYING, GameState.state);
		assertEquals(1, canvas.level);
	}

	@Test
	public void touchHighlightsAndReleaseActs() throws Exception {
		touch(0, 0, -0.45f);
		assertEquals(3, canvas.menuSelection);
		touch(1, 0, -0.65f);
		assertEquals(4, canvas.menuSelection);
		// Dragging off every item clears the highlight to 0.
		touch(1, 0.9f, 0.9f);
		assertEquals(0, canvas.menuSelection);
		// Only the release opens the item under the finger.
		touch(2, 0, -0.65f);
		assertEquals(GameState.INFO, GameState.state);
	}

	@Test
	public void touchingBackLeavesHelpAndInfo() throws Exception {
		touch(2, 0, -0.45f);
		assertEquals(GameState.HELP, GameState.state);
		touch(2, 0, 0);
		assertEquals("a touch beside the back button stays", GameState.HELP, GameState.state);
		touch(2, Controller.BACK_X, Controller.BACK_Y);
		assertEquals(GameState.MENU, GameState.state);
		assertEquals(2, canvas.menuSelection);
		// Opens info, whose back button returns to the menu too.
		touch(2, 0, -0.65f);
		touch(2, Controller.BACK_X, Controller.BACK_Y);
		assertEquals(GameState.MENU, GameState.state);
	}
}
