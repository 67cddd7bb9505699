/*
 * Stand-in for LibVLC's engine instance (the native library cannot load on the JVM): it only keeps
 * the options it was built with. See README, "Stand-ins".
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    boolean released;

    public LibVLC(Context context, ArrayList<String> options) { this.options = new ArrayList<>(options); }

    public void release() { released = true; }
}
