/*
 * Callbacks of a SoundManager. errorId is -1 when a sound can't be set up, and otherwise the
 * player's error code.
 */
package unnamed;

/**
 * Told what becomes of the sounds of a {@link SoundManager}.
 */
public interface SoundEventListener {
	void onSoundFinishedLoading( String url );

	void onSoundFinishedPlaying( String url, int soundId, int plays );

	void onSoundError( String url, int errorId, String errorMessage );

	void onSoundStateChanged( String identifier, int soundId, int callbackId );
}
