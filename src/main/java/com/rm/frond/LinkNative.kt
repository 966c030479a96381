/*
 * Declares the Kotlin side of the native "frondlink" library, which is loaded once when the object
 * is first used. Most functions are static externals called directly. Others are public wrappers
 * that take Kotlin Strings, turn each into a byte array with LinkText.encode, and call a private
 * external of the same name ending in Utf8. Byte-array results that stand for text go back through
 * LinkText.decode. Native state is named by Long handles, which callers pass back as h.
 */
package com.rm.frond

import kotlin.jvm.JvmStatic

/**
 * JNI bindings to the native link library. Handles are longs; strings cross
 * as UTF-8 byte arrays through [LinkText].
 */
object LinkNative {
    /**
     * The init block runs on first access to LinkNative, so the library is loaded before any
     * external can be called. If loading fails, System.loadLibrary throws and the object's
     * initialization fails with it.
     */
    init {
        System.loadLibrary("frondlink")
    }

    /**
     * JvmStatic makes each external a static method of the LinkNative class, so the native side
     * binds it as a static method rather than one on the object instance.
     */
    @JvmStatic
    external fun newSecret(): ByteArray

    @JvmStatic
    external fun randomBytes(n: Int): ByteArray

    @JvmStatic
    external fun publicKey(secret: ByteArray): ByteArray

    @JvmStatic
    external fun linkPeerId(h: Long): ByteArray?

    @JvmStatic
    external fun pairPeer(h: Long): ByteArray?

    /** Bytes of names travel as UTF-8 byte arrays; see [LinkText]. */
    @JvmStatic
    private external fun linkDialUtf8(
        secret: ByteArray,
        id: ByteArray,
        name: ByteArray,
        peerId: ByteArray,
        peerKey: ByteArray,
        now: Long,
    ): Long

    /**
     * Only name is converted to UTF-8 here. Secret, id, peerId and peerKey are already bytes and
     * pass through unchanged, in the same order as the private external.
     */
    fun linkDial(
        secret: ByteArray,
        id: ByteArray,
        name: String,
        peerId: ByteArray,
        peerKey: ByteArray,
        now: Long,
    ): Long = linkDialUtf8(secret, id, LinkText.encode(name), peerId, peerKey, now)

    @JvmStatic
    private external fun linkAnswerUtf8(
        secret: ByteArray,
        id: ByteArray,
        name: ByteArray,
        paired: ByteArray,
        now: Long,
    ): Long

    /**
     * The same pattern as linkDial: name is encoded and paired passes through as raw bytes.
     */
    fun linkAnswer(
        secret: ByteArray,
        id: ByteArray,
        name: String,
        paired: ByteArray,
        now: Long,
    ): Long = linkAnswerUtf8(secret, id, LinkText.encode(name), paired, now)

    /**
     * This returns a nullable array. linkPeerName hands a possible null straight to
     * LinkText.decode, so how an absent name becomes a String depends on LinkText.
     */
    @JvmStatic
    private external fun linkPeerNameUtf8(h: Long): ByteArray?

    fun linkPeerName(h: Long): String = LinkText.decode(linkPeerNameUtf8(h))

    @JvmStatic
    external fun linkFree(h: Long)

    @JvmStatic
    external fun linkReceive(h: Long, data: ByteArray, n: Int, now: Long)

    @JvmStatic
    external fun linkTick(h: Long, now: Long)

    @JvmStatic
    external fun linkClose(h: Long, reason: Int)

    @JvmStatic
    external fun linkState(h: Long): Int

    @JvmStatic
    external fun linkError(h: Long): Int

    @JvmStatic
    external fun linkRtt(h: Long): Long

    @JvmStatic
    external fun linkHasOutput(h: Long): Boolean

    @JvmStatic
    external fun linkNextRadio(h: Long): LongArray?

    @JvmStatic
    external fun linkSendRadio(h: Long, senderHolds: Boolean, at: Long)

    @JvmStatic
    external fun linkTakeOutput(h: Long, max: Int): ByteArray

    @JvmStatic
    private external fun muxOpenUtf8(h: Long, kind: Int, machine: ByteArray, device: ByteArray): Int

    /**
     * Machine and device are encoded into separate arrays, so the native side gets two distinct
     * byte strings rather than one joined value.
     */
    fun muxOpen(h: Long, kind: Int, machine: String, device: String): Int =
        muxOpenUtf8(h, kind, LinkText.encode(machine), LinkText.encode(device))

    @JvmStatic
    external fun muxWaiting(h: Long, ch: Int): Boolean

    @JvmStatic
    private external fun muxAcceptUtf8(h: Long, ch: Int, machine: ByteArray, device: ByteArray): Boolean

    /**
     * muxAccept and muxBusy below follow the same shape as muxOpen, but return the native Boolean
     * unchanged.
     */
    fun muxAccept(h: Long, ch: Int, machine: String, device: String): Boolean =
        muxAcceptUtf8(h, ch, LinkText.encode(machine), LinkText.encode(device))

    @JvmStatic
    private external fun muxBusyUtf8(h: Long, ch: Int, machine: ByteArray, device: ByteArray): Boolean

    fun muxBusy(h: Long, ch: Int, machine: String, device: String): Boolean =
        muxBusyUtf8(h, ch, LinkText.encode(machine), LinkText.encode(device))

    /**
     * Offset and n let a caller send a slice of a larger buffer without copying it first. The Int
     * result is returned as the native side gives it.
     */
    @JvmStatic
    external fun muxSend(h: Long, ch: Int, data: ByteArray, offset: Int, n: Int): Int

    @JvmStatic
    external fun muxConsumed(h: Long, ch: Int, n: Int)

    @JvmStatic
    external fun muxClose(h: Long, ch: Int, reason: Int)

    @JvmStatic
    external fun muxSendState(h: Long, ch: Int, state: Int)

    @JvmStatic
    external fun muxNextEvent(h: Long): ByteArray?

    @JvmStatic
    external fun refuseFrame(reason: Int): ByteArray?

    @JvmStatic
    external fun peekFirstFrame(data: ByteArray): Int

    @JvmStatic
    external fun codeNew(now: Long): Long

    @JvmStatic
    external fun codeFree(h: Long)

    /** The code's text as UTF-8; see [codeText]. */
    @JvmStatic
    private external fun codeTextUtf8(h: Long): ByteArray?

    fun codeText(h: Long): String = LinkText.decode(codeTextUtf8(h))

    @JvmStatic
    external fun codeTriesLeft(h: Long): Int

    @JvmStatic
    external fun codeSucceeded(h: Long)

    @JvmStatic
    private external fun pairDialUtf8(
        secret: ByteArray,
        id: ByteArray,
        name: ByteArray,
        code: ByteArray,
        now: Long,
    ): Long

    /**
     * Here the code is a String and is encoded to UTF-8 along with name.
     */
    fun pairDial(
        secret: ByteArray,
        id: ByteArray,
        name: String,
        code: String,
        now: Long,
    ): Long = pairDialUtf8(secret, id, LinkText.encode(name), LinkText.encode(code), now)

    @JvmStatic
    private external fun pairAnswerUtf8(
        secret: ByteArray,
        id: ByteArray,
        name: ByteArray,
        code: Long,
        now: Long,
    ): Long

    /**
     * Here code is a Long and crosses unencoded, unlike pairDial, so only name goes through
     * LinkText.
     */
    fun pairAnswer(
        secret: ByteArray,
        id: ByteArray,
        name: String,
        code: Long,
        now: Long,
    ): Long = pairAnswerUtf8(secret, id, LinkText.encode(name), code, now)

    @JvmStatic
    external fun pairFree(h: Long)

    @JvmStatic
    external fun pairReceive(h: Long, data: ByteArray, n: Int, now: Long)

    @JvmStatic
    external fun pairTick(h: Long, now: Long)

    @JvmStatic
    external fun pairTakeOutput(h: Long): ByteArray?

    @JvmStatic
    external fun pairResult(h: Long): Int
}
