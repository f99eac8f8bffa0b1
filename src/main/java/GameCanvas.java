/*
 * A full-screen canvas that loads every image and sound, owns the pooled paper balls, bottles,
 * sparks and dusts, and sends key and pointer input to menu, game-over or in-game handlers
 * according to GameState.state. The constructor opens the record store, creates the Controller,
 * loads assets and reads the high score. startGame then resets the pools and sets the level's
 * target score, paint hands drawing to the Controller, and run requests a repaint about every 25
 * ms. startTime holds a start timestamp while playing but elapsed milliseconds while paused; each
 * pause or resume flips it by subtracting it from the current time, so pauses and resumes must
 * alternate.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Used by exitApp to end the application.
	 */
	MIDlet midlet;

	/**
	 * Stays null if construction fails before it is assigned, which is why paint checks it.
	 */
	Controller controller = null;

	/**
	 * Stays null when opening fails; reads then fall into readHighScore's catch and yield 0, and
	 * writes are silently dropped.
	 */
	private RecordStore recordStore = null;

	boolean paused = false;

	int screenWidth, screenHeight;

	/**
	 * Float copies of the screen size, taken once in the constructor.
	 */
	float screenWidthF, screenHeightF;
	int score = 0;
	/**
	 * Score to reach in the current level, set by startGame.
	 */
	int targetScore = 0;
	int highScore;

	int level = 0;
	/**
	 * Menu item numbers: 1 continue, 2 new game, 3 help, 4 info, 5 exit; touch handling uses 0 for
	 * no item.
	 */
	int menuSelection = 2;
	/**
	 * Counts shots since startGame and picks the pooled ball by modulo 20, so the first shot uses
	 * slot 1 and the 21st shot reuses that slot.
	 */
	int shotCount = 0;
	int ballIndex = 0;

	int spawnPhase = 1;
	int elapsedFrames = 0;
	long startTime = System.currentTimeMillis();

	/**
	 * True while a game is suspended in the menu; it enables item 1 and lets menu navigation wrap
	 * down to it.
	 */
	boolean isPaused = false;

	PaperBall[] paperBalls;
	Bottle[] bottles;
	Particle[] sparks;
	Particle[] dusts;

	Image[] paperBallFrames;
	Image[] bottleFrames;
	Image[] bottleFramesAlt;
	Image[] bottleStripFrames;
	Image[] backgrounds;
	Image[] tileFrames;
	Image[] fontChars;
	Image[] starFrames;
	/**
	 * Each button array holds two variants, loaded from the files ending in 2 and 0; touch
	 * hit-testing takes its size from index 0.
	 */
	Image[] continueButtons;
	Image[] exitButtons;
	Image[] helpButtons;
	Image[] infoButtons;
	Image[] newGameButtons;
	Image[] nextLevelButtons;
	Image[] retryButtons;
	Image[] menuButtons;
	Image barImage;
	Image[] barFrames;
	Image shieldImage;
	Image soundOffImage;
	Image sparkImage;
	Image logoImage;
	Image splashImage;
	Image helpScreen;
	Image backButton;
	Image innerBackground;
	Image infoScreen;
	Image levelClearedImage;
	Image levelFailedImage;
	Image scoreBoardImage;
	Image timeUpImage;
	Image[] arrowFrames;
	Image paperBallLarge;

	/**
	 * Three players on the same WAV, so each index can be started while another is still playing;
	 * null if loadSounds fails before assigning it.
	 */
	protected Player[] sounds;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;

		// Full-screen mode is set before getWidth and getHeight are read, so the stored size
		// covers the whole display.
		setFullScreenMode(true);
		openStore();

		screenWidth = getWidth();
		screenHeight = getHeight();
		screenWidthF = screenWidth;
		screenHeightF = screenHeight;

		GameState.state = GameState.SPLASH;

		// Without a sound device the game runs silent; any other failure while loading leaves the
		// remaining assets unloaded, and the exception is dropped.
		try {
			// The Controller must exist before loadImages, because every Particle created there
			// takes it as owner.
			controller = new Controller(this);

			loadImages();
			try {
				loadSounds();
			} catch (Exception e) {

			}
			loadFontStrip();

			highScore = readHighScore();

		} catch (Exception e) {

		}
	}

	void loadImages() {

		logoImage = loadImage("hututugames.png");
		backgrounds = new Image[2];
		backgrounds[0] = loadImage("bg0.jpg");
		backgrounds[1] = loadImage("bg1.jpg");
		shieldImage = loadImage("shieled.png");
		barImage = loadImage("bar.png");
		// Bar widths grow in steps of 0.75 at full height: frame 0 is 0.75 times as wide, frame 3
		// is 3.0 times, and frame 31 is 24 times.
		barFrames = new Image[32];
		for (int i = 0; i < barFrames.length; i++)
			barFrames[i] = scaleImage(barImage, 0.75 + i * 0.75f, 1);
		soundOffImage = loadImage("sondoff.png");
		splashImage = loadImage("splash.jpg");

		sparkImage = loadImage("spark.png");

		helpScreen = loadImage("help.jpg");
		backButton = loadImage("backbutton.png");
		innerBackground = loadImage("innerbg.png");
		infoScreen = loadImage("info.png");
		levelClearedImage = loadImage("levelcleared.png");
		levelFailedImage = loadImage("levelfailed.png");
		scoreBoardImage = loadImage("score-board.png");

		timeUpImage = scaleImage(loadImage("timeup.png"), 0.5, 0.5);

		continueButtons = new Image[2];
		continueButtons[0] = loadImage("contine2.png");
		continueButtons[1] = loadImage("contine0.png");

		exitButtons = new Image[2];
		exitButtons[0] = loadImage("exit2.png");
		exitButtons[1] = loadImage("exit0.png");

		helpButtons = new Image[2];
		helpButtons[0] = loadImage("help2.png");
		helpButtons[1] = loadImage("help0.png");

		infoButtons = new Image[2];
		infoButtons[0] = loadImage("info2.png");
		infoButtons[1] = loadImage("info0.png");

		newGameButtons = new Image[2];
		newGameButtons[0] = loadImage("newgame2.png");
		newGameButtons[1] = loadImage("newgame0.png");

		nextLevelButtons = new Image[2];
		nextLevelButtons[0] = loadImage("nextlevel2.png");
		nextLevelButtons[1] = loadImage("nextlevel0.png");

		retryButtons = new Image[2];
		retryButtons[0] = loadImage("retry2.png");
		retryButtons[1] = loadImage("retry0.png");

		menuButtons = new Image[2];
		menuButtons[0] = loadImage("menu2.png");
		menuButtons[1] = loadImage("menu0.png");

		starFrames = new Image[4];
		for (int z = 0; z < starFrames.length; z++) {
			starFrames[z] = loadImage("star" + z + ".png");
		}

		// Thirty aim-arrow frames, indexed by controller.arrowIndex; startGame centres that index
		// at 15.
		arrowFrames = new Image[30];
		for (int z = 0; z < arrowFrames.length; z++)
			arrowFrames[z] = loadImage("arrow" + z + ".png");

		loadTileFrames();
		loadBottleStrips();
		loadPaperBalls();

		// Pools are built after the images because Bottle.tick reads bottleFrames through this
		// canvas.
		paperBalls = new PaperBall[20];
		for (int i = 0; i < paperBalls.length; i++)
			paperBalls[i] = new PaperBall();

		bottles = new Bottle[6];
		for (int i = 0; i < bottles.length; i++)
			bottles[i] = new Bottle(this);

		sparks = new Particle[30];
		for (int i = 0; i < sparks.length; i++)
			sparks[i] = new Particle(controller);

		dusts = new Particle[30];
		for (int i = 0; i < dusts.length; i++)
			dusts[i] = new Particle(controller);

	}

	/**
	 * Five folders of six images are stored row-major, so folder i, image j lands at index i*6+j;
	 * "2/3.png" goes to slot 15.
	 */
	void loadTileFrames() {
		tileFrames = new Image[30];
		int z = 0;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 6; j++) {
				tileFrames[z] = loadImage(i + "/" + j + ".png");
				z++;
			}
	}

	/**
	 * Each strip is cut into 18 equal-width frames at x = i*width/18. Integer division drops
	 * trailing pixels when the width isn't a multiple of 18; a 900-pixel strip gives 50-pixel
	 * frames. The arrays are filled from strips 0, 2 and 1 in that order.
	 */
	void loadBottleStrips() {

		bottleFrames = new Image[18];
		Image strip = loadImage("bottlestrip0.png");
		for (int i = 0; i < bottleFrames.length; i++)
			bottleFrames[i] = Image.createImage(strip, i * strip.getWidth()
					/ bottleFrames.length, 0, strip.getWidth() / bottleFrames.length, strip.getHeight(), 0);

		strip = loadImage("bottlestrip2.png");
		bottleStripFrames = new Image[18];
		for (int i = 0; i < bottleStripFrames.length; i++)
			bottleStripFrames[i] = Image.createImage(strip, i * strip.getWidth()
					/ bottleStripFrames.length, 0, strip.getWidth() / bottleStripFrames.length, strip.getHeight(), 0);

		bottleFramesAlt = new Image[18];
		strip = loadImage("bottlestrip1.png");
		for (int i = 0; i < bottleFramesAlt.length; i++)
			bottleFramesAlt[i] = Image.createImage(strip, i * strip.getWidth()
					/ bottleFramesAlt.length, 0, strip.getWidth() / bottleFramesAlt.length, strip.getHeight(), 0);

	}

	/**
	 * Ten shrinking copies of the ball, from 1.05 scale at frame 0 down by 0.10 per frame to 0.15
	 * at frame 9, plus one 1.5-scale copy.
	 */
	void loadPaperBalls() {
		Image ball = loadImage("paper_ball.png");
		paperBallFrames = new Image[10];
		for (int i = 0; i < paperBallFrames.length; i++)
			paperBallFrames[i] = scaleImage(ball, 1.05 - i * 0.10f, 1.05 - i * 0.10f);
		paperBallLarge = scaleImage(ball, 1.50, 1.50);
	}

	/**
	 * The strip is sliced into ten equal-width glyph images indexed 0 to 9.
	 */
	void loadFontStrip() {
		fontChars = new Image[10];
		Image strip = loadImage("fontstrip.png");
		for (int i = 0; i < fontChars.length; i++)
			fontChars[i] = Image.createImage(strip, i * strip.getWidth() / fontChars.length, 0, strip.getWidth() / fontChars.length,
					strip.getHeight(), 0);
	}

	/**
	 * Exceptions propagate to the constructor's inner catch, which leaves sounds null or partly
	 * filled.
	 */
	public void loadSounds() throws IOException, MediaException {
		sounds = new Player[3];
		sounds[0] = Manager.createPlayer(getClass().getResourceAsStream("/8bit.WAV"), "audio/x-wav");
		sounds[1] = Manager.createPlayer(getClass().getResourceAsStream("/8bit.WAV"), "audio/x-wav");
		sounds[2] = Manager.createPlayer(getClass().getResourceAsStream("/8bit.WAV"), "audio/x-wav");
	}

	void startGame() {
		controller.scrollOffset = 0;
		controller.arrowIndex = arrowFrames.length / 2;
		// Levels 0 and 1 restart at a 20 target with the score cleared, level 2 uses 40 and level
		// 3 uses 80, and the score carries over from level 2 on. At level 4 with target 80, a
		// score of 70 raises the target to 140, while a score of 60 resets it to 110.
		switch (level) {
		case 0:
		case 1:
			targetScore = 20;
			level = 1;
			score = 0;
			break;
		case 2:
			targetScore = 40;
			break;
		case 3:
			targetScore = 80;
			break;
		default:
			// From level 4 on, the target is reset near the current score when that lags more
			// than 10 below it, otherwise it rises by 60.
			if (score < targetScore - 10)
				targetScore = score + 50;
			else
				targetScore += 60;
			break;
		}

		GameState.state = GameState.PLAYING;
		isPaused = false;

		// Every ball is moved to -100, -100 with no velocity, far outside the -0.9 to 0.9 range
		// used for positions elsewhere in this code.
		for (int i = 0; i < paperBalls.length; i++)
			paperBalls[i].reset(-100, -100f, 1f, 0f, 0f, 0f, 0);
		// Six bottles are placed 0.31 apart from -0.78, giving x of -0.78, -0.47, -0.16, 0.15,
		// 0.46 and 0.77, all at height 0.25.
		for (int i = 0; i < bottles.length; i++)
			bottles[i].spawn(-0.78f + i * 0.31f,
					0.25f,
					GameState.random.nextInt(bottleFrames.length));

		for (int i = 0; i < sparks.length; i++)
			sparks[i].launch(-110, -100, 0, 0, 0);

		// x is nextFloat modulo 0.8, so it falls in 0 to 0.8 and is mirrored to negative when the
		// controller faces left; 0.93 gives 0.13. y is 0.30 to 0.49, and kind is 0 to 3.
		for (int i = 0; i < dusts.length; i++)
			dusts[i].launch(
					(controller.isFacingRight() ? GameState.random.nextFloat() : -GameState.random.nextFloat()) % 0.8f,
					(GameState.random.nextInt(20) + 30) / 100f, 0, 0, GameState.random.nextInt(4));

		// Starts the play clock and clears the spawn, shot and ball counters for the new round.
		startTime = System.currentTimeMillis();
		spawnPhase = 1;
		shotCount = 0;
		ballIndex = 0;
	}

	/**
	 * Touch events pass a type code to the menu or the Controller: 0 for press, 1 for drag and 2
	 * for release.
	 */
	public void pointerPressed(int x, int y) {
		pointerHeld = true;
		if (GameState.state == GameState.MENU)
			handleMenuTouch(0, x, y);
		else
			controller.handlePointer(0, x, y);
	}

	protected void pointerDragged(int x, int y) {
		if (GameState.state == GameState.MENU)
			handleMenuTouch(1, x, y);
		else
			controller.handlePointer(1, x, y);
	}

	public void pointerReleased(int x, int y) {
		if (GameState.state == GameState.MENU)
			handleMenuTouch(2, x, y);
		else
			controller.handlePointer(2, x, y);
	}

	/**
	 * Raw soft-key codes are handled first, then the game action goes to the handler for the
	 * resulting state. A pause press has already switched the state to MENU, so the same press
	 * also reaches handleMenuKey.
	 */
	protected void keyPressed(int keyCode) {

		pointerHeld = false;

		int action = getGameAction(keyCode);

		switch (keyCode) {

		// soft key: pause / back to the menu
		case -7: {

			switch (GameState.state) {

			case GameState.PLAYING:
				GameState.state = GameState.MENU;
				isPaused = true;
				// The start time becomes elapsed time. A game started at 10,000 and paused at
				// 25,000 stores 15,000; resuming at 40,000 turns it back into 25,000, so the
				// elapsed time reads 15,000 again.
				startTime = System.currentTimeMillis() - startTime;
				break;

			case GameState.HELP:
			case GameState.INFO:
				GameState.state = GameState.MENU;
				break;
			}

			// A paused game highlights Continue; otherwise New Game. Leaving help or info keeps
			// any earlier pause, so Continue is highlighted there too.
			if (isPaused)
				menuSelection = 1;
			else
				menuSelection = 2;
			break;

		}

		// soft key: toggle sound while playing
		case -6:

			if (GameState.state == GameState.PLAYING)
				GameState.soundOn = !GameState.soundOn;

			break;
		}

		switch (GameState.state) {

		case GameState.MENU:
			handleMenuKey(action);
			break;

		case GameState.PLAYING:
			handleFireKey(action);
			break;

		case GameState.LEVELFAILED:
		case GameState.LEVELPASSED:
			handleGameOverKey(action);
			break;

		}
	}

	protected void keyReleased(int keyCode) {
	}

	/**
	 * UP and DOWN move the highlight with wraparound over 1 to 5 while paused, or 2 to 5
	 * otherwise, so UP from 2 in a fresh menu goes to 5. Moving resets controller.hover.
	 */
	public void handleMenuKey(int action) {
		int n = menuSelection;

		switch (action) {

		case UP:
			menuSelection--;
			if (n != menuSelection)controller.hover = 0;
			if (isPaused) {
				if (menuSelection < 1)
					menuSelection = 5;
			} else {
				if (menuSelection < 2)
					menuSelection = 5;
			}
			break;

		case DOWN:
			menuSelection++;
			if (n != menuSelection) controller.hover = 0;
			if (isPaused) {
				if (menuSelection > 5)
					menuSelection = 1;
			} else {
				if (menuSelection > 5)
					menuSelection = 2;
			}
			break;

		case FIRE:
			switch (menuSelection) {

			// Resuming converts the stored elapsed time back into a start time.
			case 1:
				isPaused = false;
				startTime = System.currentTimeMillis() - startTime;
				GameState.state = GameState.PLAYING;
				break;

			// startGame already sets PLAYING; a new game always starts from level 1 with score 0
			// and target 20.
			case 2:
				level = 1;
				startGame();
				GameState.state = GameState.PLAYING;
				break;

			case 3:
				GameState.state = GameState.HELP;
				break;

			case 4:
				GameState.state = GameState.INFO;
				break;

			case 5:
				exitApp();
				break;
			}
			break;
		}
	}

	/**
	 * Two items that wrap between 1 and 2. Item 1 restarts at level 1 after a failure or advances
	 * one level after a pass; item 2 returns to the menu.
	 */
	public void handleGameOverKey(int action) {
		int n = menuSelection;

		switch (action) {

		case UP:
			menuSelection--;
			if (n != menuSelection) controller.hover = 0;
			if (menuSelection < 1)
				menuSelection = 2;
			break;

		case DOWN:
			menuSelection++;
			if (n != menuSelection) controller.hover = 0;
			if (menuSelection > 2)
				menuSelection = 1;
			break;

		case FIRE:
			switch (menuSelection) {

			case 1:
				if (GameState.state == GameState.LEVELFAILED)
					level = 1;
				else
					level++;
				startGame();
				GameState.state = GameState.PLAYING;
				break;

			case 2:
				GameState.state = GameState.MENU;
				break;
			}
			break;
		}
	}

	/**
	 * Runs on every key press while playing. It puts the cannon at normalised (0, -0.90), clamps
	 * arrowIndex to 0..29 and derives an aim point from the arrow frame's size and index. On fire
	 * it launches the next pooled ball from the cannon at speed 0.10 along the computed angle.
	 */
	public void handleFireKey(int action) {

		controller.cannonX = controller.toX(0);
		controller.cannonY = controller.toY(-0.90f);
		if (controller.arrowIndex <= 0) controller.arrowIndex = 0;
		if (controller.arrowIndex > arrowFrames.length - 1) controller.arrowIndex = arrowFrames.length - 1;
		// The aim point shifts left by 2.2 pixels per arrow index: with a 60-pixel-wide frame at
		// index 15 it sits at 20 - 33 = 13 pixels left of the cannon.
		float dx = controller.cannonX + arrowFrames[controller.arrowIndex].getWidth() / 3 - controller.arrowIndex * 4
				* 0.55f;
		float dy = controller.cannonY - arrowFrames[controller.arrowIndex].getHeight() / 2;

		if (action == FIRE ||
				action == KEY_NUM5) {
			double angle = controller.angleTo(dy - controller.cannonY, dx - controller.cannonX);
			shotCount++;
			// Reuses the oldest slot once all 20 balls have been fired.
			paperBalls[shotCount
					% paperBalls.length].reset(0f, -0.90f, 1f,
							(float) Math.sin(angle) * 0.10f,
							-(float) Math.cos(angle) * 0.10f,
							-0.02f, 0);
		}
	}

	/**
	 * Clears the screen to black and lets the Controller draw the current state.
	 */
	public void paint(Graphics g) {
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (controller != null) controller.render(g);

		Runtime.getRuntime().gc();

	}

	/**
	 * Loops until the thread ends; a repaint is requested every 25 ms plus paint time, and
	 * interrupts are ignored.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(25);
				repaint();
				Runtime.getRuntime().gc();

			} catch (InterruptedException ie) {

			}
		}
	}

	/**
	 * Starts a player only when sound is on and it isn't already running, so repeated requests
	 * while it plays are ignored. Any failure, including a null sounds array, is swallowed.
	 */
	public void playSound(int index) {
		try {
			System.gc();
			if (GameState.soundOn) {
				if (sounds[index].getState() != Player.STARTED) {
					sounds[index].start();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads from the jar root and returns null on failure; callers that use the null image, such
	 * as scaleImage, then throw.
	 */
	Image loadImage(String filename) {
		try {
			return Image.createImage("/" + filename);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clears the selection, then hit-tests the five buttons stacked at the centre at normalised y
	 * -0.05, -0.25, -0.45, -0.65 and -0.85, and the last match wins. Press and drag only highlight
	 * an item; release activates it and clears the selection, so releasing off every button does
	 * nothing. Always returns true.
	 */
	boolean handleMenuTouch(int type, int tx, int ty) {

		int n = menuSelection;
		menuSelection = 0;

		// Continue is tested with factor 2, the other buttons with 5.
		float buttonSize = 2f;
		// "continue" is only selectable while a game is paused
		if (controller.hitButton(controller.toX(0), controller.toY(-0.05f), continueButtons[0].getWidth() / 2,
				continueButtons[0].getHeight() / 3, tx, ty, buttonSize) && isPaused) {
			if (n != 1) controller.hover = 0;
			menuSelection = 1;
		}
		if (controller.hitButton(controller.toX(0), controller.toY(-0.25f), newGameButtons[0].getWidth() / 2,
				newGameButtons[0].getHeight() / 3, tx, ty, 5f)) {
			if (n != 2) controller.hover = 0;
			menuSelection = 2;
		}

		if (controller.hitButton(controller.toX(0), controller.toY(-0.45f), helpButtons[0].getWidth() / 2,
				helpButtons[0].getHeight() / 3, tx, ty, 5f)) {
			if (n != 3) controller.hover = 0;
			menuSelection = 3;
		}

		if (controller.hitButton(controller.toX(0), controller.toY(-0.65f), infoButtons[0].getWidth() / 2,
				infoButtons[0].getHeight() / 3, tx, ty, 5f)) {
			if (n != 4) controller.hover = 0;
			menuSelection = 4;
		}

		if (controller.hitButton(controller.toX(0), controller.toY(-0.85f), exitButtons[0].getWidth() / 2,
				exitButtons[0].getHeight() / 3, tx, ty, 5f)) {
			if (n != 5) controller.hover = 0;
			menuSelection = 5;
		}

		if (type == 2) {
			switch (menuSelection) {

			case 1:
				isPaused = false;
				startTime = System.currentTimeMillis() - startTime;
				GameState.state = GameState.PLAYING;
				break;

			case 2:
				level = 1;
				startGame();
				GameState.state = GameState.PLAYING;
				break;

			case 3:
				GameState.state = GameState.HELP;
				break;

			case 4:
				GameState.state = GameState.INFO;
				break;

			case 5:
				exitApp();
				break;
			}
			menuSelection = 0;
		}

		return true;
	}

	void exitApp() {
		midlet.notifyDestroyed();
	}

	// nearest-neighbour scaling using integer error accumulation
	public Image scaleImage(Image inputImage, double sx, double sy) {
		int iw = inputImage.getWidth();
		int ih = inputImage.getHeight();
		int w = (int) (sx * iw);
		int h = (int) (sy * ih);

		int[] rgbIn = new int[ih * iw];
		inputImage.getRGB(rgbIn, 0, iw, 0, 0, iw, ih);

		int[] rgbOut = new int[w * h];
		int index_in_stripSkip = ((ih / h) * iw) - iw;
		int index_in_remainder = ih % h;
		int index_in_scanSkip = iw / w;
		int index_in_scanRemainder = iw % w;
		int index_in = 0;
		int index_out = 0;
		int yCount = h;
		int xCount;
		int yError = 0;
		int xError;
		for (yCount = h; yCount > 0; yCount--) {
			xError = 0;
			for (xCount = w; xCount > 0; xCount--) {
				rgbOut[index_out++] = rgbIn[index_in];
				index_in += index_in_scanSkip;
				xError += index_in_scanRemainder;
				if (xError >= w) {
					xError -= w;
					index_in++;
				}
			}
			index_in += index_in_stripSkip;
			yError += index_in_remainder;
			if (yError >= h) {
				yError -= h;
				index_in += iw;
			}
		}

		return Image.createRGBImage(rgbOut, w, h, true);
	}

	/**
	 * Reads records 1 to N in order as decimal text, growing the buffer past 5 bytes when needed.
	 * The last record read wins, not the largest. Any failure, such as a null store or non-numeric
	 * data, returns the value parsed so far.
	 */
	public int readHighScore() {
		int best = 0;
		try {
			byte[] data = new byte[5];
			for (int i = 1; i <= recordStore.getNumRecords(); i++) {
				if (recordStore.getRecordSize(i) > data.length) data = new byte[recordStore
						.getRecordSize(i)];
				int length = recordStore.getRecord(i, data, 0);
				best = Integer.parseInt(new String(data, 0, length));
			}

			return best;
		} catch (Exception e) {
			return best;
		}
	}

	/**
	 * Throws NumberFormatException for non-numeric input. Only a strictly higher score is stored;
	 * the store is emptied first, so the new score becomes the single record that readHighScore
	 * reads.
	 */
	public void submitScore(String score) {
		int newScore = Integer.parseInt(score);
		int best = readHighScore();
		if (newScore > best) {
			clearScores();
			writeRecord("" + newScore);
		}
	}

	/**
	 * Creates the store if it is missing; on failure the field keeps its previous value.
	 */
	public void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("Shootthebottle", true);
		} catch (Exception e) {

		}
	}

	/**
	 * listRecordStores returns null when the suite has no stores. If closing or deleting fails,
	 * the store is still reopened, and the old records stay in place.
	 */
	public void clearScores() {
		if (RecordStore.listRecordStores() != null) {
			try {
				// An open store can't be deleted, so it is closed first and opened anew below.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("Shootthebottle");
			} catch (Exception e) {

			}
			openStore();
		}
	}

	/**
	 * Stores the string's bytes in the platform default encoding; failures are dropped.
	 */
	public void writeRecord(String str) {
		byte[] rec = str.getBytes();
		try {

			recordStore.addRecord(rec, 0, rec.length);
		} catch (Exception e) {

		}
	}

	/**
	 * Set on a touch press and cleared on any key press.
	 */
	boolean pointerHeld = false;

	/**
	 * Pauses the same way the soft key does and highlights Continue. It only acts while PLAYING,
	 * so repeated hides can't convert the time twice.
	 */
	protected void hideNotify() {
		if (GameState.state == GameState.PLAYING) {
			GameState.state = GameState.MENU;
			isPaused = true;
			startTime = System.currentTimeMillis() - startTime;
			menuSelection = 1;
		}
	}

	protected void showNotify() {
		// A pause keeps the elapsed time in startTime; only continuing turns it back into a start
		// time, so nothing is converted when the canvas is shown again.
	}

}
