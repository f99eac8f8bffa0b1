/*
 * Static state shared by every class: the current screen id, sound and music flags, and one Random
 * used for frames and particle placement.
 */
import java.util.Random;

public class GameState {

	public static final int SPLASH = 0;
	public static final int LEVELPASSED = 11;
	public static final int LEVELFAILED = 8;
	public static final int MENU = 3;
	public static final int PLAYING = 5;
	public static final int HELP = 7;
	public static final int INFO = 13;

	public static int state = SPLASH;

	public static boolean soundOn = true;
	public static boolean musicOn = true;

	public static Random random = new Random();

}
