/*
 * Wires an ArchitectView into an activity's lifecycle: it is created and set as content, given a
 * printing URL listener and world-loaded listener, loads the bundled world and queues a JavaScript
 * call. The view's onResume, onPause and onDestroy are called from the matching activity
 * callbacks.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.StartupConfiguration;

import java.io.IOException;

/**
 * An app's activity that shows the example world, through the library's public API alone.
 */
public class ExampleActivity extends Activity {

	private ArchitectView architectView;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.architectView = new ArchitectView( this );
		this.setContentView( this.architectView );
		this.architectView.onCreate( new StartupConfiguration( StartupConfiguration.CameraPosition.BACK ) );
		this.architectView.registerUrlListener( url -> {
			System.out.println( "the world called: " + url );
			return true;
		} );
		this.architectView.registerWorldLoadedListener( new ArchitectView.ArchitectWorldLoadedListener() {
			@Override
			public void worldWasLoaded( final String url ) {
				System.out.println( "world loaded: " + url );
			}

			@Override
			public void worldLoadFailed( final int errorCode, final String description, final String failingUrl ) {
				System.out.println( "world failed: " + errorCode + " " + description + " " + failingUrl );
			}
		} );
		try {
			// Relative path read from the app's assets; load declares IOException, rethrown
			// unchecked since onCreate cannot throw it.
			this.architectView.load( "example/index.html" );
		} catch ( final IOException e ) {
			throw new IllegalStateException( e );
		}
		// Called before the page has finished loading, so the view holds it and sends it once the
		// page is ready.
		this.architectView.callJavascript( "greet( 'example' )" );
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.architectView.onResume();
	}

	@Override
	protected void onPause() {
		// The view is paused before the activity's own onPause, and destroyed before its
		// onDestroy.
		this.architectView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.architectView.onDestroy();
		super.onDestroy();
	}
}
