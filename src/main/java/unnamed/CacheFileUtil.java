/*
 * Two static helpers with no state: a key for a URL's cache folder, and a recursive delete.
 */
package unnamed;

import java.io.File;

/**
 * Names and cleans the folders of the world cache.
 */
public class CacheFileUtil {

	/**
	 * @return key of a URL's cache folder
	 */
	public static int hashKey( final String url ) {
		// String.hashCode can be negative, and two URLs can share a key.
		return url.hashCode();
	}

	/**
	 * deletes a file, or a folder with all it holds
	 */
	public static void deleteRecursively( final File file ) {
		// listFiles returns null for a plain file, which ends the recursion. Children go first
		// because a folder must be empty for delete to succeed.
		final File[] children = file.listFiles();
		if ( children != null ) {
			for ( final File child : children ) {
				CacheFileUtil.deleteRecursively( child );
			}
		}
		file.delete();
	}
}
