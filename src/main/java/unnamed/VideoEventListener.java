/*
 * Callbacks of a VideoManager; onVideoError gets the URL as passed to createVideo.
 */
package unnamed;

/**
 * Told what becomes of the videos of a {@link VideoManager}.
 */
public interface VideoEventListener {
	void onVideoError( long videoIndex, String expandedVideoUrl );

	void onVideoLoaded( long videoIndex );

	void onVideoFinished( long videoIndex );
}
