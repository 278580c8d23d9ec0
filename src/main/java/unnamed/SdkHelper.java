/*
 * Static helpers with no shared state. Pages get the engine's script placed first in their head
 * unless they carry it already. Text is rendered into the engine's buffer, the cache folders are
 * found or made, and the video player and screen size come from the platform.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import com.evvivo.architect.StyleOptionsFont;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.jsoup.nodes.Document;

/**
 * Helpers of the SDK: assets, the script every world needs, cache folders, text bitmaps, the video player, the device.
 */
public class SdkHelper {

	/**
	 * the engine's script, which every world loads first
	 */
	static final String architectScriptUrl = "file:///android_asset/architect.js";

	/**
	 * @return the asset's UTF-8 text
	 */
	public static String readAssetFile( final String path, final Context context ) throws IOException {
		// The stream is copied in 8192-byte chunks until read returns -1. A missing asset throws
		// IOException, and the finally block closes the stream on success and on failure.
		final InputStream in = context.getAssets().open( path );
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for ( int read; ( read = in.read( buffer ) ) > 0; ) {
				out.write( buffer, 0, read );
			}
			return out.toString( "UTF-8" );
		} finally {
			in.close();
		}
	}

	/**
	 * puts the engine's script first into the page's head
	 * 
	 * @return false when the page has it already
	 */
	public static boolean injectArchitectScripts( final Document document, final Context context ) {
		// Matches elements whose src equals the script URL exactly; a src written any other way
		// doesn't count, and the script is added anyway.
		if ( !document.getElementsByAttributeValue( "src", SdkHelper.architectScriptUrl ).isEmpty() ) {
			return false;
		}
		// prependElement makes it the head's first child, so it loads before the page's own head
		// scripts.
		document.head().prependElement( "script" ).attr( "src", SdkHelper.architectScriptUrl );
		return true;
	}

	public static File getCacheDirectory( final Context context ) {
		return context.getCacheDir();
	}

	/**
	 * @return the folder of the world cache, made when missing
	 */
	public static File getArchitectCacheRoot( final Context context ) {
		final File root = new File( SdkHelper.getCacheDirectory( context ), "architect" );
		// mkdirs returns false when the folder already exists, so its result is not used; the
		// folder is returned either way.
		root.mkdirs();
		return root;
	}

	/**
	 * draws the text on a transparent bitmap as wide as the text and as tall as the font's line, and copies its ARGB pixels into the buffer
	 * 
	 * @return the bitmap's width
	 */
	public static int createTextBitmap( final String text, final StyleOptionsFont font, final ByteBuffer byteBuffer ) {
		final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setTextSize( font.size );
		paint.setColor( font.color );
		paint.setTypeface( Typeface.defaultFromStyle( font.style ) );
		final Paint.FontMetrics metrics = paint.getFontMetrics();
		// For a width of 33.2 the bitmap is 34 wide. With an ascent of -20 and a descent of 5 it
		// is 25 tall, and the baseline sits at y = 20 so the tallest glyphs touch the top. Empty
		// text measures 0 wide, and Bitmap.createBitmap throws IllegalArgumentException for that
		// width.
		final int width = (int) Math.ceil( paint.measureText( text ) );
		final Bitmap bitmap = Bitmap.createBitmap( width, (int) Math.ceil( metrics.descent - metrics.ascent ), Bitmap.Config.ARGB_8888 );
		new Canvas( bitmap ).drawText( text, 0, -metrics.ascent, paint );
		// The buffer needs width * height * 4 bytes of room from its position, or
		// copyPixelsToBuffer throws. Only the copied pixels are kept, so the bitmap is recycled at
		// once.
		bitmap.copyPixelsToBuffer( byteBuffer );
		bitmap.recycle();
		return width;
	}

	/**
	 * plays the video full screen in the device's player
	 */
	public static void startVideoPlayer( final Activity activity, final VideoEntry videoEntry, final int requestCode ) {
		final Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( Uri.parse( videoEntry.url ), "video/*" );
		// The outcome returns to the activity's onActivityResult with requestCode. If no app plays
		// video, ActivityNotFoundException is thrown.
		activity.startActivityForResult( intent, requestCode );
	}

	public static boolean isTablet( final Context context ) {
		// The mask isolates the size class, whose values rise from SMALL to XLARGE, so LARGE and
		// XLARGE count as tablets.
		return ( context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
