package com.torrezo.lama_core

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import java.util.NoSuchElementException

/**
 * Exports [Session] over plain binder transactions.
 *
 * Transaction codes: 1 = subscribe, 2 = traffic totals, 3 = select outbound, 4 = forget saved,
 * 5 = set deadline. Subscribers get status (1), log (2) and app door (3) events as oneway calls.
 */
class SessionBinder(private val session: Session) : Binder() {

  interface Session {
    /** Two traffic counters, or null when there are none. */
    fun trafficTotals(): LongArray?
    fun selectOutbound(tag: String): String?

    fun forgetSaved()
    fun setDeadline(elapsed: Long?)
  }

  /**
   * Guarded by its own lock, since transactions and deaths arrive on binder threads.
   */
  private val subscribers = mutableListOf<Subscriber>()

  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    when (code) {
      // Only codes 1 to 5 must carry the Session token; other codes get Binder's default handling.
      SessionLink.SUBSCRIBE, SessionLink.TRAFFIC, SessionLink.SELECT_OUTBOUND, SessionLink.FORGET,
      SessionLink.SET_DEADLINE -> data.enforceInterface(SessionLink.DESCRIPTOR)
      else -> return super.onTransact(code, data, reply, flags)
    }
    when (code) {
      // A null binder is ignored and no reply is written.
      SessionLink.SUBSCRIBE -> data.readStrongBinder()?.let(::subscribe)
      SessionLink.TRAFFIC -> {
        val totals = session.trafficTotals()
        // The layout is fixed as a presence flag then two longs; zeros are written when there are
        // no totals.
        reply?.writeInt(if (totals != null) 1 else 0)
        reply?.writeLong(totals?.get(0) ?: 0)
        reply?.writeLong(totals?.get(1) ?: 0)
      }
      // A null tag is passed on as an empty string.
      SessionLink.SELECT_OUTBOUND -> reply?.writeString(session.selectOutbound(data.readString().orEmpty()))
      SessionLink.FORGET -> {
        session.forgetSaved()
        reply?.writeInt(1)
      }
      SessionLink.SET_DEADLINE -> {
        val hasDeadline = data.readInt() == 1
        // The long is always read to keep the parcel order, even without a deadline.
        val ms = data.readLong()
        session.setDeadline(if (hasDeadline) ms else null)
        reply?.writeInt(1)
      }
    }
    return true
  }

  /** Links to the remote's death and relays events to it. */
  private fun subscribe(remote: IBinder) {
    val sub = Subscriber(remote)
    try {
      // Linking first means a remote already dead is never added or relayed to.
      remote.linkToDeath(sub, 0)
    } catch (_: RemoteException) {
      return // it is already gone: no subscriber, no relay
    }
    synchronized(subscribers) { subscribers += sub }
    LamaCoreEvents.listen(sub)
    AppDoorRelay.listen(sub)
  }

  /** Drops every subscriber and stops relaying events to them. */
  fun close() {
    // The list is copied under the lock, and leave runs outside it.
    val leaving = synchronized(subscribers) {
      val copy = subscribers.toList()
      subscribers.clear()
      copy
    }
    leaving.forEach(Subscriber::leave)
  }

  private inner class Subscriber(private val remote: IBinder) :
    LamaCoreEvents.Listener, AppDoorRelay.Listener, IBinder.DeathRecipient {

    override fun onStatus(status: Map<String, Any?>) = send(SessionLink.ON_STATUS) { SessionLink.writeStatus(it, status) }
    override fun onLog(line: String) = send(SessionLink.ON_LOG) { it.writeString(line) }
    override fun onAppDoor(door: String?) = send(SessionLink.ON_APP_DOOR) { it.writeString(door) }

    override fun binderDied() {
      // The death both drops this subscriber and stops its relays.
      synchronized(subscribers) { subscribers.remove(this) }
      LamaCoreEvents.unlisten(this)
      AppDoorRelay.unlisten(this)
    }

    fun leave() {
      try {
        // This throws when the link is already gone, for example after binderDied.
        remote.unlinkToDeath(this, 0)
      } catch (_: NoSuchElementException) {
      }
      LamaCoreEvents.unlisten(this)
      AppDoorRelay.unlisten(this)
    }

    private fun send(code: Int, write: (Parcel) -> Unit) {
      val data = Parcel.obtain()
      try {
        data.writeInterfaceToken(SessionLink.LISTENER_DESCRIPTOR)
        write(data)
        // oneway: never blocks on the listener
        remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
      } catch (_: RemoteException) {
        // died while sending: the death link cleans up
      } finally {
        // The parcel is recycled even if writing or sending throws.
        data.recycle()
      }
    }
  }
}
