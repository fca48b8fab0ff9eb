/*
 * Declares JNI entry points to start, stop and query the native tunnel.
 */
package hev.htproxy

class TProxyService {
    external fun TProxyStartService(configPath: String, fd: Int): Boolean

    external fun TProxyStopService(): Boolean

    external fun TProxyGetStats(): LongArray?

    external fun TProxyIsRunning(): Boolean

    companion object {
        init {
            // Loads the library on first use of the class, before any native call.
            System.loadLibrary("hev-socks5-tunnel")
        }
    }
}
