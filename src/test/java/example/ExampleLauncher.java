/*
 * Prints the page the activity handed to its world web view, finishes that page load by hand,
 * waits for the held JavaScript and checks what happens to the page's architect link. The
 * lifecycle is then driven through to destroy so the activity's teardown runs too.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs {@link ExampleActivity} under Robolectric, plays the browser's part and prints what came back.
 * Not one of the tests: run it with <code>mvn -B test -Dtest=ExampleLauncher</code>.
 */
@RunWith( RobolectricTestRunner.class )
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		final ActivityController<ExampleActivity> controller = Robolectric.buildActivity( ExampleActivity.class ).setup();
		// The content view's first child is the ArchitectView, and its first child is the world
		// web view.
		final ViewGroup architectView = (ViewGroup) ( (ViewGroup) controller.get().findViewById( android.R.id.content ) ).getChildAt( 0 );
		final WebView world = (WebView) architectView.getChildAt( 0 );
		final ShadowWebView browser = shadowOf( world );
		final ShadowWebView.LoadDataWithBaseURL page = browser.getLastLoadDataWithBaseURL();
		System.out.println( "page shown, base " + page.baseUrl + ":\n" + page.data );

		final WebViewClient client = browser.getWebViewClient();
		client.onPageStarted( world, page.baseUrl, null );
		client.onPageFinished( world, page.baseUrl );
		// Polls up to 50 times, 20 ms apart, about one second in all, since the JavaScript is sent
		// from another thread before it reaches the main looper.
		for ( int wait = 0; ( wait < 50 ) && ( browser.getLastLoadedUrl() == null ); wait++ ) {
			Thread.sleep( 20 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		System.out.println( "JavaScript run: " + browser.getLastLoadedUrl() );

		final String link = Jsoup.parse( page.data ).select( "a[href^=architect:]" ).attr( "href" );
		// True from shouldOverrideUrlLoading means a listener took the call, so the printed value
		// is false for an architect link the example's listener accepts.
		System.out.println( "click on " + link + ", loaded by the browser: " + !client.shouldOverrideUrlLoading( world, link ) );
		// Runs ExampleActivity's onPause and onDestroy, which pause and destroy the view.
		controller.pause().stop().destroy();
	}
}
