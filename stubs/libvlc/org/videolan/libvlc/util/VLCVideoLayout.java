/*
 * Stand-in for LibVLC's video layout: an empty frame the player attaches to. See README, "Stand-ins".
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}
