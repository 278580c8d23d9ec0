/*
 * Replaces the engine side of CallbackHandler with overrides that write every callback into told
 * as a short string, while Robolectric shadows play the media player, camera and web views. Tests
 * call the handler's entry points directly and advance the main looper's clock with idle so media
 * preparation, playback events and posted view work happen. Media players are captured as they are
 * created, so state(i) reads the i-th player the handler made. Each test checks results both in
 * told and in the shadows the handler drove.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Calls the handler that {@link ArchitectView} creates as the engine would, and hears what the engine is told.
 */
@RunWith( RobolectricTestRunner.class )
public class CallbackHandlerTest {

	private Activity activity;

	private ArchitectView view;

	private CallbackHandler handler;

	private final List<String> told = new ArrayList<String>();

	/**
	 * Every shadow player in creation order, filled by the create listener set in setUp.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		// Registered before start so that players the handler makes while the view is being built
		// are caught too.
		ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> this.players.add( shadow ) );
		this.start();
	}

	private void start() {
		this.activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// Subclasses the view only to swap in a handler whose engine-facing calls are recorded;
		// everything else runs the view's own code.
		this.view = new ArchitectView( this.activity ) {
			@Override
			CallbackHandler createCallbackHandler() {
				return new CallbackHandler( CallbackHandlerTest.this.activity, this ) {
					@Override
					void videoError( final long id, final String url ) {
						CallbackHandlerTest.this.told.add( "videoError " + id + " " + url );
					}

					@Override
					void videoLoaded( final long id ) {
						CallbackHandlerTest.this.told.add( "videoLoaded " + id );
					}

					@Override
					void videoFinishedPlaying( final long id ) {
						CallbackHandlerTest.this.told.add( "videoFinished " + id );
					}

					@Override
					void videoPlaybackStarted( final long id ) {
						CallbackHandlerTest.this.told.add( "videoStarted " + id );
					}

					@Override
					void updateVideoTextureId( final long id, final int texture, final float aspectRatio, final float[] fillScaleFactor ) {
						// The texture id is picked by the handler, so only the fill scale array's
						// length is recorded beside it.
						CallbackHandlerTest.this.told.add( "texture " + id + " " + texture + " " + fillScaleFactor.length );
					}

					@Override
					public void onSoundFinishedLoading( final String url ) {
						CallbackHandlerTest.this.told.add( "soundLoaded " + url );
					}

					@Override
					public void onSoundFinishedPlaying( final String url, final int soundId, final int plays ) {
						CallbackHandlerTest.this.told.add( "soundFinished " + url + " " + soundId + " " + plays );
					}

					@Override
					public void onSoundError( final String url, final int errorId, final String errorMessage ) {
						CallbackHandlerTest.this.told.add( "soundError " + url + " " + errorId + " " + errorMessage );
					}
				};
			}
		};
		this.view.onCreate( new StartupConfiguration( StartupConfiguration.CameraPosition.BACK ) );
		// Read after onCreate, which is where the view creates the handler through
		// createCallbackHandler.
		this.handler = this.view.callbackHandler;
	}

	/** media of a second that the player knows */
	private static String media( final String name ) {
		// MediaInfo of 1000 ms duration and 10 ms preparation delay, so idling 20 ms is enough for
		// the prepared callback.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( name ), new ShadowMediaPlayer.MediaInfo( 1000, 10 ) );
		return name;
	}

	private static void idle( final long millis ) {
		// Advances the main looper's clock, running every task due within that span, including
		// scheduled player events.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
	}

	private State state( final int player ) {
		return this.players.get( player ).getState();
	}

	@Test
	public void playsSounds() {
		final String url = media( "file:///sounds/ping.mp3" );
		this.handler.soundLoadUrlCallback( url );
		idle( 20 );
		assertEquals( "[soundLoaded " + url + "]", this.told.toString() );
		// The returned sound id is positive and names this playback for the pause, resume and stop
		// calls.
		final int id = this.handler.soundPlayCallback( url );
		assertTrue( id > 0 );
		assertEquals( State.STARTED, this.state( 0 ) );
		this.handler.soundPauseCallback( id );
		assertEquals( State.PAUSED, this.state( 0 ) );
		this.handler.soundResumeCallback( id );
		assertEquals( State.STARTED, this.state( 0 ) );
		idle( 300 );
		this.handler.soundStopCallback( id );
		idle( 20 );
		// Stop leaves the player paused and seeks back to zero rather than releasing it.
		assertEquals( State.PAUSED, this.state( 0 ) );
		assertEquals( 0, this.players.get( 0 ).getCurrentPositionRaw() );

		this.told.clear();
		// Looping reuses the same sound id; two loops mean three plays of the one-second sound, so
		// nothing is reported at 2,900 ms and soundFinished with plays 3 arrives by 3,100 ms.
		assertEquals( id, this.handler.soundPlayLoopCallback( url, 2 ) );
		idle( 2900 );
		assertTrue( this.told.isEmpty() );
		idle( 200 );
		assertEquals( "[soundFinished " + url + " " + id + " 3]", this.told.toString() );

		final String other = media( "file:///sounds/other.mp3" );
		// A different URL gets its own id and its own player, index 1.
		assertNotEquals( id, this.handler.soundInstantPlayCallback( other ) );
		idle( 20 );
		assertEquals( State.STARTED, this.state( 1 ) );
		this.handler.soundDestroyCallback( url );
		// Destroying by URL releases the player, which the shadow shows as END.
		assertEquals( State.END, this.state( 0 ) );
	}

	@Test
	public void reportsSoundErrors() {
		// setDataSource on this URL throws, so the load fails before any preparation.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "file:///sounds/refused.mp3" ), new IOException( "refused" ) );
		this.handler.soundLoadUrlCallback( "file:///sounds/refused.mp3" );
		final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo( 1000, 10 );
		// The player raises error 1 with extra -1004 at 100 ms into playback; the handler has
		// already reported the load and then passes those two numbers on as error id and message.
		broken.scheduleErrorAtOffset( 100, 1, -1004 );
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( "file:///sounds/broken.mp3" ), broken );
		this.handler.soundPlayCallback( "file:///sounds/broken.mp3" );
		idle( 200 );
		// After onLowMemory the next load fails with id -1 and an empty detail after "LOW MEMORY
		// ERROR".
		this.view.onLowMemory();
		this.handler.soundLoadUrlCallback( media( "file:///sounds/ping.mp3" ) );
		// The whole sequence is asserted in order, so a change in callback order or message format
		// fails here.
		assertEquals( Arrays.asList( "soundError file:///sounds/refused.mp3 -1 CACHING ERROR refused", "soundLoaded file:///sounds/broken.mp3",
				"soundError file:///sounds/broken.mp3 1 PLAYER ERROR -1004", "soundError file:///sounds/ping.mp3 -1 LOW MEMORY ERROR " ), this.told );
	}

	@Test
	public void playsVideosIntoTextures() {
		final String url = media( "file:///videos/clip.mp4" );
		this.handler.createVideoTexture( 7, url );
		idle( 20 );
		// The texture id is read back from the first record because its value is not known
		// beforehand.
		final String texture = this.told.get( 0 ).split( " " )[2];
		// Creating the texture reports it, with a two-entry fill scale, before videoLoaded.
		assertEquals( "[texture 7 " + texture + " 2, videoLoaded 7]", this.told.toString() );
		this.handler.playVideoCallback( 7, 400 );
		idle( 20 );
		assertEquals( State.STARTED, this.state( 0 ) );
		// The second argument is a start offset in ms, so the position is at least 400 once
		// playing.
		assertTrue( this.players.get( 0 ).getCurrentPositionRaw() >= 400 );
		this.handler.pauseVideoCallback( 7 );
		assertEquals( State.PAUSED, this.state( 0 ) );
		this.handler.resumeVideoCallback( 7 );
		// The clip is 1000 ms long and started at 400, so the remaining 600 ms end within this 700
		// ms idle, giving videoStarted then videoFinished.
		idle( 700 );
		assertEquals( "[texture 7 " + texture + " 2, videoLoaded 7, videoStarted 7, videoFinished 7]", this.told.toString() );
		this.handler.playVideoCallback( 7, 300 );
		idle( 20 );
		this.handler.stopVideoCallback( 7 );
		idle( 20 );
		// As with sounds, stopping a video pauses it and seeks back to zero.
		assertEquals( State.PAUSED, this.state( 0 ) );
		assertEquals( 0, this.players.get( 0 ).getCurrentPositionRaw() );
		this.handler.destroyVideoCallback( 7 );
		assertEquals( State.END, this.state( 0 ) );

		this.told.clear();
		ShadowMediaPlayer.addException( DataSource.toDataSource( "file:///videos/bad.mp4" ), new IOException( "bad" ) );
		this.handler.createVideoTexture( 8, "file:///videos/bad.mp4" );
		// A source that throws on setDataSource is reported at once, without idling.
		assertEquals( "[videoError 8 file:///videos/bad.mp4]", this.told.toString() );
		this.activity.finish();
		this.handler.createVideoTexture( 9, "file:///videos/bad.mp4" );
		// Once the activity is finishing, createVideoTexture reports nothing, even for a failing
		// source.
		assertEquals( 1, this.told.size() );
	}

	@Test
	public void startsVideoPlayerAndBrowser() throws Exception {
		this.handler.startVideoPlayerCallback( "https://example.com/clip.mp4" );
		final Intent video = shadowOf( this.activity ).getNextStartedActivityForResult().intent;
		assertEquals( Intent.ACTION_VIEW, video.getAction() );
		assertEquals( "https://example.com/clip.mp4", video.getDataString() );
		assertEquals( "video/*", video.getType() );

		this.view.load( ArchitectViewTest.world );
		// The page must have finished loading so the view has a world folder to send as Referer.
		ArchitectViewTest.pageLoads( this.view, ArchitectViewTest.worldFolder );
		this.handler.openInBrowser( "https://example.com/", true );
		final Intent browser = shadowOf( this.activity ).getNextStartedActivity();
		assertEquals( "https://example.com/", browser.getDataString() );
		// With true the world folder travels as a Referer header in the browser's EXTRA_HEADERS
		// bundle; with false no headers are attached.
		assertEquals( ArchitectViewTest.worldFolder, browser.getBundleExtra( Browser.EXTRA_HEADERS ).getString( "Referer" ) );
		this.handler.openInBrowser( "https://example.com/", false );
		assertFalse( shadowOf( this.activity ).getNextStartedActivity().hasExtra( Browser.EXTRA_HEADERS ) );
	}

	@Test
	public void showsHtmlDrawables() throws Exception {
		this.view.load( ArchitectViewTest.world );
		this.handler.createHtmlRendererWithUri( 1, "https://example.com/label.html", 200, 100, "1.5" );
		this.handler.createHtmlRendererWithHtml( 2, "<p>label</p>", 300, 150, "1" );
		// Renderers are built in tasks posted to the main looper; idling with zero time runs those
		// already due.
		idle( 0 );
		// Renderer web views are added after the world web view at index 0, in creation order.
		final WebView uri = (WebView) this.view.getChildAt( 1 );
		final WebView html = (WebView) this.view.getChildAt( 2 );
		assertEquals( "https://example.com/label.html", shadowOf( uri ).getLastLoadedUrl() );
		assertTrue( uri.getSettings().getJavaScriptEnabled() );
		// The layout height is the requested 100.
		assertEquals( 100, uri.getLayoutParams().height );
		// HTML renderers resolve against the current world's folder.
		assertEquals( ArchitectViewTest.worldFolder, shadowOf( html ).getLastLoadDataWithBaseURL().baseUrl );
		assertEquals( "<p>label</p>", shadowOf( html ).getLastLoadDataWithBaseURL().data );

		this.handler.evaluateJsOnHtmlRenderer( 1, "go()" );
		this.handler.callHtmlRendererSetBackgroundColor( 1, "#ff0000" );
		this.handler.setHtmlRendererHidden( 1 );
		this.handler.setHtmlRendererViewportSize( 1, 50, 60 );
		// The column-major 4x4 transform becomes a 2D matrix: entries 0, 4 and 12 (2, 0.25, 5)
		// form the first row and entries 1, 5 and 13 (0.5, 3, 6) the second, as the expected
		// values show.
		this.handler.updateHtmlRendererTransformation( 1, new float[] { 2, 0.5f, 0, 0, 0.25f, 3, 0, 0, 0, 0, 1, 0, 5, 6, 0, 1 } );
		idle( 0 );
		assertEquals( "go()", shadowOf( uri ).getLastEvaluatedJavascript() );
		assertEquals( Color.RED, shadowOf( uri ).getBackgroundColor() );
		assertEquals( View.INVISIBLE, uri.getVisibility() );
		// The new viewport height, 60, replaces the 100 given at creation.
		assertEquals( 60, uri.getLayoutParams().height );
		final float[] matrix = new float[9];
		uri.getAnimationMatrix().getValues( matrix );
		assertArrayEquals( new float[] { 2, 0.25f, 5, 0.5f, 3, 6, 0, 0, 1 }, matrix, 0 );

		this.handler.destroyHtmlRenderer( 1 );
		idle( 0 );
		assertTrue( shadowOf( uri ).wasDestroyCalled() );
		// Destroying renderer 1 also removes it from the view, so the HTML renderer moves up to
		// index 1.
		assertEquals( Arrays.asList( this.view.architectWebView, html ), Arrays.asList( this.view.getChildAt( 0 ), this.view.getChildAt( 1 ) ) );
	}

	/** a device camera facing that way, its view angles, zoom ratios, focus and flash modes */
	private static void camera( final int id, final int facing ) {
		// ShadowCamera takes a CameraInfo per id; its facing decides which position the handler
		// can open.
		final Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo( id, info );
		final Camera camera = Camera.open( id );
		final Camera.Parameters parameters = camera.getParameters();
		parameters.set( "horizontal-view-angle", "60" );
		parameters.set( "vertical-view-angle", "45" );
		parameters.set( "zoom-supported", "true" );
		// Zoom ratios are percentages in the Camera API, so these are 1x, 1.5x, 2x and 3x; the
		// largest, 3.0, is what getCameraMaxZoomLevel later reports.
		parameters.set( "zoom-ratios", "100,150,200,300" );
		shadowOf( parameters ).setSupportedFocusModes( "auto", "continuous-picture" );
		shadowOf( parameters ).setSupportedFlashModes( "off", "torch" );
		// Stored so the handler meets these values when it opens this id, as the later assertions
		// rely on.
		camera.setParameters( parameters );
		camera.release();
	}

	@Test
	public void cameraServiceOpensAndReleasesCamera() {
		camera( 0, Camera.CameraInfo.CAMERA_FACING_BACK );
		// With only a back camera, asking for FRONT fails both init and start.
		assertFalse( this.handler.initService( "camera", "FRONT" ) );
		assertFalse( this.handler.startService( "camera" ) );
		camera( 1, Camera.CameraInfo.CAMERA_FACING_FRONT );
		assertTrue( this.handler.initService( "camera", "FRONT" ) );
		assertTrue( this.handler.startService( "camera" ) );
		// The front camera is id 1 here, so that is the one opened.
		assertEquals( 1, ShadowCamera.getLastOpenedCameraId() );
		final Camera open = this.view.camera;
		assertTrue( shadowOf( open ).isPreviewing() );
		this.handler.stopService( "camera" );
		assertTrue( shadowOf( open ).isReleased() );
		// An unknown service name is refused by both init and start, and stop ignores it.
		assertFalse( this.handler.initService( "compass", null ) || this.handler.startService( "compass" ) );
		this.handler.stopService( "compass" );
	}

	@Test
	public void engineSetsCamera() {
		camera( 0, Camera.CameraInfo.CAMERA_FACING_BACK );
		camera( 1, Camera.CameraInfo.CAMERA_FACING_FRONT );
		final float unscaled = this.handler.getGlobalSceneScalingFactor();
		// Before any camera is open the maximum zoom is 1.
		assertEquals( 1, this.handler.getCameraMaxZoomLevel(), 0 );
		this.handler.startService( "camera" );
		// The scaling factor changes once a camera is open, so comparisons must read it after
		// startService.
		assertNotEquals( unscaled, this.handler.getGlobalSceneScalingFactor(), 0.001 );
		this.handler.setCameraZoomLevel( 2.5f );
		this.handler.setCameraFocusMode( ArchitectView.CameraFocusMode.CONTINUOUS );
		this.handler.setFlashlightEnabled( true );
		this.handler.setCameraPosition( StartupConfiguration.CameraPosition.FRONT );
		assertEquals( 1, ShadowCamera.getLastOpenedCameraId() );
		final Camera.Parameters parameters = this.view.camera.getParameters();
		// The requested level 2.5 lands on zoom index 2, the 200 entry, while getCameraZoomLevel
		// still reports 2.5.
		assertEquals( 2, parameters.getZoom() );
		// Focus and flash settings map to camera values: CONTINUOUS to continuous-picture, the
		// flashlight to torch.
		assertEquals( "continuous-picture", parameters.getFocusMode() );
		assertEquals( "torch", parameters.getFlashMode() );
		assertEquals( "FRONT CONTINUOUS 2.5 3.0", this.handler.getCameraPosition() + " " + this.handler.getCameraFocusMode() + " "
				+ this.handler.getCameraZoomLevel() + " " + this.handler.getCameraMaxZoomLevel() );
		assertArrayEquals( new String[] { "AUTO", "CONTINUOUS" }, this.handler.getAvailableCameraFocusModes() );
		// Positions come from the cameras present and focus modes from the supported list, each as
		// enum names.
		assertArrayEquals( new String[] { "BACK", "FRONT" }, this.handler.getAvailableCameraPositions() );
	}

	@Test
	public void drawsTextBitmaps() {
		// Buffers of 65,536 bytes; the method writes the bitmap into the one passed in and returns
		// a positive value.
		final ByteBuffer plain = ByteBuffer.allocate( 1 << 16 );
		final ByteBuffer bold = ByteBuffer.allocate( 1 << 16 );
		assertTrue( this.handler.createTextBitmapAsByteArray( "Hello", new StyleOptionsFont( 20, Color.BLACK, Typeface.NORMAL ), plain ) > 0 );
		this.handler.createTextBitmapAsByteArray( "Hello", new StyleOptionsFont( 20, Color.BLACK, Typeface.BOLD ), bold );
		assertFalse( Arrays.equals( new byte[1 << 16], plain.array() ) );
		assertFalse( Arrays.equals( plain.array(), bold.array() ) );
	}

	@Test
	public void tellsDeviceFacts() {
		// Flashlight availability follows the package manager's camera-flash feature, not an open
		// camera.
		assertFalse( this.handler.isFlashlightAvailable() );
		shadowOf( this.activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_FLASH, true );
		assertTrue( this.handler.isFlashlightAvailable() );

		RuntimeEnvironment.setQualifiers( "w400dp-h600dp-normal-mdpi" );
		// start is run again so a fresh activity and handler read the new screen configuration.
		this.start();
		// At mdpi a 600 dp height is 600 / 160 = 3.75 inches, so the expected factor is 3.55 /
		// 3.75, about 0.947.
		assertEquals( 3.55f / ( 600 / 160f ), this.handler.getGlobalSceneScalingFactor(), 0.001 );
		RuntimeEnvironment.setQualifiers( "w1200dp-h800dp-xlarge-mdpi" );
		this.start();
		// On the xlarge screen the width in inches, 1200 / 160 = 7.5, is used instead: 2.03 × 7.5
		// / 25 gives about 0.609.
		assertEquals( ( 2.03f * ( 1200 / 160f ) ) / ( 5 * 5 ), this.handler.getGlobalSceneScalingFactor(), 0.001 );
	}

	@Test
	public void engineHandleLivesUntilDestroy() {
		// A nonzero native pointer is held from onCreate; onDestroy sets it to 0 and marks the
		// activity as finishing.
		assertNotEquals( 0, this.handler.getNativePointer() );
		assertFalse( this.handler.isActivityFinishing() );
		this.view.onDestroy();
		assertEquals( 0, this.handler.getNativePointer() );
		assertTrue( this.handler.isActivityFinishing() );
	}
}
