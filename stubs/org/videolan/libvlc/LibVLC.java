/*
 * Stand-in for libVLC's LibVLC, whose native code cannot load on this host. It holds no engine:
 * it only lets the app create and release the instance that its MediaPlayers share.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public final Context context;
    public boolean released;

    public LibVLC(Context context) {
        this.context = context;
    }

    public void release() {
        // Frees nothing native, unlike libVLC; only flags.
        released = true;
    }
}
