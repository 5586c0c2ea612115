// Stand-in for libVLC's LibVLC: the real engine is native and can't load on this JVM host. It keeps
// nothing but the instance that media and players are made from.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
