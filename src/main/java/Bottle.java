/**
 * Bottle holds one target's position, spin, frame, hit count and countdown. spawn resets it to an
 * inactive start state, and tick deactivates it and picks a random frame from the owner's
 * bottleFrames when timer reaches exactly zero.
 */
public class Bottle {

	boolean active;
	int frame = 0;
	int hits = 0;
	int timer;
	int phase = 0;
	int shieldFrames = 0;
	float x;
	float y;
	float spinX;
	float spinY;
	GameCanvas owner;

	public Bottle(GameCanvas owner) {
		this.owner = owner;
	}

	void spawn(float sx, float sy, int frame) {
		x = sx;
		y = sy;
		active = false;
		hits = 0;
		this.frame = frame;
		timer = 0;
		shieldFrames = 0;
		phase = 0;
		spinX = spinY = 0;
	}

	void tick() {
		timer--;
		if (timer == 0) {
			active = false;
			phase = 0;
			spinX = spinY = 0;
			frame = GameState.random.nextInt(owner.bottleFrames.length);
		}
	}
}
