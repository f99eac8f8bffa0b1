public class PaperBall {

	float x, y, z, vx, vy, vz;
	int state;

	void reset(float x, float y, float z, float vx, float vy, float vz, int state) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.vx = vx;
		this.vy = vy;
		this.vz = vz;
		this.state = state;
	}

	/**
	 * Moves a ball in flight one frame; it is done (state 1) off screen or at depth 0.
	 */
	void move() {
		x += vx;
		y += vy;
		z += vz;
		// Only the centre is tested, and z may grow past 1 once a shield reverses vz. Only z <= 0
		// ends it in depth.
		if (z <= 0 || x < -1 || x > 1 || y < -1 || y > 1)
			state = 1;
	}
}
