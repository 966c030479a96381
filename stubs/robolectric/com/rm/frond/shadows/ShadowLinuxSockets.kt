/*
 * ShadowLinuxSockets.kt: a Robolectric shadow of libcore.io.Linux (where android.system.Os calls end up),
 * a stand-in written for this project. It keeps Robolectric's own ShadowLinux and adds shutdown():
 * Robolectric's does nothing; on the descriptor of a LocalSocket or LocalServerSocket that
 * ShadowLocalSocket / ShadowLocalServerSocket run, this one shuts that unix-domain socket down (a listening
 * one stops its accept()). Registered in src/test/resources/robolectric.properties.
 */
package com.rm.frond.shadows

import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxSockets : ShadowLinux() {
    @Implementation fun shutdown(fd: FileDescriptor, how: Int) {
        when (val socket = Sockets.files[fd]) {
            is ShadowLocalSocket -> socket.shutdown(how)
            is ShadowLocalServerSocket -> socket.shutdown()
        }
    }
}
