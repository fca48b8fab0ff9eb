/*
 * Callback passed to registerProtector; protect takes a socket descriptor and returns a boolean.
 */
package libcore;

public interface Protector {
	boolean protect(long socketFD);
}
