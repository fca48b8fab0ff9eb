/*
 * Exposes native Go functions to Java through the go.Seq bridge, covering config preparation, DNS
 * resolution, probes, traffic statistics and starting or stopping an Xray core. Loading the class
 * runs Seq.touch and then _init, so the first static call of any kind sets up the native side.
 * Java callbacks go in through the three register methods, and the nested proxy classes wrap
 * objects that live on the Go side.
 */
package libcore;

import go.Seq;

public abstract class Libcore {

	static {
		// Runs Seq's static setup before the native _init call below relies on the bridge.
		Seq.touch();
		_init();
	}

	private static native void _init();

	private Libcore() {
	}

	public static native void freeMemory();

	public static native void setMemoryBudget(long limitBytes, long gcPercent);

	public static native void setCrashFile(String path) throws Exception;

	public static native void setStderrFile(String path) throws Exception;
	/**
	 * The body is empty, so a call only forces class loading and with it the static block's native
	 * setup.
	 */
	public static void touch() {}
	public static native void setAssetPath(String path);
	public static native String prepareConfig(String contentJSON, long flags, String preDir, String postJSON);
	public static native void cacheConfig(String contentJSON);
	public static native String withLogFile(String config, String logFile);
	public static native void selectOutbound(String tag) throws Exception;
	public static native void setResolverCache(String dir);
	public static native String resolveServer(String host, int timeoutMs, boolean allowSystem, boolean networkFirst) throws Exception;

	public static native String resolveServers(String hostsJSON, int timeoutMs, boolean allowSystem, boolean networkFirst) throws Exception;

	public static native String resolverSources(boolean flag);

	public static native long quicPing(String host, int port, String sni, int timeoutMs) throws Exception;

	public static native long urlTest(String targetUrl, String outboundTag, int timeoutMs) throws Exception;

	public static native long urlTestOutbound(String targetUrl, String outboundTag, int timeoutMs) throws Exception;

	public static native String appDoor();

	public static native String directDoor();

	public static native String observationSnapshot();

	public static native long probeServerTraffic(int timeoutMs) throws Exception;

	public static native long probeServerBody(int timeoutMs) throws Exception;

	public static native long probeTraffic(int timeoutMs) throws Exception;

	public static native String resolveBypass(String host, int timeoutMs) throws Exception;

	public static native long resetConnections();

	public static native long freeLoopbackPort() throws Exception;

	public static final String ProbeURLBroken = "probe url broken";

	public static native void setTrustedHosts(String hosts) throws Exception;

	public static native long queryStats(String tag, String direction);

	public static native long queryInboundStats(String tag, String direction);

	public static native void startXray(String configJSON, long socksPort) throws Exception;

	public static native void stop();

	/**
	 * Hands Seq a Java object that native code can call back later; registerJournal and
	 * registerPathBinder follow the same pattern.
	 */
	public static native void registerProtector(Protector protector);

	public static native void registerJournal(Journal journal);

	public static native void registerPathBinder(PathBinder binder);

	/**
	 * Java view of a Protector implemented on the Go side; refnum is the number Seq uses to find
	 * that object.
	 */
	private static final class proxyProtector implements Seq.Proxy, Protector {
		private final int refnum;

		/**
		 * Adds a Go-side reference before returning the number, so passing this proxy back into
		 * native code keeps the Go object alive.
		 */
		@Override public final int incRefnum() {
        	Seq.incGoRef(refnum, this);
        	return refnum;
        }

		/**
		 * trackGoRef lets Seq drop the Go reference once this proxy is garbage collected.
		 */
		proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override
		public native boolean protect(long socketFD);

	}

	/**
	 * Same reference handling as proxyProtector, wrapping a Go-side Journal.
	 */
	private static final class proxyJournal implements Seq.Proxy, Journal {
		private final int refnum;

		@Override public final int incRefnum() {
        	Seq.incGoRef(refnum, this);
        	return refnum;
        }

		proxyJournal(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override
		public native void event(String eventName);

	}

	private static final class proxyPathBinder implements Seq.Proxy, PathBinder {
		private final int refnum;

		@Override public final int incRefnum() {
        	Seq.incGoRef(refnum, this);
        	return refnum;
        }

		proxyPathBinder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		/**
		 * Both native methods of this proxy dispatch to the Go object identified by refnum.
		 */
		@Override
		public native boolean bindSocket(long socketFD, long targetNetwork);

		@Override
		public native long currentPath();

	}

}
