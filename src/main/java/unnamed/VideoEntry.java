/*
 * One video's state for VideoManager. The id and URL are fixed, while createVideo fills in the
 * player, the surface texture and the GL texture name.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

/**
 * A video: its URL, and once created its player and the texture it draws into.
 */
public class VideoEntry {

	final long id;

	final String url;

	MediaPlayer player;

	SurfaceTexture surfaceTexture;

	int texture;

	public VideoEntry( final long id, final String url ) {
		this.id = id;
		this.url = url;
	}
}
