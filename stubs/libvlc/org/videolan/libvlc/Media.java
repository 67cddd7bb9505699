/*
 * Stand-in for LibVLC's Media: the URI a player opens, with the decoder flag and options it was given.
 * See README, "Stand-ins".
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final String uri;
    final List<String> options = new ArrayList<>();
    boolean hardware = true;

    public Media(LibVLC vlc, Uri uri) { this.uri = uri.toString(); }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardware = enabled; }

    public void addOption(String option) { options.add(option); }

    public void release() { }
}
