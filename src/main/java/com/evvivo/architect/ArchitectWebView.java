/*
 * Hosts AR world HTML inside a WebView that only an Activity can create, in code, and loads pages
 * from assets, URLs or strings after jsoup injects the required script tags. Each asset or URL
 * load first calls startLoading, which flags a load in progress and resets the client. A later
 * call to finishedLoading reports the first completion to the ArchitectView and flushes any
 * JavaScript queued in the meantime. JavaScript calls run on a single-thread executor that waits
 * until scrolling has been idle for 100 ms and then posts to the UI thread. Remote pages are
 * fetched on a second single-thread executor. Each load gets a fresh cache directory named after a
 * hash of its URL, which onDestroy or the age-based prune removes again.
 */
package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import unnamed.CacheFileUtil;
import unnamed.PlatformCompat;
import unnamed.SdkHelper;

/**
 * <p>
 * Extension of native {@link WebView WebView} adding initialization helpers and interface cleanup
 * capabilities.
 * </p>
 * 
 * @see WebView
 * 
 */
class ArchitectWebView extends WebView {

	/**
	 * tag for architect logs
	 */
	public static final String TAG_LOG = "ARCHITECT.LOG";

	/**
	 * tag for logs
	 */
	public static final String TAG = "ArchitectWebView";

	/**
	 * assets base url
	 */
	final static String assetBaseUrl = "file:///android_asset/";

	/**
	 * mime type for html files
	 */
	static final String htmlMimeType = "text/html";

	/**
	 * html file encoding
	 */
	static final String encoding = "utf-8";

	/**
	 * JavaScript calls queue
	 */
	private final AbstractQueue<String> pendingJsCalls = new LinkedBlockingQueue<String>();

	/**
	 * {@link ArchitectWebViewClient} for intercepting url calls
	 */
	private ArchitectWebViewClient webViewClient;

	/**
	 * reference to {@link ArchitectView} for callbacks
	 */
	private final ArchitectView architectView;

	/**
	 * cache directory of the currently loaded content
	 */
	private File cacheDirectory;

	/**
	 * list of currently pending actions
	 */
	private final List<Runnable> pendingActions = new ArrayList<Runnable>();

	/**
	 * last scrolling time in millis
	 */
	private long lastScrollTime = -1;

	/**
	 * flag for presence of currently paused activity
	 */
	private boolean paused;

	/**
	 * threshold in milliseconds to consider activity idle after scrolling/flinging stops
	 */
	private static final long scrollIdleThresholdMillis = 100;

	/**
	 * executor for execution of queued JavaScript calls
	 */
	final ExecutorService jsExecutor = Executors.newSingleThreadExecutor();

	/**
	 * executor for loading of worlds from URLs
	 */
	final ExecutorService urlLoader = Executors.newSingleThreadExecutor();

	/**
	 * lock for loading finished
	 */
	private final Object pageLoadLock = new Object();

	/**
	 * set while a page load is in progress
	 */
	private boolean loadingInProgress;
	
	/**
	 * parent {@link Activity}
	 */
	Activity activity;

	/**
	 * This is the only usable constructor. init() requires getContext() to be an Activity and
	 * throws IllegalStateException otherwise, and it creates the web view client that most other
	 * methods use without a null check.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public ArchitectWebView( final Context context, final ArchitectView architectView ) {
		super( context );
		this.architectView = architectView;
		init();
	}

	public ArchitectWebView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		// Inflating from XML is refused: the super constructor still runs, then this throws,
		// because these paths never receive an ArchitectView and never run init().
		throw new InvalidParameterException( "View can solely be added in-code" );
	}

	public ArchitectWebView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		// This refuses XML inflation in the same way as the three-argument constructor.
		throw new InvalidParameterException( "View can solely be added in-code" );
	}

	/**
	 * clears pending actions and the cache directory, ends the executors' threads, destroys webView
	 */
	public void onDestroy() {

		// The order matters. Queued actions are dropped first. Both executors are then shut down,
		// so they finish tasks already queued but reject new ones. The cache directory is removed
		// next, and only then is the WebView destroyed.
		synchronized ( this.pendingActions ) {
			this.pendingActions.clear();
		}
		this.jsExecutor.shutdown();
		this.urlLoader.shutdown();

		this.clearCacheDirectory();
		super.destroy();
	}

	/**
	 * removes interfaces
	 */
	@Override
	public void onPause() {
		super.onPause();

		// This is set before the check because isActivityFinishing() reports true only while
		// paused. Interfaces and JavaScript are therefore disabled only when the activity is
		// actually going away, not on an ordinary pause.
		this.paused = true;

		if ( this.isActivityFinishing() ) {
			this.removeJSInterfaces();
		}
	}

	/**
	 * execute pending actions
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Any queued actions run here on the calling thread, after the WebView itself has resumed.
		this.runPendingActions();
	}

	/**
	 * run all pending actions
	 */
	private void runPendingActions() {
		// Each action runs while the list lock is held, so a concurrent clear in onDestroy waits
		// for the whole batch. The list is emptied afterwards so nothing runs twice.
		synchronized ( this.pendingActions ) {
			for ( final Runnable pendingAction : this.pendingActions ) {
				pendingAction.run();
			}
			this.pendingActions.clear();
		}
	}

	/**
	 * enable universal file access
	 * 
	 * @param webViewSettings
	 */
	private void enableUniversalFileAccess( final WebSettings webViewSettings ) {
		// The setter is looked up by reflection and only from API 16 on. If the lookup or the
		// invocation fails, the exception is logged and the platform default stays in place.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			try {
				final Class<?> clazz = webViewSettings.getClass();
				final Method methodToSet = clazz.getMethod( "setAllowUniversalAccessFromFileURLs", boolean.class );
				if ( methodToSet != null ) {
					methodToSet.invoke( this.getSettings(), true );
				}
			} catch ( final Exception e ) {
				// let default value: no access from javascript fileURLs allowed
				Log.e( "Evvivo SDK", "setAllowUniversalAccessFromFileURLs - exception: " + e.getMessage() );
			}
		}
	}

	/**
	 * remove JS interfaces
	 */
	public void removeJSInterfaces() {
		// removeJavascriptInterface exists only from API 11. Older devices therefore disable
		// JavaScript first and then rebind each interface name to an empty Object, which leaves no
		// bridge methods callable. Newer devices remove the names and then disable JavaScript.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			this.getSettings().setJavaScriptEnabled( false );
			this.addJavascriptInterface( new Object(), "benchmarkInterface" );
			this.addJavascriptInterface( new Object(), "debugInterface" );
			this.addJavascriptInterface( new Object(), "htmlDrawableInterface" );
			this.addJavascriptInterface( new Object(), "PlatformBridge" );
		} else {
			this.removeJavascriptInterface( "benchmarkInterface" );
			this.removeJavascriptInterface( "debugInterface" );
			this.removeJavascriptInterface( "htmlDrawableInterface" );
			this.removeJavascriptInterface( "PlatformBridge" );
			this.getSettings().setJavaScriptEnabled( false );
		}

	}

	/**
	 * initializes webView: configure settings, set WebViewClient and WebChromeClient
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		this.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
		this.paused = false;

		// The owning Activity is kept for runOnUiThread and isFinishing checks; any other context
		// type aborts construction.
		if ( this.getContext() instanceof Activity ) {
			this.activity = (Activity) this.getContext();
		} else {
			throw new IllegalStateException( "Owner ( getContext() ) of ArchitectWebView must be an Activity" );
		}

		this.configureSettings();

		// Downloads are not handled in place. The URL is handed to whatever app accepts
		// ACTION_VIEW, and if no app can take it, only a warning is logged.
		this.setDownloadListener( new DownloadListener() {
			@Override
			public void onDownloadStart( final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength ) {
				final Intent intent = new Intent( Intent.ACTION_VIEW );
				intent.setData( Uri.parse( url ) );
				try {
					ArchitectWebView.this.getContext().startActivity( intent );
				} catch ( final Exception e ) {
					Log.w( ArchitectWebView.TAG, "Invalid download, can't start" );
				}
			}
		} );
		
		// The client must exist before any load, because startLoading, setInitNewPage and
		// isLoadingFinished all call it without a null check.
		this.webViewClient = new ArchitectWebViewClient();
		this.setWebViewClient( this.webViewClient );
		this.setWebChromeClient( new WebChromeClient() );

		// transparent background
		this.setBackgroundColor( Integer.valueOf( "00FFFFFF", 16 ) );

	}

	/**
	 * enables JavaScript execution
	 */
	public void enableJavascript() {
		// This reverses the disable done by removeJSInterfaces; the removed interfaces are not
		// re-added.
		this.getSettings().setJavaScriptEnabled( true );
	}

	/**
	 * configure the {@link WebSettings} of this {@link WebView}
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureSettings() {

		final WebSettings webViewSettings = this.getSettings();
		// This tries first to let scripts of file-URL pages reach any origin, on platforms that
		// support it.
		this.enableUniversalFileAccess( webViewSettings );
		webViewSettings.setSavePassword( false );

		// allow media playback without a user gesture
		PlatformCompat.invokeIfAvailable( webViewSettings, "setMediaPlaybackRequiresUserGesture", Boolean.FALSE );
		// enable plugins, e.g. flash
		webViewSettings.setPluginState( WebSettings.PluginState.ON );

		String localeString = null;
		try {
			// this will be used in the user agent
			final Locale currentLocale = this.getResources().getConfiguration().locale;
			// For example, a locale of en_US becomes "en-us". If reading the configuration throws,
			// "en-gb" is used instead.
			localeString = currentLocale.toString().replace( "_", "-" ).toLowerCase( Locale.getDefault() ); // "de-de"
		} catch ( final Exception e ) {
			localeString = "en-gb";
		}

		// set custom user agent string
		webViewSettings
				.setUserAgentString( "Mozilla/5.0 (Linux; U; Android 4.4; " + localeString + " ManylandWebView) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1" );
		webViewSettings.setSaveFormData( true );
		// JavaScript is switched on here. removeJSInterfaces switches it off again, and
		// enableJavascript switches it back on.
		webViewSettings.setJavaScriptEnabled( true );

		webViewSettings.setSupportZoom( true );

		webViewSettings.setDomStorageEnabled( true );
		webViewSettings.setDatabaseEnabled( true );

		// do not use the cache
		webViewSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
	}

	/**
	 * load source from given asset
	 * 
	 * @param assetPath
	 *            asset path
	 * @throws IOException
	 */
	public void loadArchitectFileFromAssets( final String assetPath ) throws IOException {
		// A null path fails as an IOException, whereas loadArchitectFileFromUrl returns silently
		// on null.
		if ( assetPath == null ) {
			throw new IOException( "Asset's file name is null" );
		}
		// The cache directory is keyed on the asset path, and startLoading flags the load before
		// the asset is read and parsed.
		this.prepareCacheDirectory( assetPath );
		this.startLoading();

		// inject all required <script> tags
		String html;
		// Either the raw file is used unchanged, or jsoup parses it, adds the required script tags
		// and serializes it back to HTML.
		if ( PlatformCompat.skipJsoupProcessing() ) {
			html = SdkHelper.readAssetFile( assetPath, this.getContext() );
		} else {
			final Document doc = Jsoup.parse( SdkHelper.readAssetFile( assetPath, this.getContext() ) );
			SdkHelper.injectArchitectScripts( doc, this.getContext() );
			html = doc.html();
		}

		this.notifyPageLoading();

		// previous page is still shown for a very short moment, this makes sure
		// it won't trigger any other events
		this.webViewClient.setInitNewPage();

		// last path separator, either a regular slash or a windows backslash
		final int separatorIndex = Math.max( assetPath.lastIndexOf( '/' ), assetPath.lastIndexOf( '\\' ) );

		// found something that looks like path ?
		String startUrl = ArchitectWebView.assetBaseUrl; // default: file:///android_asset/
		if ( separatorIndex > 0 ) {
			startUrl += assetPath.substring( 0, separatorIndex + 1 );
		}

		// Loading the HTML as data with a base URL lets the modified markup replace the file's
		// content while relative references still resolve against the asset folder. No history URL
		// is recorded.
		this.loadDataWithBaseURL(
				startUrl, // catch initial base URl (derived from real file name)
				html, // data from asset file
				ArchitectWebView.htmlMimeType, // mime type
				ArchitectWebView.encoding, // encoding
				null ); // historyUrl
	}

	/**
	 * load source from given url
	 * 
	 * @param url
	 *            live url for ARchitect content, fetched off the UI thread; a failure reaches the world loaded listeners
	 */
	public void loadArchitectFileFromUrl( final String url ) {
		// A null URL is ignored without any callback or state change.
		if ( url == null ) {
			return;
		}

		this.prepareCacheDirectory( url );
		this.startLoading();

		// Without jsoup processing, the page is loaded straight from the URL with the version
		// header, and the page-loading notice comes before the load.
		if ( PlatformCompat.skipJsoupProcessing() ) {
			this.notifyPageLoading();

			// previous page is still shown for a very short moment, this makes sure
			// it won't trigger any other events
			this.webViewClient.setInitNewPage();

			this.loadUrl( url, this.getRequestHeaders() );

		} else {

			// previous page is still shown for a very short moment, this makes sure
			// it won't trigger any other events
			this.webViewClient.setInitNewPage();

			// onResultSuccess runs on the urlLoader thread. Only the WebView calls are posted to
			// the UI thread; notifyPageLoading is called from that background thread.
			final AsyncArchitectLoader loadTask = new AsyncArchitectLoader( url, new ResultListener<Document>() {
				@Override
				public void onResultSuccess( final Document document ) {

					// inject all required <script> tags
					if ( SdkHelper.injectArchitectScripts( document, ArchitectWebView.this.getContext() ) ) {

						ArchitectWebView.this.notifyPageLoading();
						
						// The document's base URI is used so relative links resolve against the
						// fetched page rather than the asset root.
						ArchitectWebView.this.activity.runOnUiThread( new Runnable() {
							
							@Override
							public void run() {
								ArchitectWebView.this.loadDataWithBaseURL( document.baseUri(), document.html(), ArchitectWebView.htmlMimeType,
										ArchitectWebView.encoding, null );
							}
						});
						
					} else {
						// When injection reports false, the URL is loaded directly, without
						// injected scripts and without the version header.
						ArchitectWebView.this.activity.runOnUiThread( () -> ArchitectWebView.this.loadUrl( url ) );
					}
				}
			}, this.architectView );

			// Only one fetch runs at a time; a second URL waits behind the first on this
			// single-thread executor.
			this.urlLoader.execute( () -> {
				try {
					loadTask.call();
				} catch ( final IOException e ) {
					Log.e( "EvvivoSDK", "AR experience could not be loaded, " + e.getMessage() );
					// A fetch failure goes through the client's error callback on the UI thread,
					// as if the WebView itself had failed with ERROR_IO for this URL.
					this.activity.runOnUiThread( () -> this.webViewClient.onReceivedError( this, WebViewClient.ERROR_IO, e.getMessage(), url ) );
				}
			} );
		}
	}

	/**
	 * Prepare cache directory for content that is loaded from or for given URL
	 * 
	 * @param url
	 */
	private void prepareCacheDirectory( final String url ) {

		// Without a URL or a context nothing happens, and any previous cache directory stays
		// untouched.
		if ( ( url == null ) || ( this.getContext() == null ) ) {
			return;
		}

		// The directory name is the decimal form of the URL's hash key, so the same URL always
		// maps to the same directory under the cache root.
		final int urlHashKey = CacheFileUtil.hashKey( url );
		final File tempCacheDirectory = new File( ArchitectWebView.getCacheDirectoryRoot( this.getContext() ), String.valueOf( urlHashKey ) );

		// The previous load's directory is removed before switching, so only the current content
		// keeps a directory.
		if ( ( this.cacheDirectory != null ) && ( this.cacheDirectory.exists() ) ) {
			CacheFileUtil.deleteRecursively( this.cacheDirectory );
		}

		this.cacheDirectory = tempCacheDirectory;
		// A directory left at the new path by an earlier run is wiped, so no old files carry over
		// into this load.
		if ( this.cacheDirectory.exists() ) {
			// ensure that cache is not already filled with old data
			CacheFileUtil.deleteRecursively( this.cacheDirectory );
		}
		// mkdir creates a single level, so it succeeds only when the cache root already exists.
		this.cacheDirectory.mkdir();
	}

	/**
	 * delete the cache directory
	 */
	void clearCacheDirectory() {
		// Existence and type are checked first, so with no load yet, or after the directory was
		// removed externally, this does nothing.
		if ( ( this.cacheDirectory != null ) && ( this.cacheDirectory.exists() ) && ( this.cacheDirectory.isDirectory() ) ) {
			CacheFileUtil.deleteRecursively( this.cacheDirectory );
		}
	}

	/**
	 * prepare request headers, for now only used to connect the loaded content with the current SDK version
	 * 
	 * @return request headers
	 */
	private Map<String, String> getRequestHeaders() {
		// A new map is built on every call, holding one header with the version reported by the
		// ArchitectView.
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put( "architect-version", this.architectView.getArchitectVersion() );

		return requestHeaders;
	}

	/**
	 * notifies the {@link ArchitectView} before new content is shown
	 */
	void notifyPageLoading() {
		this.architectView.onPageLoading();
	}

	/**
	 * load source from given html string
	 * 
	 * @param html
	 *            the .html source as string
	 */
	public void loadArchitectFileFromString( final String html ) {
		// Unlike the asset and URL loaders, this skips startLoading, cache preparation and the
		// page-loading notice. It also uses a null base URL, so relative references have no folder
		// to resolve against.
		final Document document = Jsoup.parse( html );
		SdkHelper.injectArchitectScripts( document, this.getContext() );
		this.loadDataWithBaseURL( null, document.html(), ArchitectWebView.htmlMimeType, ArchitectWebView.encoding, null );
	}

	/**
	 * Internal flag indicating state of page loading.
	 */
	public boolean isLoadingFinished() {
		// This delegates to the client, which construction always sets.
		return this.webViewClient.isLoadingFinished();
	}

	/**
	 * executes JavaScript asynchronously, or caches it while the page is still loading
	 * 
	 * @param js
	 *            JavaScript to be called
	 */
	public synchronized void callJavaScript( final String js ) {

		// A call made while the activity is finishing is dropped, not queued.
		if ( ( this.activity == null ) || ( this.activity.isFinishing() ) ) {
			return;
		}

		// While the page is still loading, the snippet is queued; finishedLoading later merges all
		// queued snippets into one block.
		if ( !this.isLoadingFinished() ) {

			// prevent loading of url before the page was not fully loaded yet
			this.cacheJSCall( js );

		} else {

			final Runnable javaScriptExecutor = new Runnable() {

				@Override
				public void run() {

					// This runs on jsExecutor and polls every 100 ms until no scroll has happened
					// for that long. A snippet therefore waits for as long as scrolling continues,
					// and every call queued behind it waits too.
					while ( ArchitectWebView.this.isScrolling() ) {
						try {
							Thread.sleep( scrollIdleThresholdMillis );
						} catch ( final InterruptedException e2 ) {
							Log.e( "Javascript executor", "Unexpected Error : " + e2.getMessage() );
						}
					}

					ArchitectWebView.this.activity.runOnUiThread( new Runnable() {
						@Override
						public void run() {
							try {
								// The check is repeated on the UI thread because the activity may
								// have started finishing while this task waited.
								if ( ( ArchitectWebView.this.activity != null ) && ( !ArchitectWebView.this.activity.isFinishing() ) ) {
									// Wrapping the snippet in setTimeout(...,0) defers it to the
									// page's own event loop, so loadUrl returns before it runs.
									// For example, js "a()" becomes
									// javascript:setTimeout(function(){a()},0).
									ArchitectWebView.this.loadUrl( "javascript:setTimeout(function(){" + js + "},0)" );
								}
							} catch ( final Exception e ) {
								Log.e( ArchitectWebView.TAG, "Unexpected Error : " + e.getMessage() );
							}
						}
					} );
				}
			};
			this.jsExecutor.execute( javaScriptExecutor );
		}

	}

	/**
	 * identify scrolling currently or within last {@link ArchitectWebView#scrollIdleThresholdMillis scrollIdleThresholdMillis} milliseconds
	 * 
	 * @return true if scrolling occurred within last {@link ArchitectWebView#scrollIdleThresholdMillis scrollIdleThresholdMillis} millis, else
	 *         false
	 */
	boolean isScrolling() {
		// For example, with lastScrollTime at its initial -1 the difference is huge and the result
		// is false. A scroll 80 ms ago gives true, and one 150 ms ago gives false.
		return ( System.currentTimeMillis() - this.lastScrollTime ) <= ArchitectWebView.scrollIdleThresholdMillis;
	}

	/**
	 * store last scroll time
	 */
	@Override
	protected void onScrollChanged( final int l, final int t, final int oldl, final int oldt ) {
		super.onScrollChanged( l, t, oldl, oldt );

		// Every scroll change, including the nudge in onTouchEvent, restarts the 100 ms idle
		// window that isScrolling checks.
		this.lastScrollTime = System.currentTimeMillis();
	}

	/**
	 * cache JavaScript call while loading is not yet finished for later JavaScript calls to be executed via
	 * {@link ArchitectWebView#finishedLoading() finishedLoading()}
	 * 
	 * @param js
	 *            JavaScript to be called later
	 */
	public void cacheJSCall( final String js ) {
		// cache call, can be called later using finishedLoading()
		this.pendingJsCalls.offer( js );
	}

	/**
	 * notifies about finished loading and executes the cached JavaScript calls
	 */
	public void finishedLoading() {

		final boolean initial;
		synchronized ( this.pageLoadLock ) {
			// Reading and clearing the flag under the lock means only the first finishedLoading
			// after startLoading reports loadingFinished; later calls only flush JavaScript.
			initial = this.loadingInProgress;
			this.loadingInProgress = false;
		}
		if ( initial ) {
			this.architectView.loadingFinished();
		}

		// call cached JavaScript calls
		final StringBuilder jsCommands = new StringBuilder( "{ " );
		// Queued snippets are joined into one block in arrival order. For example, queued "a()"
		// and "b()" become "{ a(); b(); }", and with nothing queued the block is "{ }".
		while ( this.pendingJsCalls.peek() != null ) {
			jsCommands.append( this.pendingJsCalls.poll() ).append( "; " );
		}
		// The block goes through callJavaScript, so if the client still reports loading, the whole
		// block is queued again as a single entry.
		this.callJavaScript( jsCommands.append( "}" ).toString() );
	}

	/**
	 * clear JavaScript call cache : if current entry ( or other views ) is being leaved, e.g. by forwarding or backwarding to another ARchitect
	 * World all pending JavaScript calls to the current ARchitect World should be prevented from being executed
	 */
	public void clearJSCache() {
		// Queued snippets are dropped so they never reach the next world. Calls already handed to
		// jsExecutor are not affected.
		synchronized ( this.pendingJsCalls ) {
			this.pendingJsCalls.clear();
		}
	}

	/**
	 * on touch callback
	 */
	@Override
	public boolean onTouchEvent( final MotionEvent event ) {

		if ( event != null ) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// nudge the scroll position by one pixel and restore it
				final int y = this.getScrollY();
				// Scrolling down one pixel and straight back changes the position, which fires
				// onScrollChanged. A touch-down therefore marks the view as scrolling and holds
				// queued JavaScript for the next 100 ms.
				this.scrollTo( this.getScrollX(), this.getScrollY() + 1 );
				this.scrollTo( this.getScrollX(), y );
			}
		}

		return super.onTouchEvent( event );
	}

	/**
	 * Add url scheme listeners.
	 * 
	 * @param listener
	 */
	public void registerUrlHandler( final ArchitectView.ArchitectUrlListener listener ) {
		// The listener is ignored if no client exists, but after construction one always does.
		if ( null != this.webViewClient ) {
			this.webViewClient.registerUrlHandler( listener );
		}
	}

	/**
	 * delete files older than the given age recursively
	 * 
	 * @param possibleFile
	 * @param maxAgeInDays
	 * @return number of deleted files
	 */
	private static int pruneFiles( final File possibleFile, final int maxAgeInDays ) {

		int deleted = 0;

		if ( ( possibleFile != null ) && possibleFile.isDirectory() ) {

			try {
				// Directories are pruned depth first and then tested themselves. File.delete
				// removes a directory only when it is empty, so a directory counts as deleted only
				// once all its contents are gone.
				for ( final File child : possibleFile.listFiles() ) {
					if ( child.isDirectory() ) {
						deleted += ArchitectWebView.pruneFiles( child, maxAgeInDays );
					}

					// The 1000L keeps the product in long arithmetic. For example, with 7 days the
					// cutoff is now minus 604,800,000 ms, while int arithmetic would overflow
					// beyond about 24 days.
					if ( child.lastModified() < ( new Date().getTime() - ( maxAgeInDays * 1000L * 60 * 60 * 24 ) ) ) {
						if ( child.delete() ) {
							deleted++;
						}
					}
				}
			} catch ( final Exception e ) {
				// Any exception, including a null result from listFiles, ends the walk at this
				// level and is logged. Deletions counted so far are still returned.
				Log.e( ArchitectWebView.TAG, String.format( "Failed to clean the cache, error %s", e.getMessage() ) );
			}

		}

		return deleted;
	}

	/**
	 * Prune cache
	 */
	protected static void clearCache( final Context context, final int maxAgeInDays ) {

		Log.d( ArchitectWebView.TAG, String.format( "Starting cache prune, deleting files older than %d days", maxAgeInDays ) );

		// This walks the whole root under which prepareCacheDirectory creates its per-URL
		// directories.
		final int totalDeleted = ArchitectWebView.pruneFiles( ArchitectWebView.getCacheDirectoryRoot( context ), maxAgeInDays );

		Log.d( ArchitectWebView.TAG, String.format( "Cache pruning completed, %d files deleted", totalDeleted ) );

	}

	/**
	 * HINT: cache directory can be removed by user, please check that directory exists
	 * 
	 * @param context
	 * @return cache directory
	 */
	public static final File getCacheDirectoryRoot( final Context context ) {
		return SdkHelper.getArchitectCacheRoot(context);
	}

	public boolean isActivityFinishing() {
		// This is true only after onPause has run and the activity is missing or finishing; a live
		// activity never counts, even while paused.
		return ( this.paused && ( ( this.activity == null ) || ( this.activity.isFinishing() ) ) );
	}

	public void startLoading() {
		// flag to call initialized callback in finishedLoading
		synchronized ( this.pageLoadLock ) {
			// This marks the load so that the next finishedLoading reports loadingFinished exactly
			// once.
			this.loadingInProgress = true;
		}
		this.webViewClient.reset();
		this.architectView.loadingStarted();
	}

	public void registerWorldLoadedHandler( final ArchitectView.ArchitectWorldLoadedListener architectWorldLoadedListener ) {
		if ( null != this.webViewClient ) {
			this.webViewClient.registerPageLoadedHandler( architectWorldLoadedListener );
		}
	}
	
	public String getLastLoadedUrl(){
		return this.webViewClient.getLastLoadedUrl();
	}
	
	/**
	 * Generic async result
	 * 
	 * @param <T>
	 */
	public interface ResultListener<T> {
		/**
		 * @param result
		 */
		void onResultSuccess( T result );
	}

	/**
	 * Helper task class to load architect.html file to string using JSoup
	 */
	final static class AsyncArchitectLoader implements Callable<Void> {

		/**
		 * URl to load
		 */
		private final String url;

		/**
		 * Listener to handle the response document
		 */
		private final ResultListener<Document> listener;

		/**
		 * source of the architect request headers
		 */
		private final ArchitectView architectView;

		/**
		 * Constructor
		 * 
		 * @param url
		 * @param listener
		 * @param architectView
		 */
		AsyncArchitectLoader( final String url, final ResultListener<Document> listener, final ArchitectView architectView ) {
			this.url = url;
			this.listener = listener;
			this.architectView = architectView;
		}

		@Override
		public Void call() throws IOException {
			
			Document doc;
			if ( this.url.startsWith( "file:" ) ) {
				// Special handling for file path to allow scheme 'file' to work
				try {

					final URI uri = new URI( this.url );
					final String baseUri = this.url.substring( 0, this.url.lastIndexOf( '/' ) + 1 );
					doc = Jsoup.parse( new File( uri ), null, baseUri );
				} catch ( final URISyntaxException e ) {
					// A malformed file URL is rethrown as IOException, so the caller's single
					// catch reports it through the error callback.
					throw new IOException( e.getMessage() );
				}

			} else {

				// remote url
				doc = Jsoup.connect( this.url ).header( "architect-version", this.architectView.getArchitectVersion() ).timeout( 10000 ).get();

			}

			// architect.html file has been loaded, invoke the listener
			this.listener.onResultSuccess( doc );

			return null;
		}
	}

}
