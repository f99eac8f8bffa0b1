/*
 * Plays level 1 with a stubbed random source and checks the swinging arrow, aiming and throwing by
 * keys and touch, knocking bottles, shields turning balls back, the sound toggle with its icon,
 * and the results of time-up. Every action runs on the host's event thread, and the waits poll
 * ball and bottle state frame by frame until the expected change appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends GameTest {

	/**
	 * Arrow frame 13 sends a ball over bottle 3 (x 0.15).
	 */
	static final int AIM_AT_BOTTLE_3 = 13;

	@Before
	public void startLevel() throws Exception {
		on(() -> {
			// Every draw is its bound less one: no shield comes up unless a test sets one.
			return GameState.random = new Random() {
				public int nextInt(int bound) {
					// nextInt(80) returns 79 and never 0, so play never calls shieldOne.
					return bound - 1;
				}
			};
		});
		newGame();
	}

	static void throwAt(int arrowIndex) throws Exception {
		on(() -> {
			// Setting the aim directly keeps the throw independent of where the swing has reached.
			canvas.controller.arrowIndex = arrowIndex;
			canvas.keyPressed(canvas.getKeyCode(FIRE));
			return null;
		});
	}

	static PaperBall lastBall() {
		// The pool slot is picked by shotCount modulo the pool size.
		return canvas.paperBalls[canvas.shotCount % canvas.paperBalls.length];
	}

	@Test
	public void keysSwingTheArrowAndFireKnocksABottle() throws Exception {
		int before = canvas.controller.arrowIndex;
		frames(3);
		assertTrue("the arrow swings by itself", canvas.controller.arrowIndex != before);
		throwAt(AIM_AT_BOTTLE_3);
		waitFor(() -> lastBall().state != 0);
		assertTrue(canvas.bottles[3].active);
		assertEquals(1, canvas.bottles[3].hits);
		assertEquals(1, canvas.score);
		assertFalse(canvas.bottles[2].active || canvas.bottles[4].active);
	}

	@Test
	public void arrowTurnsAtEachEnd() throws Exception {
		// From 1, facing right, the arrow reaches 0 and turns, so two frames later it has moved
		// back up.
		on(() -> canvas.controller.arrowIndex = 1);
		waitFor(() -> !canvas.controller.isFacingRight());
		frames(2);
		assertTrue(canvas.controller.arrowIndex > 0);
		// Near the top end it turns the other way.
		on(() -> canvas.controller.arrowIndex = 28);
		waitFor(() -> canvas.controller.isFacingRight());
		frames(2);
		assertTrue(canvas.controller.arrowIndex < 29);
	}

	@Test
	public void touchAimsAtTheFingerAndReleaseThrows() throws Exception {
		// A touch far left of the cannon picks a high frame.
		touch(0, -0.8f, 0.25f);
		assertTrue("pointing left", canvas.controller.arrowIndex > 20);
		touch(1, 0.15f, 0.25f);
		frames(3);
		int aim = canvas.controller.arrowIndex;
		assertEquals("no swing while the finger holds the aim", AIM_AT_BOTTLE_3, aim);
		touch(2, 0.15f, 0.25f);
		assertEquals(1, canvas.shotCount);
		waitFor(() -> lastBall().state != 0);
		assertTrue(canvas.bottles[3].active);
		assertEquals(1, canvas.score);
	}

	@Test
	public void knockedBottleStandsAgainAndShieldTurnsBallsBack() throws Exception {
		// Frame 0 is set first so the frame shown after the bottle stands again can be checked.
		on(() -> canvas.bottles[3].frame = 0);
		throwAt(AIM_AT_BOTTLE_3);
		waitFor(() -> canvas.bottles[3].active);
		waitFor(() -> !canvas.bottles[3].active);
		assertEquals("a new frame", canvas.bottleFrames.length - 1, canvas.bottles[3].frame);
		assertEquals(0, canvas.bottles[3].timer);

		// A long shield keeps the bottle covered while the ball arrives.
		on(() -> canvas.bottles[3].shieldFrames = 1000);
		throwAt(AIM_AT_BOTTLE_3);
		waitFor(() -> lastBall().vy < 0 || lastBall().state != 0);
		assertTrue("turned back", lastBall().vy < 0);
		assertFalse(canvas.bottles[3].active);
		// The score still counts only the first knock.
		assertEquals(1, canvas.score);
	}

	@Test
	public void softKeyTogglesSoundAndItsIcon() throws Exception {
		AtomicInteger played = new AtomicInteger();
		// The host's players sound once each, so the throw sound is loaded anew for this test.
		on(() -> {
			canvas.loadSounds();
			return null;
		});
		canvas.sounds[0].addPlayerListener((player, event, data) -> played.incrementAndGet());
		// Key -6 toggles the sound.
		key(-6);
		assertFalse(GameState.soundOn);
		assertEquals(0xcc0000, soundIconPixel());
		throwAt(AIM_AT_BOTTLE_3);
		frames(30);
		assertEquals("no sound while off", 0, played.get());
		key(-6);
		assertTrue(GameState.soundOn);
		assertTrue(0xcc0000 != soundIconPixel());
		throwAt(AIM_AT_BOTTLE_3);
		waitFor(() -> played.get() > 0);
	}

	static int soundIconPixel() throws Exception {
		Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		on(() -> {
			// render also runs a play frame, advancing the counters, the clock check and the
			// balls.
			canvas.controller.render(screen.getGraphics());
			return null;
		});
		int[] rgb = new int[1];
		// Reads the pixel 4 in from the top-right corner, which lies on the icon drawn
		// right-aligned 2 pixels from both edges.
		screen.getRGB(rgb, 0, 1, canvas.screenWidth - 4, 4, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void timeUpEndsTheLevelByTheTarget() throws Exception {
		endLevel(0);
		assertEquals(GameState.LEVELFAILED, GameState.state);
		// Failing preselects retry.
		assertEquals(1, canvas.menuSelection);

		newGame();
		endLevel(canvas.targetScore);
		assertEquals(GameState.LEVELPASSED, GameState.state);
		// The passing score of 20 becomes the best score.
		assertEquals(20, canvas.highScore);
	}
}
