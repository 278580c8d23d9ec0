/*
 * Declares the Java side that the native AR engine calls. It covers the native object's life and
 * pointer, text bitmaps drawn into a buffer the engine passes, and browser and JavaScript calls.
 * It also covers sound and video control by URL or id, named services, HTML renderers by id, and
 * the camera's zoom, focus and position.
 */
package com.evvivo.architect;

import java.nio.ByteBuffer;

/**
 * What the native AR engine calls on the Java side.
 */
interface IArchitectCallbackListener {

	void createNative();

	void destroyNative();

	long getNativePointer();

	int createTextBitmapAsByteArray( String text, StyleOptionsFont styleOptionsFont, ByteBuffer byteBuffer );

	void startVideoPlayerCallback( String url );

	void openInBrowser( String url, boolean sendReferrer );

	void callJavaScript( String javaScriptSnippet );

	int soundInstantPlayCallback( String sound );

	int soundInstantPlayLoopCallback( String sound, int retryCount );

	void soundLoadUrlCallback( String url );

	int soundPlayCallback( String identifier );

	void soundStopCallback( int soundId );

	void soundResumeCallback( int soundId );

	void soundPauseCallback( int soundId );

	int soundPlayLoopCallback( String identifier, int retryCount );

	void soundDestroyCallback( String url );

	long getUsedMainMemory();

	void createVideoTexture( long id, String videoUrl );

	void playVideoCallback( long id, int startOffsetInMilliseconds );

	void stopVideoCallback( long id );

	void resumeVideoCallback( long id );

	void pauseVideoCallback( long id );

	void destroyVideoCallback( long id );

	boolean isActivityFinishing();

	float getGlobalSceneScalingFactor();

	String getDeviceName();

	String getPathToCacheDirectory();

	boolean isFlashlightAvailable();

	void setFlashlightEnabled( boolean on );

	/**
	 * The service name selects an entry of the ServiceManager, such as the "camera" service that
	 * ArchitectView registers.
	 */
	boolean initService( String serviceName, Object data );

	boolean startService( String serviceName );

	void stopService( String serviceName );

	void createHtmlRendererWithUri( long id, String uri, int width, int height, String contentScale );

	/**
	 * Unlike HtmlRenderManager.createRendererWithHtml, this takes no base URL, so the
	 * implementation has to supply one.
	 */
	void createHtmlRendererWithHtml( long id, String html, int width, int height, String contentScale );

	void destroyHtmlRenderer( long id );

	void evaluateJsOnHtmlRenderer( long id, String script );

	void callHtmlRendererSetBackgroundColor( long id, String color );

	void setHtmlRendererHidden( long id );

	void setHtmlRendererViewportSize( long id, int width, int height );

	void updateHtmlRendererTransformation( long id, float[] transformation );

	void setCameraZoomLevel( float level );

	void setCameraFocusMode( ArchitectView.CameraFocusMode focusMode );

	void setCameraPosition( StartupConfiguration.CameraPosition position );

	/**
	 * Position and focus mode go out as names, while the matching setters take enum values.
	 */
	String getCameraPosition();

	String getCameraFocusMode();

	float getCameraZoomLevel();

	float getCameraMaxZoomLevel();

	String[] getAvailableCameraFocusModes();

	String[] getAvailableCameraPositions();
}
