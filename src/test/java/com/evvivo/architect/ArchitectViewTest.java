/*
 * Drives ArchitectView under Robolectric through its public calls and plays the web view's part by
 * calling its WebViewClient directly. Each test starts from the view built in setUp, whose
 * world-loaded listener writes every event into heard, so a test can assert the exact sequence as
 * one list. Worlds loaded from assets, a local HTTP server and the files folder are checked
 * against the page the shadow web view last received, which must carry the engine script first in
 * its head. Work the view hands to its jsExecutor and urlLoader threads is waited for with
 * runJavaScript and fetched before main-looper tasks are idled.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import unnamed.CacheFileUtil;
import unnamed.SdkHelper;

@RunWith( RobolectricTestRunner.class )
public class ArchitectViewTest {

	/**
	 * World path relative to the app's assets; its pages resolve against worldFolder, the base the
	 * view reports for it.
	 */
	static final String world = "example/index.html";

	static final String worldFolder = "file:///android_asset/example/";

	private Activity activity;

	private ArchitectView view;

	private ShadowWebView browser;

	/**
	 * Listener events in arrival order, as "loaded <url>" or "failed <code> <description> <url>".
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		this.activity = Robolectric.buildActivity( Activity.class ).setup().get();
		this.view = new ArchitectView( this.activity );
		this.view.onCreate( new StartupConfiguration( StartupConfiguration.CameraPosition.BACK ) );
		// The shadow records what the view's web view was asked to load, so tests read results
		// from it rather than from a real browser.
		this.browser = shadowOf( this.view.architectWebView );
		this.view.registerWorldLoadedListener( new ArchitectView.ArchitectWorldLoadedListener() {
			@Override
			public void worldWasLoaded( final String url ) {
				ArchitectViewTest.this.heard.add( "loaded " + url );
			}

			@Override
			public void worldLoadFailed( final int errorCode, final String description, final String failingUrl ) {
				ArchitectViewTest.this.heard.add( "failed " + errorCode + " " + description + " " + failingUrl );
			}
		} );
	}

	/** the page shown, with the engine's script first in its head */
	private String shownWithScript( final String baseUrl ) {
		// Only the latest loadDataWithBaseURL call is seen, so this must run right after the load
		// being checked; a null baseUrl means the page was shown without a base.
		final ShadowWebView.LoadDataWithBaseURL page = this.browser.getLastLoadDataWithBaseURL();
		assertEquals( baseUrl, page.baseUrl );
		// Parses the HTML and requires the first element of head to be the engine script, not
		// merely present somewhere in the page.
		assertEquals( "file:///android_asset/architect.js", Jsoup.parse( page.data ).head().child( 0 ).attr( "src" ) );
		return page.data;
	}

	/** plays the browser: the page shown starts and finishes loading */
	static void pageLoads( final ArchitectView view, final String url ) throws Exception {
		final WebViewClient client = shadowOf( view.architectWebView ).getWebViewClient();
		client.onPageStarted( view.architectWebView, url, null );
		// onPageFinished is what releases held JavaScript and tells the world-loaded listeners, so
		// both calls are needed, in this order.
		client.onPageFinished( view.architectWebView, url );
		runJavaScript( view );
	}

	/** lets the JavaScript that was called reach the web view */
	static void runJavaScript( final ArchitectView view ) throws Exception {
		// The empty task completes only once the executor reaches it and get() blocks until then;
		// idling the main looper afterwards lets anything that work posted there run.
		view.architectWebView.jsExecutor.submit( () -> {
		} ).get();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** waits until the world asked for was fetched */
	private void fetched() throws Exception {
		// The same waiting step for the thread that fetches worlds given as http or file URLs.
		this.view.architectWebView.urlLoader.submit( () -> {
		} ).get();
	}

	@Test
	public void loadsAssetWorldWithScript() throws Exception {
		this.view.load( world );
		assertTrue( this.shownWithScript( worldFolder ).contains( "architect://poi?id=1" ) );
		assertEquals( worldFolder, this.view.getContentBaseUrl() );
	}

	@Test
	public void loadsWorldFromUrl() throws Exception {
		final List<String> versions = new ArrayList<String>();
		final CompletableFuture<Void> answer = new CompletableFuture<Void>();
		// Port 0 lets the system choose a free port; the handler blocks on answer so the test can
		// see that load returns before the request is served.
		final HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			answer.join();
			versions.add( exchange.getRequestHeaders().getFirst( "architect-version" ) );
			final String script = exchange.getRequestURI().getPath().endsWith( "scripted.html" ) ? "<script src=\"file:///android_asset/architect.js\"></script>" : "";
			final byte[] page = ( "<html><head>" + script + "</head><body>remote</body></html>" ).getBytes( StandardCharsets.UTF_8 );
			exchange.getResponseHeaders().add( "Content-Type", "text/html" );
			exchange.sendResponseHeaders( 200, page.length );
			exchange.getResponseBody().write( page );
			exchange.close();
		} );
		server.start();
		try {
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/world/";
			this.view.load( url + "index.html" );
			// Nothing has been fetched yet because load hands the request off and returns at once.
			assertTrue( versions.isEmpty() );
			answer.complete( null );
			this.fetched();
			shadowOf( Looper.getMainLooper() ).idle();
			// For a remote page the base passed to the web view is the page URL itself, while
			// getContentBaseUrl reports its folder.
			assertTrue( this.shownWithScript( url + "index.html" ).contains( "remote" ) );
			assertEquals( url, this.view.getContentBaseUrl() );
			// The view sends its version in an architect-version request header.
			assertEquals( ArchitectView.architectVersion, versions.get( 0 ) );

			this.view.load( url + "scripted.html" );
			this.fetched();
			// A page that already names the engine script is not rewritten but loaded by URL, and
			// only once the main looper runs, hence null before idling.
			assertNull( this.browser.getLastLoadedUrl() );
			shadowOf( Looper.getMainLooper() ).idle();
			assertEquals( url + "scripted.html", this.browser.getLastLoadedUrl() );
		} finally {
			// Completes the future again in case an assertion failed first, so no server thread is
			// left blocked before stop.
			answer.complete( null );
			server.stop( 0 );
		}

		final File page = new File( this.activity.getFilesDir(), "local/index.html" );
		page.getParentFile().mkdirs();
		Files.write( page.toPath(), "<p>local</p>".getBytes( StandardCharsets.UTF_8 ) );
		this.view.load( "file://" + page.getPath() );
		this.fetched();
		shadowOf( Looper.getMainLooper() ).idle();
		// A file page's base is its parent folder with a trailing slash.
		assertTrue( this.shownWithScript( "file://" + page.getParent() + "/" ).contains( "local" ) );
	}

	@Test
	public void loadsHtmlWithScript() {
		this.view.loadHtml( "<p>inline</p>" );
		// Inline HTML gets the engine script too, but no base URL.
		assertTrue( this.shownWithScript( null ).contains( "inline" ) );
	}

	@Test
	public void holdsJavaScriptUntilLoadedAndDropsItWithTheWorld() throws Exception {
		this.view.load( world );
		this.view.callJavascript( "left()" );
		// Loading again drops left(), queued for the previous world, while held() is kept for the
		// new one.
		this.view.load( world );
		this.view.callJavascript( "held()" );
		runJavaScript( this.view );
		// Nothing reaches the web view until the page has finished loading.
		assertNull( this.browser.getLastLoadedUrl() );

		pageLoads( this.view, worldFolder );
		// Held calls are sent once the page finishes, each wrapped in its own braces inside a
		// single setTimeout; later calls go straight through, unbraced.
		assertEquals( "javascript:setTimeout(function(){{ held(); }},0)", this.browser.getLastLoadedUrl() );
		this.view.callJavascript( "now()" );
		runJavaScript( this.view );
		assertEquals( "javascript:setTimeout(function(){now()},0)", this.browser.getLastLoadedUrl() );
	}

	@Test
	public void handsWorldCallsToUrlListenersInOrder() throws Exception {
		for ( final boolean handles : new boolean[] { false, true, true } ) {
			// ArrayList.add returns true, so each listener records the URL and then answers with
			// its own flag; the third listener never hears the call because the second already
			// handled it.
			this.view.registerUrlListener( url -> this.heard.add( handles + " " + url ) && handles );
		}
		final WebViewClient client = this.browser.getWebViewClient();
		assertTrue( client.shouldOverrideUrlLoading( this.view.architectWebView, "architect://poi" ) );
		assertEquals( "[false architect://poi, true architect://poi]", this.heard.toString() );
		// URLs outside the architect scheme return false, leaving the web view to load them.
		assertFalse( client.shouldOverrideUrlLoading( this.view.architectWebView, "https://example.com/" ) );

		this.view.load( world );
		this.heard.clear();
		// Between load and onPageStarted, architect calls from the old page are swallowed without
		// reaching any listener.
		assertTrue( client.shouldOverrideUrlLoading( this.view.architectWebView, "architect://old" ) );
		assertTrue( this.heard.isEmpty() );
		client.onPageStarted( this.view.architectWebView, worldFolder, null );
		client.shouldOverrideUrlLoading( this.view.architectWebView, "architect://new" );
		assertEquals( "[false architect://new, true architect://new]", this.heard.toString() );
	}

	@Test
	public void tellsWorldLoadedListeners() throws Exception {
		this.view.load( world );
		pageLoads( this.view, worldFolder );
		this.browser.getWebViewClient().onReceivedError( this.view.architectWebView, -2, "no host", "https://example.com/" );
		// onPageFinished reports the world folder as loaded; onReceivedError passes its code,
		// description and URL through unchanged.
		assertEquals( "[loaded " + worldFolder + ", failed -2 no host https://example.com/]", this.heard.toString() );
		this.view.load( "file:///missing/index.html" );
		this.fetched();
		shadowOf( Looper.getMainLooper() ).idle();
		// A file that cannot be read is reported through the same listener after the fetch, with
		// code -7 and the failing URL.
		assertTrue( this.heard.get( 2 ).matches( "failed -7 .* file:///missing/index.html" ) );
	}

	@Test
	public void opensDownloadsInViewer() {
		// The web view's download listener hands the URL to whichever activity views it.
		this.browser.getDownloadListener().onDownloadStart( "https://example.com/a.pdf", "agent", "", "application/pdf", 10 );
		final Intent intent = shadowOf( this.activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, intent.getAction() );
		assertEquals( "https://example.com/a.pdf", intent.getDataString() );
	}

	@Test
	public void pauseWhileFinishingRemovesInterfacesAndDestroyDeletesWorldCache() throws Exception {
		this.view.onPause();
		// Pausing an activity that is not finishing leaves JavaScript enabled; only a pause while
		// finishing turns it off.
		assertTrue( this.view.architectWebView.getSettings().getJavaScriptEnabled() );
		this.activity.finish();
		this.view.onPause();
		assertFalse( this.view.architectWebView.getSettings().getJavaScriptEnabled() );

		this.view.load( world );
		// Each world gets a cache folder under the architect cache root, named by the hash of the
		// string passed to load.
		final File cache = new File( SdkHelper.getArchitectCacheRoot( this.activity ), String.valueOf( CacheFileUtil.hashKey( world ) ) );
		assertTrue( cache.isDirectory() );
		this.view.onDestroy();
		assertFalse( cache.exists() );
		assertTrue( this.view.isShuttingDown() );
	}

	@Test
	public void clearCacheDeletesOnlyOldFiles() throws Exception {
		final File root = SdkHelper.getArchitectCacheRoot( this.activity );
		final File old = new File( root, "old" );
		final File recent = new File( root, "recent" );
		assertTrue( old.createNewFile() && recent.createNewFile() );
		// Backdates the file by three days, 259,200,000 ms, so with a limit of two days it is the
		// only one old enough to delete.
		old.setLastModified( System.currentTimeMillis() - ( 3 * 24 * 3600 * 1000L ) );
		ArchitectView.clearCache( this.activity, 2 );
		assertFalse( old.exists() );
		assertTrue( recent.exists() );
	}
}
