/*
 * Keeps a VideoEntry per engine id. createVideo makes a GL texture, wraps it in a SurfaceTexture
 * for the MediaPlayer to draw into, and prepares the player. Once ready, the texture listener gets
 * the texture, aspect ratio and scale, and the event listener is told. play, stop, pause, resume
 * and destroy then act on the entry by id, which must be one created and not yet destroyed.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the engine's videos, each into a texture of its own.
 */
public class VideoManager {

	private final VideoEventListener eventListener;

	private final VideoTextureListener textureListener;

	private final Map<Long, VideoEntry> videos = new HashMap<Long, VideoEntry>();

	public VideoManager( final VideoEventListener eventListener, final VideoTextureListener textureListener ) {
		this.eventListener = eventListener;
		this.textureListener = textureListener;
	}

	/**
	 * makes the video's texture and prepares its player asynchronously; called on the engine's GL thread
	 */
	public void createVideo( final long id, final String url ) {
		final VideoEntry video = new VideoEntry( id, url );
		final int[] textures = new int[1];
		// glGenTextures needs a current GL context, so this runs on the GL thread.
		GLES20.glGenTextures( 1, textures, 0 );
		video.texture = textures[0];
		video.surfaceTexture = new SurfaceTexture( video.texture );
		video.player = new MediaPlayer();
		video.player.setSurface( new Surface( video.surfaceTexture ) );
		// The entry is stored before prepareAsync, so it exists when callbacks arrive; it also
		// stays when setup fails.
		this.videos.put( id, video );
		video.player.setOnPreparedListener( mp -> {
			final float[] m = new float[16];
			video.surfaceTexture.getTransformMatrix( m );
			// The cast keeps the division in floats: 1920 by 1080 gives about 1.78. m[0] and m[5]
			// are the x and y scale of the SurfaceTexture's transform.
			this.textureListener.onVideoTextureUpdated( id, video.texture, (float) mp.getVideoWidth() / mp.getVideoHeight(), new float[] { m[0], m[5] } );
			this.eventListener.onVideoLoaded( id );
		} );
		video.player.setOnCompletionListener( mp -> this.eventListener.onVideoFinished( id ) );
		video.player.setOnErrorListener( ( mp, what, extra ) -> {
			this.eventListener.onVideoError( id, url );
			// Returning true marks the error handled, so onCompletion is not also called.
			return true;
		} );
		try {
			video.player.setDataSource( url );
			video.player.prepareAsync();
		} catch ( final Exception e ) {
			this.eventListener.onVideoError( id, url );
		}
	}

	/**
	 * plays the video from the offset
	 */
	public void play( final long id, final int startOffsetInMilliseconds ) {
		final VideoEntry video = this.videos.get( id );
		video.player.seekTo( startOffsetInMilliseconds );
		video.player.start();
		// The texture listener hears of playback only after the player has started.
		this.textureListener.onVideoPlaybackStarted( id, video.texture );
	}

	/**
	 * pauses the video and rewinds it
	 */
	public void stop( final long id ) {
		final VideoEntry video = this.videos.get( id );
		video.player.pause();
		video.player.seekTo( 0 );
	}

	public void pause( final long id ) {
		this.videos.get( id ).player.pause();
	}

	public void resume( final long id ) {
		this.videos.get( id ).player.start();
	}

	/**
	 * releases the video's player, surface texture and texture
	 */
	public void destroy( final long id ) {
		final VideoEntry video = this.videos.remove( id );
		video.player.release();
		video.surfaceTexture.release();
		// The GL texture goes last, after the player and SurfaceTexture that draw into it; like
		// creation, this needs the GL thread.
		GLES20.glDeleteTextures( 1, new int[] { video.texture }, 0 );
	}
}
