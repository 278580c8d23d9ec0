/*
 * Immutable font settings read by SdkHelper.createTextBitmap: size sets the paint's text size,
 * color its colour, and style goes to Typeface.defaultFromStyle.
 */
package com.evvivo.architect;

/**
 * Font of a text drawn for the engine.
 */
public class StyleOptionsFont {

	/**
	 * size in pixels
	 */
	public final float size;

	/**
	 * ARGB colour
	 */
	public final int color;

	/**
	 * {@link android.graphics.Typeface Typeface} style
	 */
	public final int style;

	public StyleOptionsFont( final float size, final int color, final int style ) {
		this.size = size;
		this.color = color;
		this.style = style;
	}
}
