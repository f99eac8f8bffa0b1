/*
 * Runs each frame and all pointer input on a world grid from -1 to 1 on both axes, which toX and
 * toY map to pixels with y pointing up. render is called once per frame: it advances the frame and
 * pulse counters, then picks a screen by GameState.state. During play it first steps the clock,
 * the swinging arrow, the balls, bottles and shields through play, and then draws them.
 * handlePointer aims and throws during play, and picks or acts on level-end and back buttons by
 * testing the drawn image bounds. Both share arrowIndex, hover and the canvas's menuSelection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Controller {

	static final int CENTER = Graphics.HCENTER | Graphics.VCENTER;
	/**
	 * The logo shows for SPLASH_FRAMES frames and the splash image for as many again; at frame 160
	 * render switches to the menu.
	 */
	static final int SPLASH_FRAMES = 80;
	static final int LEVEL_SECONDS = 32;
	/**
	 * In the last TIMEUP_SECONDS of a level (seconds 29 to 31), play advances scrollOffset each
	 * frame, which slides the time-up banner in.
	 */
	static final int TIMEUP_SECONDS = 3;
	static final int DOWN_FRAMES = 40;
	/**
	 * A knocked bottle drifts and shows the alternate strip for this many frames, then holds
	 * still.
	 */
	static final int FALL_FRAMES = 8;
	static final int SHIELD_FRAMES = 120;
	/**
	 * World position of the back button on the help and info screens, used both to draw it and to
	 * hit it.
	 */
	static final float BACK_X = 0.7f, BACK_Y = -0.9f;

	GameCanvas game;
	int scrollOffset = 0;
	/**
	 * Index into game.arrowFrames that swing moves one step per frame; when facingRight is true it
	 * counts toward 0.
	 */
	int arrowIndex = 15;
	float cannonX, cannonY;
	/**
	 * Frames since the highlight last changed; drawButton pulses the selected item from it.
	 */
	int hover = 0;
	boolean facingRight = true;
	int shots = 0;

	public Controller(GameCanvas game) {
		this.game = game;
		cannonX = toX(0);
		cannonY = toY(-0.90f);
	}

	/**
	 * Maps world x -1..1 to pixels 0..screen width, so 0 is the middle.
	 */
	public float toX(float x) {
		return (x + 1) * game.screenWidthF / 2;
	}

	/**
	 * Maps world y with up positive: 1 gives pixel 0 at the top and -1 the screen height, so -0.9
	 * lands at 95% of the height.
	 */
	public float toY(float y) {
		return (1 - y) * game.screenHeightF / 2;
	}

	public double angleTo(float dy, float dx) {
		return Math.atan2(dx, dy);
	}

	public boolean isFacingRight() {
		return facingRight;
	}

	/**
	 * (x, y) hits when it lies within halfW + size across and halfH + size down of the centre, so
	 * size widens the box on every side.
	 */
	public boolean hitButton(float cx, float cy, float halfW, float halfH, float x, float y, float size) {
		return Math.abs(x - cx) <= halfW + size && Math.abs(y - cy) <= halfH + size;
	}

	boolean hitImage(Image image, float wx, float wy, int x, int y) {
		return hitButton(toX(wx), toY(wy), image.getWidth() / 2, image.getHeight() / 2, x, y, 5f);
	}

	public void handlePointer(int type, int x, int y) {
		// Only pointer type 2 throws or acts; the other types only aim or move the highlight.
		switch (GameState.state) {
		case GameState.PLAYING:
			aimAt(x, y);
			if (type == 2)
				game.handleFireKey(Canvas.FIRE);
			break;
		case GameState.HELP:
		case GameState.INFO:
			if (type == 2 && hitImage(game.backButton, BACK_X, BACK_Y, x, y)) {
				GameState.state = GameState.MENU;
				// Leaving highlights continue when a game is paused, and new game otherwise.
				game.menuSelection = game.isPaused ? 1 : 2;
			}
			break;
		case GameState.LEVELPASSED:
		case GameState.LEVELFAILED:
			// The selection is rebuilt from what lies under the pointer, or 0 when that is neither
			// button; the old value only decides whether to restart the pulse.
			int n = game.menuSelection;
			game.menuSelection = 0;
			if (hitImage(firstItem()[0], 0, -0.30f, x, y))
				game.menuSelection = 1;
			if (hitImage(game.menuButtons[0], 0, -0.55f, x, y))
				game.menuSelection = 2;
			if (n != game.menuSelection)
				hover = 0;
			if (type == 2)
				game.handleGameOverKey(Canvas.FIRE);
			break;
		}
	}

	/**
	 * Picks the arrow frame whose throw passes through (x, y): handleFireKey's geometry solved
	 * for arrowIndex, with the pixel offset turned into world units as the ball flies in them.
	 */
	void aimAt(int x, int y) {
		Image arrow = game.arrowFrames[0];
		// Pixel height of the pointer above the cannon, kept at least 1 so a touch level with or
		// below it neither divides by zero nor flips the aim; it is scaled by width over height to
		// count in the same world units as the sideways offset.
		float ahead = Math.max(cannonY - y, 1) * game.screenWidthF / game.screenHeightF;
		// Pointing right of the cannon lowers the offset and the frame index, and pointing left
		// raises it.
		float offset = arrow.getWidth() / 3 - arrow.getHeight() / 2 * (x - cannonX) / ahead;
		arrowIndex = (int) Math.floor(offset / (4 * 0.55f) + 0.5f);
		arrowIndex = Math.max(0, Math.min(arrowIndex, game.arrowFrames.length - 1));
	}

	public void render(Graphics g) {
		game.elapsedFrames++;
		hover++;
		switch (GameState.state) {
		case GameState.SPLASH:
			draw(g, game.elapsedFrames < SPLASH_FRAMES ? game.logoImage : game.splashImage, 0, 0);
			// This is checked after drawing, so frame 160 still shows the splash image before the
			// menu takes over.
			if (game.elapsedFrames >= 2 * SPLASH_FRAMES)
				GameState.state = GameState.MENU;
			break;
		case GameState.MENU:
			renderMenu(g);
			break;
		case GameState.HELP:
			draw(g, game.helpScreen, 0, 0);
			draw(g, game.backButton, BACK_X, BACK_Y);
			break;
		case GameState.INFO:
			draw(g, game.innerBackground, 0, 0);
			draw(g, game.infoScreen, 0, 0);
			draw(g, game.backButton, BACK_X, BACK_Y);
			break;
		case GameState.PLAYING:
			play();
			renderPlay(g);
			break;
		case GameState.LEVELPASSED:
		case GameState.LEVELFAILED:
			renderLevelEnd(g);
			break;
		}
	}

	void draw(Graphics g, Image image, float x, float y) {
		g.drawImage(image, (int) toX(x), (int) toY(y), CENTER);
	}

	/**
	 * Draws [0], the highlighted look, for the selected item, pulsing by a pixel with hover.
	 */
	void drawButton(Graphics g, Image[] pair, int item, float y) {
		boolean selected = game.menuSelection == item;
		// hover / 8 % 2 alternates between 0 and 1 every eight frames, lifting the selected image
		// one pixel and back.
		g.drawImage(pair[selected ? 0 : 1], (int) toX(0), (int) toY(y) - (selected ? hover / 8 % 2 : 0), CENTER);
	}

	void drawNumber(Graphics g, int number, int x, int y) {
		// Each character must be a digit, since it indexes fontChars by its offset from '0'; each
		// digit advances by its own width.
		String digits = "" + number;
		for (int i = 0; i < digits.length(); i++) {
			Image digit = game.fontChars[digits.charAt(i) - '0'];
			g.drawImage(digit, x + i * digit.getWidth(), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	void renderMenu(Graphics g) {
		draw(g, game.splashImage, 0, 0);
		// Continue (item 1) is drawn only while paused; items 1 to 5 run top to bottom in 0.2-unit
		// steps.
		if (game.isPaused)
			drawButton(g, game.continueButtons, 1, -0.05f);
		drawButton(g, game.newGameButtons, 2, -0.25f);
		drawButton(g, game.helpButtons, 3, -0.45f);
		drawButton(g, game.infoButtons, 4, -0.65f);
		drawButton(g, game.exitButtons, 5, -0.85f);
	}

	void renderLevelEnd(Graphics g) {
		draw(g, game.innerBackground, 0, 0);
		boolean passed = GameState.state == GameState.LEVELPASSED;
		draw(g, passed ? game.levelClearedImage : game.levelFailedImage, 0, 0.65f);
		draw(g, game.scoreBoardImage, 0, 0.25f);
		drawNumber(g, game.score, (int) toX(-0.5f), (int) toY(0.28f));
		drawNumber(g, game.highScore, (int) toX(0.15f), (int) toY(0.28f));
		drawButton(g, firstItem(), 1, -0.30f);
		drawButton(g, game.menuButtons, 2, -0.55f);
	}

	/**
	 * Item 1 of the level-end screen: next level once passed, retry once failed.
	 */
	Image[] firstItem() {
		return GameState.state == GameState.LEVELPASSED ? game.nextLevelButtons : game.retryButtons;
	}

	int second() {
		// Whole seconds since game.startTime, truncated; moving startTime back moves the clock
		// forward.
		return (int) ((System.currentTimeMillis() - game.startTime) / 1000);
	}

	/**
	 * Advances play by one frame: the clock, the aim, the balls and the bottles.
	 */
	void play() {
		int second = second();
		// At LEVEL_SECONDS the level ends before anything moves in this frame.
		if (second >= LEVEL_SECONDS) {
			timeUp();
			return;
		}
		if (second >= LEVEL_SECONDS - TIMEUP_SECONDS)
			scrollOffset++;
		// A held pointer keeps the aim that aimAt set, instead of swinging.
		if (!game.pointerHeld)
			swing();
		// Compared with the last count seen, so several shots between two frames sound only once.
		if (game.shotCount > shots)
			game.playSound(0);
		shots = game.shotCount;
		for (int i = 0; i < game.paperBalls.length; i++)
			if (game.paperBalls[i].state == 0)
				moveBall(game.paperBalls[i]);
		for (int i = 0; i < game.bottles.length; i++)
			tickBottle(game.bottles[i]);
		// About one frame in 80 tries to shield a random bottle.
		if (GameState.random.nextInt(80) == 0)
			shieldOne(game.bottles[GameState.random.nextInt(game.bottles.length)]);
	}

	void timeUp() {
		game.submitScore("" + game.score);
		// Read back after submitting, so the level-end screen shows the stored best.
		game.highScore = game.readHighScore();
		game.menuSelection = 1;
		GameState.state = game.score >= game.targetScore ? GameState.LEVELPASSED : GameState.LEVELFAILED;
	}

	void swing() {
		// Facing right counts down, and reaching either end turns it: from 1 it goes to 0, then 1,
		// 2.
		arrowIndex += facingRight ? -1 : 1;
		if (arrowIndex <= 0)
			facingRight = false;
		if (arrowIndex >= game.arrowFrames.length - 1)
			facingRight = true;
	}

	void moveBall(PaperBall ball) {
		ball.move();
		// A ball that left the screen or reached depth 0 this frame hits nothing.
		if (ball.state != 0)
			return;
		Image image = ballImage(ball);
		for (int i = 0; i < game.bottles.length; i++) {
			Bottle bottle = game.bottles[i];
			Image standing = game.bottleFrames[bottle.frame];
			// Knocked bottles are skipped; the first standing bottle that overlaps the ball, with
			// half the depth image's width as its radius, takes the hit.
			if (bottle.active || !hitButton(toX(bottle.x), toY(bottle.y), standing.getWidth() / 2,
					standing.getHeight() / 2, toX(ball.x), toY(ball.y), image.getWidth() / 2))
				continue;
			// A shielded bottle is never knocked: a ball that has already turned back passes it
			// and keeps flying.
			if (bottle.shieldFrames > 0) {
				// The shield turns a rising ball back toward the player.
				if (ball.vy > 0) {
					ball.vx = -ball.vx;
					ball.vy = -ball.vy;
					ball.vz = -ball.vz;
					game.playSound(2);
				}
			} else
				knock(bottle, ball);
			return;
		}
	}

	void knock(Bottle bottle, PaperBall ball) {
		bottle.active = true;
		bottle.hits++;
		// tickBottle runs this timer down through bottle.tick, while phase counts frames since the
		// knock for renderBottle.
		bottle.timer = DOWN_FRAMES;
		bottle.phase = 0;
		// The bottle drifts sideways by a quarter of the ball's x speed per frame and slightly
		// downward.
		bottle.spinX = ball.vx / 4;
		bottle.spinY = -0.01f;
		ball.state = 1;
		game.score++;
		game.playSound(1);
		int launched = 0;
		// Launches up to five idle sparks from the bottle, with x speed in [-1/60, 1/60) and y
		// speed in [0, 1/30), or fewer if fewer are idle.
		for (int i = 0; i < game.sparks.length && launched < 5; i++)
			if (game.sparks[i].state == 0) {
				game.sparks[i].launch(bottle.x, bottle.y, (GameState.random.nextFloat() - 0.5f) / 30,
						GameState.random.nextFloat() / 30, GameState.random.nextInt(game.tileFrames.length));
				launched++;
			}
	}

	void tickBottle(Bottle bottle) {
		if (bottle.timer > 0)
			bottle.tick();
		if (bottle.active)
			bottle.phase++;
		if (bottle.shieldFrames > 0)
			bottle.shieldFrames--;
	}

	/**
	 * Shields a standing bottle for SHIELD_FRAMES frames; one bottle carries it at a time.
	 */
	void shieldOne(Bottle bottle) {
		for (int i = 0; i < game.bottles.length; i++)
			if (game.bottles[i].shieldFrames > 0)
				return;
		// A knocked bottle gets no shield, and the try is lost.
		if (!bottle.active)
			bottle.shieldFrames = SHIELD_FRAMES;
	}

	Image ballImage(PaperBall ball) {
		// Depth 1 gives the first frame and lower depths later ones; with four frames, z 0.6 gives
		// (int)(0.4 * 4) = 1, and the clamp covers z above 1 or at 0 and below.
		int i = (int) ((1 - ball.z) * game.paperBallFrames.length);
		return game.paperBallFrames[Math.max(0, Math.min(i, game.paperBallFrames.length - 1))];
	}

	void renderPlay(Graphics g) {
		// play may have ended the level this frame through timeUp, and then nothing from play is
		// drawn.
		if (GameState.state != GameState.PLAYING)
			return;
		draw(g, game.backgrounds[0], 0, 0);
		draw(g, game.backgrounds[1], 0, -0.25f);
		for (int i = 0; i < game.bottles.length; i++)
			renderBottle(g, game.bottles[i]);
		for (int i = 0; i < game.paperBalls.length; i++)
			if (game.paperBalls[i].state == 0)
				draw(g, ballImage(game.paperBalls[i]), game.paperBalls[i].x, game.paperBalls[i].y);
		renderParticles(g, game.sparks, game.tileFrames);
		renderParticles(g, game.dusts, game.starFrames);
		draw(g, game.arrowFrames[arrowIndex], 0, -0.90f);
		draw(g, game.paperBallLarge, 0, -0.90f);
		renderHud(g);
	}

	void renderBottle(Graphics g, Bottle bottle) {
		if (!bottle.active) {
			draw(g, game.bottleFrames[bottle.frame], bottle.x, bottle.y);
			if (bottle.shieldFrames > 0)
				draw(g, game.shieldImage, bottle.x, bottle.y);
			return;
		}
		// fall stops growing at FALL_FRAMES, so the drift offset holds at 8 times the spin.
		int fall = Math.min(bottle.phase, FALL_FRAMES);
		Image[] strip = fall < FALL_FRAMES ? game.bottleFramesAlt : game.bottleStripFrames;
		draw(g, strip[bottle.frame], bottle.x + bottle.spinX * fall, bottle.y + bottle.spinY * fall);
		if (bottle.phase < FALL_FRAMES / 2)
			draw(g, game.sparkImage, bottle.x, bottle.y);
	}

	void renderParticles(Graphics g, Particle[] particles, Image[] frames) {
		for (int i = 0; i < particles.length; i++)
			if (particles[i].state != 0) {
				// Particles move only as they are drawn, so they stand still outside play.
				particles[i].step();
				draw(g, frames[particles[i].kind], particles[i].posX, particles[i].posY);
			}
	}

	void renderHud(Graphics g) {
		// One bar frame per second; the cap keeps a clock that passed 32 between play and this
		// call within frame LEVEL_SECONDS - 1.
		g.drawImage(game.barFrames[Math.min(second(), LEVEL_SECONDS - 1)], 2, 2, Graphics.TOP | Graphics.LEFT);
		int y = game.barImage.getHeight() + 4;
		drawNumber(g, game.score, 2, y);
		drawNumber(g, game.level, game.screenWidth / 2, y);
		drawNumber(g, game.targetScore, game.screenWidth * 3 / 4, y);
		if (!GameState.soundOn)
			g.drawImage(game.soundOffImage, game.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		// The banner enters from beyond the right edge, moving 4 pixels per frame until it stops
		// at the centre; on a 240-pixel screen with a 100-pixel image, it starts at 336 and stops
		// at 120 after 55 frames.
		if (scrollOffset > 0)
			g.drawImage(game.timeUpImage, (int) Math.max(toX(0), game.screenWidth + game.timeUpImage.getWidth()
					- scrollOffset * 4), (int) toY(0.6f), CENTER);
	}
}
