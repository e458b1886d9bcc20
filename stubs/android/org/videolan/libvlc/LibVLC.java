/*
 * Stand-in for libvlc-android 3.1.12's LibVLC, whose native libraries do not load on the JVM: it
 * keeps the options it is built with and decodes nothing. Not packaged in the library jar.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public String version() {
        return "3.1.12 stand-in";
    }

    public void release() {
    }
}
