import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// From new game (2), UP wraps to exit (5) while nothing is paused.
		key(UP);
		key(FIRE);
		// The display ends with the MIDlet, so the wait no longer goes through it.
		display = null;
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ShootTheBottle));
	}
}
