import javax.microedition.media.Manager;

final class MusicPlayerThread implements Runnable {

	private boolean running = false;
	private static volatile int pendingTrack = -1;

	public static synchronized void setPendingTrack(int track) {
		pendingTrack = track;
	}

	// Clears the request only while it is still the one taken, so a newer one is kept.
	private static synchronized void dropPendingTrack(int track) {
		if (pendingTrack == track) {
			pendingTrack = -1;
		}
	}

	public static void stopPlayer() {
		try {
			if (GameCanvas.player != null) {
				GameCanvas.player.stop();
				GameCanvas.player.deallocate();
				GameCanvas.player.close();
				GameCanvas.player = null;
			}
		} catch (Exception e) {
			// Clearing the reference even on failure lets the next request build a fresh player.
			GameCanvas.player = null;
		}
	}

	// Polls for a requested track; when one is set, replaces the current player with a new one for that track.
	public final void run() {
		running = true;
		while (running) {
			// The request is read into track, so its stream and its type come from one read.
			int track = pendingTrack;
			try {
				if (track != -1) {
					stopPlayer();
					Thread.sleep(50);
					// A request replaced meanwhile is played in its place; one dropped (pause) is not.
					if ((track = pendingTrack) == -1) {
						continue;
					}
					if (GameCanvas.player == null) {
						// The shared stream is rewound before reuse; without it a replayed track
						// would start at its end position.
						GameCanvas.musicStreams[track].reset();
						GameCanvas.player = Manager.createPlayer(GameCanvas.musicStreams[track], GameCanvas.contentType(GameCanvas.trackTypes[track]));
					}
					Thread.sleep(50);
					GameCanvas.player.start();
					dropPendingTrack(track);
				} else {
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// Any failure drops the request, so a bad track is not retried on every poll.
				dropPendingTrack(track);
			}
		}
	}
}
