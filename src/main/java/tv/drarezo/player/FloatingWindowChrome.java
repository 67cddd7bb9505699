/*
 * Builds the frame of a floating player window: a 40dp header with the channel title and expand
 * and close buttons, a black video area that takes all remaining height, and a 24dp footer with a
 * status line and a resize grip. Touches on the title and on the shield become drag steps, and
 * touches on the grip become resize steps, all reported through Motion as pixel deltas. The owner
 * moves or resizes the window itself, and it calls protectVideo once the video content is in
 * place.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FloatingWindowChrome extends LinearLayout {
    /**
     * Receives relative steps in raw screen pixels since the previous call, not offsets from where
     * the gesture began.
     */
    interface Motion {
        void drag(int dx, int dy);
        void resize(int dw, int dh);
    }

    final FrameLayout video;
    final TextView status;
    final Button expand, close;
    final TextView grip;
    final View shield;

    FloatingWindowChrome(Context context, String channel, Runnable expand, Runnable close, Motion motion) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B1825);
        setPadding(2, 2, 2, 2);

        LinearLayout header = Design.row(context);
        TextView title = Design.text(context, channel, 12, Design.WHITE, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(AppStyle.dp(context, 8), 0, AppStyle.dp(context, 4), 0);
        // A zero width with weight 1 gives the title whatever width the two 44dp buttons leave,
        // and long channel names are cut with an ellipsis.
        header.addView(title, new LayoutParams(0, MATCH_PARENT, 1)); title.setGravity(Gravity.CENTER_VERTICAL);
        title.setOnTouchListener(gesture(context, false, motion));
        this.expand = control(context, "⛶", "Развернуть плеер", expand);
        this.close = control(context, "×", "Закрыть плеер", close);
        header.addView(this.expand, new LayoutParams(AppStyle.dp(context, 44), MATCH_PARENT));
        header.addView(this.close, new LayoutParams(AppStyle.dp(context, 44), MATCH_PARENT));
        addView(header, new LayoutParams(MATCH_PARENT, AppStyle.dp(context, 40)));

        video = new FrameLayout(context); video.setBackgroundColor(Color.BLACK);
        addView(video, new LayoutParams(MATCH_PARENT, 0, 1));
        // The shield is created here but only attached by protectVideo; while attached it covers
        // the video and turns touches on it into window drags.
        shield = new View(context); shield.setContentDescription("Перетащить окно плеера");
        shield.setOnTouchListener(gesture(context, false, motion));

        LinearLayout bottom = Design.row(context);
        status = Design.text(context, "", 10, Design.MUTED, false);
        status.setSingleLine(true); status.setEllipsize(TextUtils.TruncateAt.END);
        bottom.addView(status, new LayoutParams(0, MATCH_PARENT, 1));
        grip = new TextView(context); grip.setText("◢");
        grip.setTextColor(Design.MINT); grip.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        grip.setPadding(0, 0, AppStyle.dp(context, 4), 0); grip.setContentDescription("Изменить размер окна");
        grip.setOnTouchListener(gesture(context, true, motion));
        bottom.addView(grip, new LayoutParams(AppStyle.dp(context, 44), MATCH_PARENT));
        addView(bottom, new LayoutParams(MATCH_PARENT, AppStyle.dp(context, 24)));
    }

    /**
     * FrameLayout draws later children on top, so the shield covers only views added to video
     * before this call.
     */
    void protectVideo() { video.addView(shield, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }

    static Button control(Context context, String label, String description, Runnable action) {
        Button button = new Button(context); button.setText(label); button.setTextSize(24); button.setAllCaps(false);
        // Padding and both kinds of minimum size are cleared so the 44dp width and the header
        // height set by the caller decide the button size.
        button.setPadding(0, 0, 0, 0); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setTextColor(Design.WHITE); button.setBackgroundColor(0xFF142A3B); button.setContentDescription(description);
        button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * Each call makes a listener with its own anchor and moving flag, so the title, shield and
     * grip never share gesture state.
     */
    static View.OnTouchListener gesture(Context context, boolean resize, Motion motion) {
        return new View.OnTouchListener() {
            final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            float x, y; boolean moving;
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Every case consumes the event; returning true for the down is what keeps the
                    // following moves coming to this view.
                    x = event.getRawX(); y = event.getRawY(); moving = false; return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves made while a second finger is down are swallowed without a report, and
                    // the anchor stays where it was.
                    if (event.getPointerCount() != 1) return true;
                    int dx = Math.round(event.getRawX() - x), dy = Math.round(event.getRawY() - y);
                    // Nothing is reported until the finger has travelled the touch slop from the
                    // down point; after that every move is reported. With a slop of 8, a move to
                    // (5, 5) measures about 7.07 and is ignored, while (6, 6) measures about 8.49
                    // and reports (6, 6).
                    if (moving || Math.hypot(dx, dy) >= slop) {
                        moving = true;
                        if (resize) motion.resize(dx, dy); else motion.drag(dx, dy);
                        // Moving the anchor by the reported whole pixels makes the next delta
                        // relative to this position, which is what Motion expects, and keeps the
                        // rounded-off fraction for the next move.
                        x += dx; y += dy;
                    }
                    return true;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    moving = false; return true;
                }
                return true;
            }
        };
    }
}
