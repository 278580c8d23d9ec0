/*
 * Keeps one WebView per engine drawable id, adds it to the parent at the given size and moves it
 * by the engine's transform. Every call posts its work through the parent's Activity to the UI
 * thread, so the id map is read and written only there. Calls also keep their order: a create made
 * before an evaluateJs runs first, so the script finds its renderer. Calls for an id never
 * created, or already destroyed, do nothing.
 */
package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the engine's HTML drawables, one {@link WebView} per id, in a parent view; every call runs on the UI thread.
 */
class HtmlRenderManager {

	private final ViewGroup parent;

	private final Map<Long, WebView> renderers = new HashMap<Long, WebView>();

	HtmlRenderManager( final ViewGroup parent ) {
		this.parent = parent;
	}

	private interface RendererAction {
		void run( WebView renderer );
	}

	/**
	 * runs the action on the UI thread, with the renderer of that id
	 */
	private void onUiThread( final long id, final RendererAction action ) {
		( (Activity) this.parent.getContext() ).runOnUiThread( () -> {
			final WebView renderer = this.renderers.get( id );
			if ( renderer != null ) {
				action.run( renderer );
			}
		} );
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void createRenderer( final long id, final int width, final int height, final String contentScale, final RendererAction load ) {
		( (Activity) this.parent.getContext() ).runOnUiThread( () -> {
			final WebView renderer = new WebView( this.parent.getContext() );
			renderer.getSettings().setJavaScriptEnabled( true );
			// contentScale arrives as text, and "1.5" becomes an initial scale of 150 percent. A
			// non-number throws NumberFormatException on the UI thread.
			renderer.setInitialScale( Math.round( Float.parseFloat( contentScale ) * 100 ) );
			this.renderers.put( id, renderer );
			this.parent.addView( renderer, new ViewGroup.LayoutParams( width, height ) );
			load.run( renderer );
		} );
	}

	public void createRendererWithUri( final long id, final String uri, final int width, final int height, final String contentScale ) {
		this.createRenderer( id, width, height, contentScale, renderer -> renderer.loadUrl( uri ) );
	}

	public void createRendererWithHtml( final long id, final String html, final int width, final int height, final String contentScale, final String baseUrl ) {
		this.createRenderer( id, width, height, contentScale,
				renderer -> renderer.loadDataWithBaseURL( baseUrl, html, ArchitectWebView.htmlMimeType, ArchitectWebView.encoding, null ) );
	}

	public void destroyRenderer( final long id ) {
		this.onUiThread( id, renderer -> {
			// The renderer leaves the map first, then the parent, and is then destroyed, so later
			// calls for the id find nothing.
			this.renderers.remove( id );
			this.parent.removeView( renderer );
			renderer.destroy();
		} );
	}

	public void evaluateJs( final long id, final String script ) {
		this.onUiThread( id, renderer -> renderer.evaluateJavascript( script, null ) );
	}

	public void setBackgroundColor( final long id, final String color ) {
		// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException for others.
		this.onUiThread( id, renderer -> renderer.setBackgroundColor( Color.parseColor( color ) ) );
	}

	public void setHidden( final long id ) {
		this.onUiThread( id, renderer -> renderer.setVisibility( View.INVISIBLE ) );
	}

	public void setViewportSize( final long id, final int width, final int height ) {
		this.onUiThread( id, renderer -> renderer.setLayoutParams( new ViewGroup.LayoutParams( width, height ) ) );
	}

	/**
	 * @param transformation
	 *            column-major 4x4 matrix, of which the 2-D part is applied
	 */
	public void updateTransformation( final long id, final float[] transformation ) {
		this.onUiThread( id, renderer -> {
			final float[] m = transformation;
			final Matrix matrix = new Matrix();
			// Column-major index c*4+r holds row r, column c, so the 3x3 keeps rows and columns 0,
			// 1 and 3 of the 4x4: scale and skew, translation m[12] and m[13], and the perspective
			// row m[3], m[7], m[15]. The z row and column are dropped. A move by (10, 20) puts 10
			// and 20 in m[12] and m[13], which shifts the view 10 right and 20 down.
			matrix.setValues( new float[] { m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15] } );
			renderer.setAnimationMatrix( matrix );
		} );
	}
}
