/**
 * Particle stores a position and velocity. launch sets state to a random magnitude from 5 to 14,
 * negative when facing left. Each step moves it, lowers velY by 0.002, and zeroes state and
 * velocity below 0.08.
 */
public class Particle {

	float posX, posY, velX, velY = 0;
	int kind = 0;
	int state = 1;
	Controller owner;

	public Particle(Controller owner) {
		this.owner = owner;
	}

	void launch(float x, float y, float vx, float vy, int kind) {
		posX = x;
		posY = y;
		velX = vx;
		velY = vy;
		this.kind = kind;
		state = owner.isFacingRight() ? GameState.random.nextInt(10) + 5 : -(GameState.random.nextInt(10) + 5);
	}

	void step() {
		posX += velX;
		posY += velY;
		velY -= 0.002f;
		if (posY < 0.08f) {
			state = 0;
			velX = velY = 0;
		}

	}

}
