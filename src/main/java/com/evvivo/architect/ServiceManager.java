/*
 * Maps service names to Service objects, which the engine drives by name through init, start and
 * stop. An unknown name makes init and start return false and makes stop do nothing. Registering a
 * name twice keeps the later service.
 */
package com.evvivo.architect;

import java.util.HashMap;
import java.util.Map;

/**
 * Named services that the engine starts and stops.
 */
class ServiceManager {

	/**
	 * a service the engine can use
	 */
	interface Service {
		boolean init( Object data );

		boolean start();

		void stop();
	}

	private final Map<String, Service> services = new HashMap<String, Service>();

	public void registerService( final String name, final Service service ) {
		this.services.put( name, service );
	}

	public boolean initService( final String name, final Object data ) {
		final Service service = this.services.get( name );
		// The service's own answer passes through unchanged, for example false when the camera
		// service finds no camera facing the asked way.
		return ( service != null ) && service.init( data );
	}

	public boolean startService( final String name ) {
		final Service service = this.services.get( name );
		return ( service != null ) && service.start();
	}

	public void stopService( final String name ) {
		final Service service = this.services.get( name );
		if ( service != null ) {
			service.stop();
		}
	}
}
