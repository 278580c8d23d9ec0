/*
 * Embeds the AR world in an app. onCreate builds the world's web view and a CallbackHandler for
 * the native engine, and gives that handler a SoundManager, a VideoManager, a ServiceManager
 * holding a "camera" service, and an HtmlRenderManager. So onCreate must run before any method
 * that uses the web view or the handler. The app then loads a world with load or loadHtml and
 * forwards its activity's lifecycle calls to onResume, onPause, onLowMemory and onDestroy. The
 * camera is opened and closed only through the camera service. The package-private camera setters
 * store focus, zoom, flash and position in fields; applyCameraParameters pushes these to an open
 * camera, and the next startCamera applies them otherwise.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.SoundManager;
import unnamed.VideoManager;

/**
 * The view an app embeds to show an AR world: an HTML page above the camera, with the native AR engine behind it.
 */
public class ArchitectView extends FrameLayout {

	static {
		// Runs once when the class initialises, so the native library is loaded before any
		// instance exists; if the library is absent the platform throws UnsatisfiedLinkError.
		System.loadLibrary( "architect" );
	}

	/**
	 * version sent with each world request
	 */
	static final String architectVersion = "1.0";

	/**
	 * asks the app whether it handles a call of the world ( <code>architect://…</code> )
	 */
	public interface ArchitectUrlListener {
		boolean urlWasInvoked( String url );
	}

	/**
	 * told when a world has loaded, or failed to
	 */
	public interface ArchitectWorldLoadedListener {
		void worldWasLoaded( String url );

		void worldLoadFailed( int errorCode, String description, String failingUrl );
	}

	/**
	 * focus modes of the camera
	 */
	public enum CameraFocusMode {
		/**
		 * Each constant carries the platform focus-mode string it sets. applyCameraParameters sets
		 * that string only where the camera lists it, and getAvailableCameraFocusModes reports the
		 * constant names, such as "AUTO", not these strings.
		 */
		AUTO( Camera.Parameters.FOCUS_MODE_AUTO ), CONTINUOUS( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );

		final String mode;

		CameraFocusMode( final String mode ) {
			this.mode = mode;
		}
	}

	private final Activity activity;

	ArchitectWebView architectWebView;

	CallbackHandler callbackHandler;

	/**
	 * Set by load to the folder of the world's URL; it is null until load runs and loadHtml leaves
	 * it unchanged.
	 */
	private String contentBaseUrl;

	/**
	 * Raised once by onDestroy and never lowered.
	 */
	private boolean shuttingDown;

	/**
	 * Starts from the StartupConfiguration, and is replaced by the camera service's init or by
	 * applyCameraPosition; startCamera reads it to pick the camera.
	 */
	private StartupConfiguration.CameraPosition cameraPosition;

	private CameraFocusMode cameraFocusMode = CameraFocusMode.AUTO;

	/**
	 * Wanted magnification as a factor, where 1 means none; applyCameraParameters maps it to the
	 * largest supported ratio not above it.
	 */
	private float cameraZoomLevel = 1;

	private boolean flashEnabled;

	/**
	 * the open camera, or null
	 */
	Camera camera;

	public ArchitectView( final Context context ) {
		super( context );
		// The context must be an Activity, since intents are started and isFinishing is checked on
		// it; any other context fails this cast with a ClassCastException.
		this.activity = (Activity) context;
	}

	/**
	 * creates the world's web view and the engine's callback handler with its managers
	 */
	public void onCreate( final StartupConfiguration config ) {
		this.cameraPosition = config.getCameraPosition();
		this.architectWebView = new ArchitectWebView( this.activity, this );
		this.addView( this.architectWebView );
		this.callbackHandler = this.createCallbackHandler();
		// The handler is the SoundManager's event listener and, on the next line, both listeners
		// of the VideoManager, so sound and video events all come back through it.
		this.callbackHandler.setSoundManager( new SoundManager( this.activity, this.callbackHandler ) );
		this.callbackHandler.setVideoManager( new VideoManager( this.callbackHandler, this.callbackHandler ) );
		final ServiceManager serviceManager = new ServiceManager();
		serviceManager.registerService( "camera", new ServiceManager.Service() {
			@Override
			public boolean init( final Object data ) {
				// init expects the position's name as a String, such as "FRONT"; valueOf throws
				// for any other name. init returns false when the device has no camera facing that
				// way, and it opens nothing.
				ArchitectView.this.cameraPosition = StartupConfiguration.CameraPosition.valueOf( (String) data );
				return ArchitectView.findCamera( ArchitectView.this.cameraPosition ) >= 0;
			}

			@Override
			public boolean start() {
				return ArchitectView.this.startCamera();
			}

			@Override
			public void stop() {
				ArchitectView.this.stopCamera();
			}
		} );
		this.callbackHandler.setServiceManager( serviceManager );
		this.callbackHandler.setHtmlRenderManager( new HtmlRenderManager( this ) );
	}

	/**
	 * the engine's callback handler; tests give their own to hear what the engine is told
	 */
	CallbackHandler createCallbackHandler() {
		return new CallbackHandler( this.activity, this );
	}

	/**
	 * loads a world from a URL with a scheme ( http:, https:, file: ), else from the assets
	 */
	public void load( final String url ) throws IOException {
		// Only URLs beginning with http:, https: or file: go to the web view as URLs; anything
		// else, such as "worlds/a/index.html", is read as an asset path.
		if ( ( url != null ) && url.matches( "^(https?|file):.*" ) ) {
			this.architectWebView.loadArchitectFileFromUrl( url );
			this.contentBaseUrl = url.substring( 0, url.lastIndexOf( '/' ) + 1 );
		} else {
			// a null asset path is refused here with an IOException
			this.architectWebView.loadArchitectFileFromAssets( url );
			// Asset worlds get the same folder cut behind the web view's asset base URL; a bare
			// "index.html" leaves just that prefix.
			this.contentBaseUrl = ArchitectWebView.assetBaseUrl + url.substring( 0, url.lastIndexOf( '/' ) + 1 );
		}
	}

	public void loadHtml( final String html ) {
		this.architectWebView.loadArchitectFileFromString( html );
	}

	public void callJavascript( final String js ) {
		this.architectWebView.callJavaScript( js );
	}

	public void registerUrlListener( final ArchitectUrlListener listener ) {
		this.architectWebView.registerUrlHandler( listener );
	}

	public void registerWorldLoadedListener( final ArchitectWorldLoadedListener listener ) {
		this.architectWebView.registerWorldLoadedHandler( listener );
	}

	public void onResume() {
		this.architectWebView.onResume();
	}

	public void onPause() {
		this.architectWebView.onPause();
	}

	public void onDestroy() {
		// The flag goes up first, so isShuttingDown already reports true while the camera, the
		// native engine and then the web view are torn down in this order.
		this.shuttingDown = true;
		this.stopCamera();
		this.callbackHandler.destroyNative();
		this.architectWebView.onDestroy();
	}

	public void onLowMemory() {
		this.callbackHandler.setLowMemory();
	}

	/**
	 * deletes cached files older than the given age
	 */
	public static void clearCache( final Context context, final int maxAgeInDays ) {
		ArchitectWebView.clearCache( context, maxAgeInDays );
	}

	String getArchitectVersion() {
		return ArchitectView.architectVersion;
	}

	/**
	 * the world being left must not run its pending JavaScript
	 */
	void onPageLoading() {
		this.architectWebView.clearJSCache();
	}

	void loadingStarted() {
		Log.d( ArchitectWebView.TAG_LOG, "loading started" );
	}

	void loadingFinished() {
		Log.d( ArchitectWebView.TAG_LOG, "loading finished" );
	}

	void openUrlInBrowser( final String url, final boolean sendReferrer ) {
		final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		if ( sendReferrer ) {
			final Bundle headers = new Bundle();
			// The referrer is the web view's last loaded URL, handed to the browser through
			// Browser.EXTRA_HEADERS; without it the browser gets the bare URL.
			headers.putString( "Referer", this.architectWebView.getLastLoadedUrl() );
			intent.putExtra( Browser.EXTRA_HEADERS, headers );
		}
		this.activity.startActivity( intent );
	}

	boolean isShuttingDown() {
		// Reports true while the activity is finishing, even before onDestroy has run.
		return this.shuttingDown || this.activity.isFinishing();
	}

	String getContentBaseUrl() {
		return this.contentBaseUrl;
	}

	/**
	 * @return id of the first camera facing that way, or -1
	 */
	private static int findCamera( final StartupConfiguration.CameraPosition position ) {
		// One CameraInfo is reused for every id the loop reads.
		final Camera.CameraInfo info = new Camera.CameraInfo();
		for ( int id = 0; id < Camera.getNumberOfCameras(); id++ ) {
			Camera.getCameraInfo( id, info );
			// Relies on BACK and FRONT having ordinals 0 and 1, matching CAMERA_FACING_BACK and
			// CAMERA_FACING_FRONT. The lowest matching id wins.
			if ( info.facing == position.ordinal() ) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Opens the camera facing cameraPosition and applies the stored focus, zoom and flash. It then
	 * reports the camera's view angles to the engine through updateScalingFactors and starts the
	 * preview. If no camera faces that way, it returns false and opens nothing.
	 */
	private boolean startCamera() {
		final int id = ArchitectView.findCamera( this.cameraPosition );
		if ( id < 0 ) {
			return false;
		}
		this.camera = Camera.open( id );
		this.applyCameraParameters();
		final Camera.Parameters parameters = this.camera.getParameters();
		this.callbackHandler.updateScalingFactors( parameters.getHorizontalViewAngle(), parameters.getVerticalViewAngle() );
		this.camera.startPreview();
		return true;
	}

	private void stopCamera() {
		// Does nothing when no camera is open. Nulling the field makes applyCameraParameters and
		// the getters treat the camera as closed.
		if ( this.camera != null ) {
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}

	/**
	 * sets focus, zoom and flash on the open camera, where it supports them
	 */
	private void applyCameraParameters() {
		// With no camera open, the settings wait in their fields until startCamera applies them.
		if ( this.camera == null ) {
			return;
		}
		final Camera.Parameters parameters = this.camera.getParameters();
		if ( parameters.getSupportedFocusModes().contains( this.cameraFocusMode.mode ) ) {
			parameters.setFocusMode( this.cameraFocusMode.mode );
		}
		if ( parameters.isZoomSupported() ) {
			final List<Integer> ratios = parameters.getZoomRatios();
			int index = 0;
			// Zoom ratios are percentages in ascending order. Take ratios [100, 150, 200] and a
			// level of 1.7: 1.5 ≤ 1.7 moves the index to 1, and 2.0 > 1.7 stops it there. A level
			// below 1.5 keeps index 0.
			while ( ( index + 1 < ratios.size() ) && ( ( ratios.get( index + 1 ) / 100f ) <= this.cameraZoomLevel ) ) {
				index++;
			}
			// setZoom takes an index into getZoomRatios, not a ratio.
			parameters.setZoom( index );
		}
		final List<String> flashModes = parameters.getSupportedFlashModes();
		// A camera without a flash returns null here. Only cameras offering torch mode are
		// touched, and they are set to torch or off.
		if ( ( flashModes != null ) && flashModes.contains( Camera.Parameters.FLASH_MODE_TORCH ) ) {
			parameters.setFlashMode( this.flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF );
		}
		// All changes reach the camera in this one setParameters call.
		this.camera.setParameters( parameters );
	}

	void applyCameraPosition( final StartupConfiguration.CameraPosition position ) {
		this.cameraPosition = position;
		// Only an open camera is reopened; a closed one takes the new position at its next start.
		// If no camera faces the new way, startCamera returns false and the field stays null.
		if ( this.camera != null ) {
			this.stopCamera();
			this.startCamera();
		}
	}

	void applyCameraFocusMode( final CameraFocusMode focusMode ) {
		this.cameraFocusMode = focusMode;
		this.applyCameraParameters();
	}

	void applyCameraZoomLevel( final float level ) {
		this.cameraZoomLevel = level;
		this.applyCameraParameters();
	}

	void setFlashEnabled( final boolean on ) {
		this.flashEnabled = on;
		this.applyCameraParameters();
	}

	StartupConfiguration.CameraPosition getCurrentCamera() {
		return this.cameraPosition;
	}

	CameraFocusMode getCameraFocusMode() {
		return this.cameraFocusMode;
	}

	float getCameraZoomLevel() {
		return this.cameraZoomLevel;
	}

	float getCameraMaxZoomLevel() {
		final Camera.Parameters parameters = ( this.camera == null ) ? null : this.camera.getParameters();
		if ( ( parameters == null ) || !parameters.isZoomSupported() ) {
			return 1;
		}
		final List<Integer> ratios = parameters.getZoomRatios();
		// Takes the highest ratio: a last entry of 400 gives 4.0. Without an open camera or zoom
		// support, the result is 1.
		return ratios.get( ratios.size() - 1 ) / 100f;
	}

	String[] getAvailableCameraFocusModes() {
		final List<String> modes = new ArrayList<String>();
		// The result is empty while no camera is open; otherwise it lists, in enum order, the
		// names of the modes the open camera supports.
		if ( this.camera != null ) {
			final List<String> supported = this.camera.getParameters().getSupportedFocusModes();
			for ( final CameraFocusMode mode : CameraFocusMode.values() ) {
				if ( supported.contains( mode.mode ) ) {
					modes.add( mode.name() );
				}
			}
		}
		return modes.toArray( new String[0] );
	}

	String[] getAvailableCameraPositions() {
		final List<String> positions = new ArrayList<String>();
		// Each position is checked through findCamera without opening a camera, so a device with
		// only a rear camera gives {"BACK"}.
		for ( final StartupConfiguration.CameraPosition position : StartupConfiguration.CameraPosition.values() ) {
			if ( ArchitectView.findCamera( position ) >= 0 ) {
				positions.add( position.name() );
			}
		}
		return positions.toArray( new String[0] );
	}
}
