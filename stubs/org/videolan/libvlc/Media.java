/*
 * Stand-in for libVLC's Media: the address of one stream, opened by no native code here.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public final LibVLC libVLC;
    public final Uri uri;
    public boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void release() {
        // Only flags; libVLC frees native media.
        released = true;
    }
}
