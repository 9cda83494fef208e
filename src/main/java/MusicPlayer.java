import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music: MIDI tunes played through the host's javax.microedition.media, one at a
 * time, each looping until it is stopped. A media error (a machine without a sound device) only
 * leaves the tune silent.
 */
public final class MusicPlayer {
	private Player[] players;
	private int loaded = 0;
	private int playing = -1;
	private int volume = 100;
	private boolean soundOff = false;

	/**
	 * tunes is the number of tunes that load can take.
	 */
	public MusicPlayer(int tunes) {
		players = new Player[tunes];
	}

	/**
	 * Gives the id that play takes, or -1 when the tune can't be loaded.
	 */
	public final int load(String name) {
		try {
			Player player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(name), "audio/midi");
			player.setLoopCount(-1);
			player.realize();
			players[loaded++] = player;
			setVolume(volume);
			return loaded - 1;
		} catch (Exception e) {
			return -1;
		}
	}

	public final void setVolume(int level) {
		volume = level;

		for (int i = 0; i < loaded; i++) {
			try {
				((VolumeControl) players[i].getControl("VolumeControl")).setLevel(level);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * While the game is muted no tune starts, and the one playing stops.
	 */
	public final void setMuted(boolean muted) {
		soundOff = muted;

		if (muted) {
			stop();
		}
	}

	public final void play(int id) {
		play(id, 0);
	}

	/**
	 * Plays the tune from the given time (in microseconds), in place of the one playing.
	 */
	public final void play(int id, long from) {
		if (soundOff || id < 0 || id >= loaded) {
			return;
		}

		stop();

		try {
			players[id].setMediaTime(from);
			players[id].start();
			playing = id;
		} catch (Exception e) {
		}
	}

	public final void stop() {
		if (playing < 0) {
			return;
		}

		try {
			players[playing].stop();
		} catch (Exception e) {
		}

		playing = -1;
	}

	/**
	 * Stops the music and lets every tune give back what it holds until it is played again.
	 */
	public final void reset() {
		stop();

		for (int i = 0; i < loaded; i++) {
			players[i].deallocate();
		}
	}
}
