/*
 * Static helpers for code that must run across platform versions: one calls a method by reflection
 * where it exists, the other checks the API level.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Calls that differ between platform versions.
 */
public class PlatformCompat {

	/**
	 * calls the target's public one-argument method of that name where the platform has it, else nothing
	 */
	public static void invokeIfAvailable( final Object target, final String methodName, final Object arg ) {
		// Only the first public one-parameter method of that name that getMethods yields is tried,
		// and the search ends after it even if invoke failed. With no match, nothing happens.
		for ( final Method method : target.getClass().getMethods() ) {
			if ( method.getName().equals( methodName ) && ( method.getParameterTypes().length == 1 ) ) {
				try {
					method.invoke( target, arg );
				} catch ( final Exception e ) {
					// the platform refuses it: keep its default
				}
				return;
			}
		}
	}

	/**
	 * @return true where jsoup can't run ( below API 21 )
	 */
	public static boolean skipJsoupProcessing() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}
}
