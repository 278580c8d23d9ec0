/*
 * Acts as the Java side of the native engine, forwarding each native request to a manager or to
 * the ArchitectView. Native code calls its interface methods to draw text, play sounds and videos,
 * drive HTML renderers, start services, query display and camera state and run JavaScript. Manager
 * events travel the other way through native methods such as videoLoaded and onSoundError. The
 * constructor creates the native counterpart right away, while the sound, video, service and HTML
 * managers arrive later through setters. Those setters must run before native code reaches the
 * forwarding methods, because these use the managers without checks. Video events are dropped once
 * the ArchitectView reports that it is shutting down.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.ByteBuffer;

import unnamed.SdkHelper;
import unnamed.SoundEventListener;
import unnamed.SoundManager;
import unnamed.VideoEntry;
import unnamed.VideoEventListener;
import unnamed.VideoManager;
import unnamed.VideoTextureListener;

/**
 * <p>
 * Handles calls coming from native code
 * </p>
 * 
 */
@SuppressWarnings("unused")
class CallbackHandler implements IArchitectCallbackListener, SoundEventListener, VideoEventListener, VideoTextureListener {

	/**
	 * This receives renderer create, update and destroy calls keyed by id, and must be set through
	 * setHtmlRenderManager before any of them arrive.
	 */
	private HtmlRenderManager htmlRenderManager;

	/**
	 * parent {@link Activity}
	 */
	private final Activity activity;

	/**
	 * address of native instance
	 */
	private long nativePtr;

	/**
	 * reference to {@link ArchitectView}
	 */
	private final ArchitectView architectView;

	/**
	 * {@link SoundManager}
	 */
	private SoundManager soundManager;

	/**
	 * {@link VideoManager}
	 */
	private VideoManager videoManager;

	/**
	 * {@link ServiceManager}
	 */
	private ServiceManager serviceManager;

	/**
	 * lowMemory flag
	 */
	private boolean lowMemory = false;

	public CallbackHandler( final Activity activity, final ArchitectView architectView ) {
		this.activity = activity;
		this.architectView = architectView;
		// The native counterpart is created during construction, before any manager setter has
		// run.
		this.createNative();
	}

	/**
	 * sets the SoundManager which creates the Sound instances
	 * 
	 * @param soundManager
	 */
	public void setSoundManager( final SoundManager soundManager ) {
		this.soundManager = soundManager;
	}

	/**
	 * set the {@link VideoManager} which manages the creation, playprocess and removing of videos
	 * 
	 * @param videoManager
	 */
	public void setVideoManager( final VideoManager videoManager ) {
		this.videoManager = videoManager;
	}

	@Override
	public native void createNative();

	@Override
	public native void destroyNative();

	@Override
	public int createTextBitmapAsByteArray( final String text, final StyleOptionsFont styleOptionsFont, final ByteBuffer byteBuffer ) {
		return SdkHelper.createTextBitmap( text, styleOptionsFont, byteBuffer );
	}

	@Override
	public void startVideoPlayerCallback( final String url ) {
		SdkHelper.startVideoPlayer( this.activity, new VideoEntry( -1L, url ), 1 );
	}

	@Override
	public void openInBrowser( final String url, boolean sendReferrer ) {
		this.architectView.openUrlInBrowser( url, sendReferrer );
	}

	@Override
	public void callJavaScript( final String javaScriptSnippet ) {
		this.architectView.callJavascript( javaScriptSnippet );
	}

	@Override
	public int soundInstantPlayCallback( String sound ) {
		// The instant variants behave exactly like the regular play calls.
		return soundPlayCallback( sound );
	}

	@Override
	public int soundInstantPlayLoopCallback( String sound, int retryCount ) {
		return soundPlayLoopCallback( sound, retryCount );
	}

	@Override
	public void soundLoadUrlCallback( String url ) {
		// Once setLowMemory has been called, every load is refused and reported to native code
		// with error id -1. This class never clears the flag.
		if ( !this.lowMemory ) {
			try {
				this.soundManager.load( url );
			} catch ( final Exception e ) {
				// Besides being logged, a load failure reaches native code through onSoundError
				// with id -1 and a message that carries the cause.
				onSoundError( url, -1, "CACHING ERROR " + e.getMessage() );
				Log.e( "EvvivoSDK", "SoundCachingError occurred, " + e.getMessage() );
			}
		} else {
			this.onSoundError( url, -1, "LOW MEMORY ERROR " );
		}
	}

	@Override
	public int soundPlayCallback( String identifier ) {
		return this.soundManager.play( identifier );
	}

	@Override
	public void soundStopCallback( int soundId ) {
		this.soundManager.stop( soundId );
	}

	@Override
	public void soundResumeCallback( int soundId ) {
		this.soundManager.resume( soundId );
	}

	@Override
	public void soundPauseCallback( int soundId ) {
		this.soundManager.pause( soundId );
	}

	@Override
	public void onSoundStateChanged( String identifier, int soundId, int callbackId ) {

	}

	@Override
	public int soundPlayLoopCallback( String identifier, int retryCount ) {
		return this.soundManager.playLoop( identifier, retryCount );
	}

	@Override
	public void soundDestroyCallback( String url ) {
		this.soundManager.destroy( url );
	}

	@Override
	public void onVideoError( long videoIndex, String expandedVideoUrl ) {
		// Video events are forwarded to native code only while the view is not shutting down;
		// events that arrive later are dropped.
		if ( !this.architectView.isShuttingDown() ) {
			this.videoError( videoIndex, expandedVideoUrl );
		}
	}

	@Override
	public void onVideoLoaded( long videoIndex ) {
		if ( !this.architectView.isShuttingDown() ) {
			this.videoLoaded( videoIndex );
		}
	}

	@Override
	public void onVideoFinished( long videoIndex ) {
		if ( !this.architectView.isShuttingDown() ) {
			this.videoFinishedPlaying( videoIndex );
		}
	}

	native void videoError( long videoIndex, String expandedVideoUrl );

	native void videoLoaded( long videoIndex );

	native void videoFinishedPlaying( long videoIndex );

	native void videoPlaybackStarted( long videoIndex );

	@Override
	public void onVideoPlaybackStarted( long videoIndex, int textureID ) {
		if ( !this.architectView.isShuttingDown() ) {
			this.videoPlaybackStarted( videoIndex );
		}
	}

	native void updateVideoTextureId( long videoIndex, int videoTextureId, float aspectRatio, float fillScaleFactor[] );

	@Override
	public void onVideoTextureUpdated( long id, int textureId, float aspectRatio, float[] fillScaleFactor ) {
		if ( !this.architectView.isShuttingDown() ) {
			this.updateVideoTextureId( id, textureId, aspectRatio, fillScaleFactor );
		}
	}

	@Override
	public long getUsedMainMemory() {
		// This reports the bytes currently allocated on the native heap, not the Java heap.
		return Debug.getNativeHeapAllocatedSize();
	}

	@Override
	public void createVideoTexture( long id, String videoUrl ) {
		// The video callbacks require setVideoManager to have run; otherwise they throw
		// NullPointerException.
		this.videoManager.createVideo( id, videoUrl );
	}

	@Override
	public void playVideoCallback( long id, int startOffsetInMilliseconds ) {
		this.videoManager.play( id, startOffsetInMilliseconds );
	}

	@Override
	public void stopVideoCallback( long id ) {
		this.videoManager.stop( id );
	}

	@Override
	public void resumeVideoCallback( long id ) {
		this.videoManager.resume( id );
	}

	@Override
	public void pauseVideoCallback( long id ) {
		this.videoManager.pause( id );
	}

	@Override
	public void destroyVideoCallback( long id ) {
		this.videoManager.destroy( id );
	}

	@Override
	public boolean isActivityFinishing() {
		// Here, finishing means the view is shutting down, not the Activity's own isFinishing
		// state.
		return this.architectView.isShuttingDown();
	}

	/**
	 * These are the numerators for the phone and tablet results of getGlobalSceneScalingFactor.
	 */
	private static final float phoneScalingConstant = 3.55f;
	private static final float tabletScalingConstant = 2.03f;
	/**
	 * These are the reference angles for updateScalingFactors. A larger zoom angle equal to E
	 * gives a maxScaleFactor of 1, and a smaller one equal to F gives a minScaleFactor of 1.
	 */
	private static final float scalingReferenceE = 56.3f;
	private static final float scalingReferenceF = 33.55f;

	/**
	 * updateScalingFactors sets each factor to the tangent of half the zoom angle, taken in
	 * degrees, divided by the same for its reference. For example, two zoom angles of 33.55 give a
	 * minimum of 1 and a maximum of tan(16.775°)/tan(28.15°) ≈ 0.56. Both factors start at 1.
	 */
	private float minScaleFactor = 1.0f;
	private float maxScaleFactor = 1.0f;

	@Override
	public float getGlobalSceneScalingFactor() {

		final DisplayMetrics dm = new DisplayMetrics();
		// The physical size of each axis is pixels divided by dots per inch. For example, 1080 px
		// at 432 xdpi is 2.5 in, and 1920 px at 432 ydpi is about 4.44 in.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics( dm );

		// calc x and y inches separately
		final float realXInches = dm.widthPixels / dm.xdpi;
		final float realYInches = dm.heightPixels / dm.ydpi;

		final float maxIn = Math.max( realXInches, realYInches );
		final float minIn = Math.min( realXInches, realYInches );

		// The branch depends only on SdkHelper.isTablet, and the display metrics are read again on
		// every call.
		if ( SdkHelper.isTablet( this.activity ) ) {

			// tablet
			final float minScaleFactorReference = ( minIn * this.maxScaleFactor ) / maxIn;

			// For example, on a 10 in by 6.25 in tablet with both factors at 1, the reference is
			// 6.25 / 10 = 0.625. The divisor is then 0.625 * 6.25 ≈ 3.91, giving 2.03 / 3.91 ≈
			// 0.52.
			final float minScaleFactorComb = Math.min( this.minScaleFactor, minScaleFactorReference );

			return CallbackHandler.tabletScalingConstant / ( minScaleFactorComb * minIn );

		} else {

			// phone
			final float minScaleFactorReference = ( maxIn * this.minScaleFactor ) / minIn;

			// For example, on the 2.5 in by 4.44 in phone with both factors at 1, the reference is
			// 4.44 / 2.5 ≈ 1.78. The combined factor is min(1, 1.78) = 1, giving 3.55 / 4.44 ≈
			// 0.80.
			final float minScaleFactorComb = Math.min( this.maxScaleFactor, minScaleFactorReference );

			return CallbackHandler.phoneScalingConstant / ( maxIn * minScaleFactorComb );
		}
	}

	@Override
	public String getDeviceName() {
		return Build.MODEL;
	}

	@Override
	public String getPathToCacheDirectory() {
		return SdkHelper.getCacheDirectory( this.activity ).getAbsolutePath();
	}

	@Override
	public boolean isFlashlightAvailable() {
		return this.activity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH );
	}

	@Override
	public void setFlashlightEnabled( boolean on ) {
		this.architectView.setFlashEnabled( on );
	}

	public void attachNativeArchitectView( long nativeArchitectView ) {
		this.setNativeArchitectView( nativeArchitectView );
	}

	private native void setNativeArchitectView( long nativeArchitectView );

	public void setLowMemory() {
		this.lowMemory = true;
	}

	/**
	 * sets the serviceManager
	 * 
	 * @param serviceManager
	 */
	public void setServiceManager( ServiceManager serviceManager ) {
		this.serviceManager = serviceManager;
	}

	@Override
	public boolean initService( String serviceName, Object data ) {
		// The service calls require setServiceManager to have run first.
		return serviceManager.initService( serviceName, data );
	}

	@Override
	public boolean startService( String serviceName ) {
		return serviceManager.startService( serviceName );
	}

	@Override
	public void stopService( String serviceName ) {
		serviceManager.stopService( serviceName );
	}

	public void setHtmlRenderManager( HtmlRenderManager htmlRenderManager ) {
		this.htmlRenderManager = htmlRenderManager;
	}

	@Override
	public long getNativePointer() {
		// No method in this class assigns nativePtr, so this returns the field as it stands, which
		// is 0 unless something else writes it.
		return this.nativePtr;
	}

	@Override
	public void createHtmlRendererWithUri( long id, String uri, int width, int height, String contentScale ) {
		this.htmlRenderManager.createRendererWithUri( id, uri, width, height, contentScale );
	}

	@Override
	public void createHtmlRendererWithHtml( long id, String html, int width, int height, String contentScale ) {
		// Inline HTML gets the current content base URL so its relative references resolve like
		// those of the loaded world.
		this.htmlRenderManager.createRendererWithHtml( id, html, width, height, contentScale, this.architectView.getContentBaseUrl() );
	}

	@Override
	public void destroyHtmlRenderer( long id ) {
		this.htmlRenderManager.destroyRenderer( id );
	}

	@Override
	public void evaluateJsOnHtmlRenderer( long id, String script ) {
		this.htmlRenderManager.evaluateJs( id, script );
	}

	@Override
	public void callHtmlRendererSetBackgroundColor( long id, String color ) {
		this.htmlRenderManager.setBackgroundColor( id, color );
	}

	@Override
	public void setHtmlRendererHidden( long id ) {
		this.htmlRenderManager.setHidden( id );
	}

	@Override
	public void setHtmlRendererViewportSize( long id, int width, int height ) {
		this.htmlRenderManager.setViewportSize( id, width, height );
	}

	@Override
	public void updateHtmlRendererTransformation( long id, float[] transformation ) {
		this.htmlRenderManager.updateTransformation( id, transformation );
	}

	@Override
	public native void onSoundFinishedLoading( String url );

	@Override
	public native void onSoundFinishedPlaying( String url, int soundId, int plays );

	@Override
	public native void onSoundError( String url, int errorId, String errorMessage );

	/**
	 * @param zoomNear
	 * @param zoomFar
	 */
	public void updateScalingFactors( final float zoomNear, final float zoomFar ) {

		// the centimeter size of objects at unzoomed view ( first zoom stage )
		this.minScaleFactor = (float) ( Math.tan( ( Math.min( zoomNear, zoomFar ) * Math.PI ) / 360.0d ) / Math.tan( ( CallbackHandler.scalingReferenceF * Math.PI ) / 360.0d ) );

		// the centimeter size of objects at zoomed view ( second zoom stage, if applied )
		this.maxScaleFactor = (float) ( Math.tan( ( Math.max( zoomNear, zoomFar ) * Math.PI ) / 360.0d ) / Math.tan( ( CallbackHandler.scalingReferenceE * Math.PI ) / 360.0d ) );
	}

	@Override
	public void setCameraZoomLevel( float level ) {
		this.architectView.applyCameraZoomLevel( level );
	}

	@Override
	public void setCameraFocusMode( ArchitectView.CameraFocusMode focusMode ) {
		this.architectView.applyCameraFocusMode( focusMode );

	}

	@Override
	public void setCameraPosition( StartupConfiguration.CameraPosition position ) {
		this.architectView.applyCameraPosition( position );
	}

	@Override
	public String getCameraPosition() {
		// Camera position and focus mode are passed to native code as enum constant names.
		return this.architectView.getCurrentCamera().name();
	}

	@Override
	public String getCameraFocusMode() {
		return this.architectView.getCameraFocusMode().name();
	}

	@Override
	public float getCameraZoomLevel() {
		return this.architectView.getCameraZoomLevel();
	}

	@Override
	public float getCameraMaxZoomLevel() {
		return this.architectView.getCameraMaxZoomLevel();
	}

	@Override
	public String[] getAvailableCameraFocusModes() {
		return this.architectView.getAvailableCameraFocusModes();
	}

	@Override
	public String[] getAvailableCameraPositions() {
		return this.architectView.getAvailableCameraPositions();
	}
}
