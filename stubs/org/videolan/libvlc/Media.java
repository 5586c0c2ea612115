// Stand-in for libVLC's Media: the real engine is native and can't load on this JVM host. It holds
// the address and the options; only ":http-user-agent=" is used, by MediaPlayer's request.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC library, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    String option(String prefix) {
        for (String option : options) if (option.startsWith(prefix)) return option.substring(prefix.length());
        return null;
    }

    public void release() {
    }
}
