import javax.microedition.media.Manager;

final class MusicPlayerThread implements Runnable {

	private boolean running = false;
	private static int pendingTrack = -1;

	public static void setPendingTrack(int track) {
		pendingTrack = track;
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
			try {
				if (pendingTrack != -1) {
					stopPlayer();
					Thread.sleep(50);
					if (GameCanvas.player == null) {
						// The shared stream is rewound before reuse; without it a replayed track
						// would start at its end position.
						GameCanvas.musicStreams[pendingTrack].reset();
						GameCanvas.player = Manager.createPlayer(GameCanvas.musicStreams[pendingTrack], GameCanvas.contentType(GameCanvas.trackTypes[pendingTrack]));
					}
					Thread.sleep(50);
					GameCanvas.player.start();
					pendingTrack = -1;
				} else {
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// Any failure drops the request, so a bad track is not retried on every poll.
				pendingTrack = -1;
			}
		}
	}
}
