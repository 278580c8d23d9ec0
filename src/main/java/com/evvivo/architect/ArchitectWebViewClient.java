/*
 * Sits between the world's web view and the app. architect: links are handed to the URL listeners
 * instead of being loaded, and page finish and error events go to the world-loaded listeners.
 * setInitNewPage mutes architect: calls from the page being left until onPageStarted for the next
 * page clears it. onPageFinished sets loadingFinished and lastLoadedUrl, and the flag stays up
 * until reset lowers it for a new load.
 */
package com.evvivo.architect;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the world's <code>architect:</code> calls to the URL listeners and tells the world-loaded listeners about page loads.
 */
class ArchitectWebViewClient extends WebViewClient {

	/**
	 * scheme of the calls a world makes
	 */
	static final String architectScheme = "architect:";

	private final List<ArchitectView.ArchitectUrlListener> urlListeners = new ArrayList<ArchitectView.ArchitectUrlListener>();

	private final List<ArchitectView.ArchitectWorldLoadedListener> pageLoadedListeners = new ArrayList<ArchitectView.ArchitectWorldLoadedListener>();

	/**
	 * set from {@link #setInitNewPage()} until the new page starts: calls of the page still shown are dropped
	 */
	private boolean initNewPage;

	private boolean loadingFinished;

	private String lastLoadedUrl;

	@Override
	public boolean shouldOverrideUrlLoading( final WebView view, final String url ) {
		if ( !url.startsWith( ArchitectWebViewClient.architectScheme ) ) {
			// Other URLs return false, so the web view loads them itself.
			return false;
		}
		if ( !this.initNewPage ) {
			// Listeners are asked in registration order, and the first to return true stops the
			// rest. The URL is consumed with true even when muted or when no listener handles it,
			// so an architect: link never navigates.
			for ( final ArchitectView.ArchitectUrlListener listener : this.urlListeners ) {
				if ( listener.urlWasInvoked( url ) ) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	public void onPageStarted( final WebView view, final String url, final Bitmap favicon ) {
		this.initNewPage = false;
	}

	@Override
	public void onPageFinished( final WebView view, final String url ) {
		this.loadingFinished = true;
		this.lastLoadedUrl = url;
		( (ArchitectWebView) view ).finishedLoading();
		for ( final ArchitectView.ArchitectWorldLoadedListener listener : this.pageLoadedListeners ) {
			listener.worldWasLoaded( url );
		}
	}

	@Override
	public void onReceivedError( final WebView view, final int errorCode, final String description, final String failingUrl ) {
		for ( final ArchitectView.ArchitectWorldLoadedListener listener : this.pageLoadedListeners ) {
			listener.worldLoadFailed( errorCode, description, failingUrl );
		}
	}

	void setInitNewPage() {
		this.initNewPage = true;
	}

	void reset() {
		this.loadingFinished = false;
	}

	boolean isLoadingFinished() {
		return this.loadingFinished;
	}

	String getLastLoadedUrl() {
		return this.lastLoadedUrl;
	}

	void registerUrlHandler( final ArchitectView.ArchitectUrlListener listener ) {
		this.urlListeners.add( listener );
	}

	void registerPageLoadedHandler( final ArchitectView.ArchitectWorldLoadedListener listener ) {
		this.pageLoadedListeners.add( listener );
	}
}
