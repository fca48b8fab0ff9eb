package com.torrezo.lama_core

/**
 * Наш ли открытый VPN. Если [ownerUid] известен — сравнивается с [myUid], иначе
 * решает [serviceAlive].
 */
object VpnOwnership {
	/**
	 * serviceAlive is called only when ownerUid is null, and a known foreign uid gives false.
	 */
	fun isOurs(ownerUid: Int?, myUid: Int, serviceAlive: () -> Boolean): Boolean =
		ownerUid?.let { it == myUid } ?: serviceAlive()
}
