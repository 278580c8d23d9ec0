/*
 * Holds the camera position that ArchitectView.onCreate reads; it is fixed once built.
 */
package com.evvivo.architect;

/**
 * Settings an {@link ArchitectView} starts with.
 */
public class StartupConfiguration {

	/**
	 * the way a camera faces, in the order of Camera.CameraInfo's CAMERA_FACING_ constants
	 */
	public enum CameraPosition {
		/**
		 * Reordering these makes findCamera match the wrong facing.
		 */
		BACK, FRONT
	}

	private final CameraPosition cameraPosition;

	public StartupConfiguration( final CameraPosition cameraPosition ) {
		this.cameraPosition = cameraPosition;
	}

	public CameraPosition getCameraPosition() {
		return this.cameraPosition;
	}
}
