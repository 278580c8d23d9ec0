/*
 * Callbacks for a video's texture id, aspect ratio and fill scale, and for the start of its
 * playback.
 */
package unnamed;

/**
 * Told about the textures the videos of a {@link VideoManager} draw into.
 */
public interface VideoTextureListener {
	void onVideoTextureUpdated( long id, int textureId, float aspectRatio, float[] fillScaleFactor );

	void onVideoPlaybackStarted( long videoIndex, int textureID );
}
