/*
 * Keeps one Sound per URL, each owning a MediaPlayer that starts preparing asynchronously when
 * made. A play call before the player is ready only marks the sound as playing, and onPrepared
 * then starts it. Each completion counts a play and restarts the player until its repeats are used
 * up, then reports to the listener. Play calls find sounds by URL; stop, pause and resume find
 * them by the numeric id that play returned.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the engine's sounds, one {@link MediaPlayer} per loaded URL; the URL is the identifier of play calls.
 */
public class SoundManager {

	private final SoundEventListener listener;

	private final Map<String, Sound> sounds = new HashMap<String, Sound>();

	private int lastSoundId;

	public SoundManager( final Context context, final SoundEventListener listener ) {
		this.listener = listener;
	}

	/**
	 * a loaded sound and its player
	 */
	private final class Sound implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		final String url;

		/**
		 * Ids come from the manager's counter: they start at 1 and rise with every Sound made,
		 * including each reload of a URL.
		 */
		final int id = ++SoundManager.this.lastSoundId;

		final MediaPlayer player = new MediaPlayer();

		boolean prepared;

		/**
		 * asked to play, and not finished
		 */
		boolean playing;

		/**
		 * plays still to come after this one; negative: until stopped
		 */
		int repeatsLeft;

		int plays;

		Sound( final String url ) throws IOException {
			this.url = url;
			// The listeners are in place before prepareAsync, so no callback can arrive without
			// them.
			this.player.setOnPreparedListener( this );
			this.player.setOnCompletionListener( this );
			this.player.setOnErrorListener( this );
			this.player.setDataSource( url );
			this.player.prepareAsync();
		}

		@Override
		public void onPrepared( final MediaPlayer mp ) {
			this.prepared = true;
			SoundManager.this.listener.onSoundFinishedLoading( this.url );
			if ( this.playing ) {
				this.player.start();
			}
		}

		@Override
		public void onCompletion( final MediaPlayer mp ) {
			this.plays++;
			// With a retryCount of 2, the first completion lowers repeatsLeft to 1 and restarts,
			// and the second lowers it to 0 and restarts. The third finds 0 and reports 3 plays.
			if ( this.repeatsLeft == 0 ) {
				this.playing = false;
				SoundManager.this.listener.onSoundFinishedPlaying( this.url, this.id, this.plays );
			} else {
				// A negative count is never lowered, so it never reaches 0 and the sound loops
				// until stopped.
				if ( this.repeatsLeft > 0 ) {
					this.repeatsLeft--;
				}
				this.player.start();
			}
		}

		@Override
		public boolean onError( final MediaPlayer mp, final int what, final int extra ) {
			SoundManager.this.listener.onSoundError( this.url, what, "PLAYER ERROR " + extra );
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}

	/**
	 * prepares the sound asynchronously
	 */
	public void load( final String url ) throws IOException {
		// Loading a URL again replaces its Sound with a new one that has a new id.
		this.sounds.put( url, new Sound( url ) );
	}

	public int play( final String identifier ) {
		return this.playLoop( identifier, 0 );
	}

	/**
	 * plays the sound, then retryCount more times ( negative: until stopped ); a sound not loaded yet starts once it is
	 * 
	 * @return the sound's id, or -1 when it can't be loaded
	 */
	public int playLoop( final String identifier, final int retryCount ) {
		// An unknown URL is loaded on the spot. A failure to set the data source is reported with
		// errorId -1 and the "CACHING ERROR" prefix, and -1 is returned.
		if ( !this.sounds.containsKey( identifier ) ) {
			try {
				this.load( identifier );
			} catch ( final Exception e ) {
				this.listener.onSoundError( identifier, -1, "CACHING ERROR " + e.getMessage() );
				return -1;
			}
		}
		final Sound sound = this.sounds.get( identifier );
		// Every call resets the repeat count and the play counter, so playing a looping sound
		// again restarts its count.
		sound.repeatsLeft = retryCount;
		sound.plays = 0;
		sound.playing = true;
		if ( sound.prepared ) {
			sound.player.start();
		}
		return sound.id;
	}

	private Sound find( final int soundId ) {
		// A linear search over the loaded sounds. An unknown id gives null, which the callers
		// skip.
		for ( final Sound sound : this.sounds.values() ) {
			if ( sound.id == soundId ) {
				return sound;
			}
		}
		return null;
	}

	/**
	 * pauses the sound and rewinds it
	 */
	public void stop( final int soundId ) {
		final Sound sound = this.find( soundId );
		// Only prepared sounds are touched; these calls do nothing while a sound is still
		// preparing.
		if ( ( sound != null ) && sound.prepared ) {
			sound.playing = false;
			sound.player.pause();
			sound.player.seekTo( 0 );
		}
	}

	public void pause( final int soundId ) {
		final Sound sound = this.find( soundId );
		if ( ( sound != null ) && sound.prepared ) {
			sound.player.pause();
		}
	}

	public void resume( final int soundId ) {
		final Sound sound = this.find( soundId );
		if ( ( sound != null ) && sound.prepared ) {
			sound.player.start();
		}
	}

	/**
	 * releases the sound's player
	 */
	public void destroy( final String url ) {
		final Sound sound = this.sounds.remove( url );
		if ( sound != null ) {
			sound.player.release();
		}
	}
}
