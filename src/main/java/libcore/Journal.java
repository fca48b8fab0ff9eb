/*
 * Callback that Libcore.registerJournal passes to native code, receiving one event name per call.
 */
package libcore;

public interface Journal {
	void event(String eventName);
}
