package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds of SoundPaths, one at a time. A phone that cannot play a sound's type gives no
 * player, and that sound stays silent.
 */
public final class SoundManager {

	private static SoundManager instance;

	private static boolean enabled = false;

	private Player player;

	/**
	 * Index in SoundPaths.paths of the sound last asked for, and whether it is playing.
	 */
	private int current = -1;

	private boolean playing = false;

	private SoundManager() {
	}

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * Switches sound on and off; sound starts off, so the first call switches it on.
	 */
	public static void init() {
		enabled = !enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void play(int index) {
		// The old player is closed first, so only one sound plays. current is kept even while
		// sound is off.
		stop();
		current = index;
		if (!enabled) {
			return;
		}
		try {
			// Every sound is opened as AMR. A failure leaves no player, and the sound stays
			// silent.
			player = Manager.createPlayer(getClass().getResourceAsStream(SoundPaths.paths[index]), "audio/amr");
			if (player != null) {
				// Sound 0, the menu music, loops without end; every other sound plays once.
				if (index == 0) {
					player.setLoopCount(-1);
				}
				player.start();
			}
		} catch (Exception e) {
			player = null;
		}
		// playing is set even when no player could be made.
		playing = true;
	}

	public final void playMenuMusic() {
		play(0);
	}

	public final void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
		playing = false;
	}

	public final void pause() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
		// The player is kept, so resume goes on from where it stopped.
		playing = false;
	}

	/**
	 * Goes on with the sound that was paused, or starts the menu music when there is none.
	 */
	public final void resume() {
		if (!enabled) {
			return;
		}
		if (player == null) {
			playMenuMusic();
			return;
		}
		try {
			player.start();
		} catch (Exception e) {
		}
		playing = true;
	}
}
