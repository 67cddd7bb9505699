/*
 * Adapts views for remote or D-pad use: the centre, Enter and numpad Enter keys act as a click,
 * lists send left and right to their configured neighbours, and focused views get a ring, a slight
 * scale-up and elevation. click installs its listeners and then calls focus. list and longList
 * both turn a select key into performItemClick on the selected row. longList adds a 650 ms hold
 * timer, with state shared through one-element arrays. Because setOnKeyListener replaces any
 * earlier listener, calling longList after list overrides list's key handling. passive removes
 * focus and clicks from a whole subtree.
 */
package tv.drarezo.player;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

final class Remote {
    /**
     * Every key listener below uses this as its definition of the select button.
     */
    static boolean ok(int key) {
        return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    static void click(View view, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        // The listener consumes both DOWN and UP of select keys but clicks only on an uncanceled
        // UP, so a held key that auto-repeats still fires one click.
        view.setOnKeyListener((v, key, event) -> {
            if (!ok(key)) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) v.performClick();
            return true;
        });
        // focus captures the background the view has at this moment, so any background must be set
        // before click is called.
        focus(view);
    }

    static void list(android.widget.AbsListView view) {
        if (view instanceof android.widget.ListView) ((android.widget.ListView) view).setItemsCanFocus(false);
        // With descendants blocked, focus stays on the list itself, so the selector marks the row
        // and the select key maps to the selected position.
        view.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        view.setFocusable(true);
        view.setDrawSelectorOnTop(true);
        view.setSelector(Design.gridSelector(view.getContext()));
        view.setOnKeyListener((v, key, event) -> {
            if (!ok(key)) {
                // Only left and right look up a neighbour id; for any other key, such as DPAD_UP,
                // target is NO_ID, next is null and false is returned, so the list moves its
                // selection itself.
                int target = key == KeyEvent.KEYCODE_DPAD_LEFT ? view.getNextFocusLeftId()
                        : key == KeyEvent.KEYCODE_DPAD_RIGHT ? view.getNextFocusRightId() : View.NO_ID;
                View next = target == View.NO_ID ? null : view.getRootView().findViewById(target);
                if (next == null) return false;
                // DOWN is consumed without action and focus moves on UP, so one press moves focus
                // once.
                if (event.getAction() == KeyEvent.ACTION_UP) next.requestFocus();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                int position = view.getSelectedItemPosition();
                // The bounds check covers the case where nothing is selected, for which
                // getSelectedItemPosition returns -1.
                if (position >= 0 && position < view.getCount()) {
                    view.performItemClick(view.getSelectedView(), position,
                            view.getAdapter().getItemId(position));
                }
            }
            return true;
        });
    }

    static void longList(android.widget.AbsListView view, Runnable action) {
        // One-element arrays let the lambdas change state shared by this view's key listener,
        // timer and detach listener.
        final boolean[] fired = {false};
        final boolean[] pressed = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        // Checking pressed keeps a callback that runs after release from firing the action.
        final Runnable longPress = () -> { if (pressed[0]) { fired[0] = true; action.run(); } };
        view.setOnKeyListener((v, key, event) -> {
            if (!ok(key)) {
                int target = key == KeyEvent.KEYCODE_DPAD_LEFT ? view.getNextFocusLeftId()
                        : key == KeyEvent.KEYCODE_DPAD_RIGHT ? view.getNextFocusRightId() : View.NO_ID;
                View next = target == View.NO_ID ? null : view.getRootView().findViewById(target);
                if (next == null) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) next.requestFocus();
                return true;
            }
            // Only the first DOWN starts the timer, so auto-repeat DOWNs while the key is held do
            // not restart it. Held at 0 ms and still down at 650 ms, the action runs and fired is
            // set, so the UP at 900 ms skips the item click. Released at 300 ms, the callback is
            // removed and the row is clicked.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                pressed[0] = true;
                fired[0] = false;
                handler.postDelayed(longPress, 650);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                pressed[0] = false;
                handler.removeCallbacks(longPress);
                if (!fired[0] && !event.isCanceled()) {
                    int position = view.getSelectedItemPosition();
                    if (position >= 0 && position < view.getCount()) {
                        view.performItemClick(view.getSelectedView(), position,
                                view.getAdapter().getItemId(position));
                    }
                }
            }
            return true;
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Clearing pressed and the pending callback stops the long-press action from running
            // for a view that has left the window.
            @Override public void onViewDetachedFromWindow(View view) {
                pressed[0] = false;
                handler.removeCallbacks(longPress);
            }
        });
    }

    static void focus(View view) {
        // The text colors are captured once, when the listener is installed, and restored each
        // time focus is lost.
        ColorStateList originalText = view instanceof TextView
                ? ((TextView) view).getTextColors() : null;
        Drawable base = view.getBackground();
        StateListDrawable states = new StateListDrawable();
        GradientDrawable ring = AppStyle.shape(view.getContext(), 0xff2356a2, 0xfff6ffff);
        // The stroke is 4 when AppStyle.tv returns true and 3 otherwise, passed through
        // AppStyle.dp.
        ring.setStroke(AppStyle.dp(view.getContext(), AppStyle.tv(view.getContext()) ? 4 : 3), 0xfff6ffff);
        // StateListDrawable uses the first matching state, so focused wins over pressed. The empty
        // state set matches anything, so it must come last.
        states.addState(new int[] { android.R.attr.state_focused }, ring);
        states.addState(new int[] { android.R.attr.state_pressed }, AppStyle.shape(view.getContext(), 0xff247d74, Design.MINT));
        // If the view has no background, a transparent drawable fills the default state.
        states.addState(new int[] { }, base == null ? new ColorDrawable(Color.TRANSPARENT) : base);
        view.setBackground(states);
        view.setOnFocusChangeListener((v, focused) -> {
            if (v instanceof TextView && originalText != null) {
                ((TextView) v).setTextColor(focused ? ColorStateList.valueOf(Design.WHITE) : originalText);
            }
            // Cancelling first keeps a quick focus-then-blur from ending on the older target
            // scale.
            v.animate().cancel();
            // A duration scale of 0 means animations are turned off, so the scale is set directly.
            // A missing setting counts as 1.
            boolean animated = Settings.Global.getFloat(v.getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0;
            float scale = focused ? 1.018f : 1f;
            if (animated) v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
            else { v.setScaleX(scale); v.setScaleY(scale); }
            v.setElevation(focused ? AppStyle.dp(v.getContext(), 6) : 0);
            if (focused) v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        });
    }

    /**
     * The method recurses through every ViewGroup and blocks its descendants, so no view in the
     * subtree can take focus.
     */
    static void passive(View view) {
        view.setFocusable(false);
        view.setClickable(false);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            group.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            for (int i = 0; i < group.getChildCount(); i++) passive(group.getChildAt(i));
        }
    }

}
