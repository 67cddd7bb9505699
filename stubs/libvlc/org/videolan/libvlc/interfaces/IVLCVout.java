/*
 * Stand-in for LibVLC's video output: it renders nothing and only keeps the window size. See README,
 * "Stand-ins".
 */
package org.videolan.libvlc.interfaces;

public interface IVLCVout {
    void setWindowSize(int width, int height);
}
