/*
 * Keeps a floating window's size and position on screen: each mutator stores its new values and
 * then calls clamp, so the size stays within the minimum and screen limits and the window stays
 * fully visible. The constructor places it at the right edge, a quarter of the way down.
 */
package tv.drarezo.player;

final class FloatingGeometry {
    int screenWidth, screenHeight, minWidth, minHeight, width, height, x, y;

    FloatingGeometry(int screenWidth, int screenHeight, int minWidth, int minHeight, int width, int height) {
        this.screenWidth = Math.max(1, screenWidth);
        this.screenHeight = Math.max(1, screenHeight);
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.width = width;
        this.height = height;
        clamp();
        x = Math.max(0, this.screenWidth - this.width);
        // Example: screen height 1080 and window height 400 give min(680, 270) = 270.
        y = Math.min(Math.max(0, this.screenHeight - this.height), Math.max(0, this.screenHeight / 4));
    }

    void bounds(int screenWidth, int screenHeight) {
        this.screenWidth = Math.max(1, screenWidth);
        this.screenHeight = Math.max(1, screenHeight);
        clamp();
    }

    void move(int x, int y) {
        this.x = x;
        this.y = y;
        clamp();
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        clamp();
    }

    void clamp() {
        // A minimum larger than the screen yields to the screen: on an 800 screen with minimum
        // 300, 1000 becomes 800 and 100 becomes 300.
        width = Math.max(Math.min(minWidth, screenWidth), Math.min(width, screenWidth));
        height = Math.max(Math.min(minHeight, screenHeight), Math.min(height, screenHeight));
        // Size is clamped first, so screenWidth - width is never negative here.
        x = Math.max(0, Math.min(x, screenWidth - width));
        y = Math.max(0, Math.min(y, screenHeight - height));
    }
}
