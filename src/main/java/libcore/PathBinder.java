/*
 * Callback passed to registerPathBinder that binds socket descriptors and reports the current
 * path.
 */
package libcore;

public interface PathBinder {
	boolean bindSocket(long socketFD, long targetNetwork);
	long currentPath();
}
