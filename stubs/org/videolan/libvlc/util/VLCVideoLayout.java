// Stand-in for libVLC's VLCVideoLayout: the real engine is native and can't load on this JVM host.
// A plain frame where the video would be drawn; the stand-in draws nothing in it.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
