/*
 * Holds the app's shared colours and device-mode helpers. The stored "device"/"mode" preference
 * decides phone or TV layout and falls back to the hardware UI mode. tv() rereads that preference
 * on every call, so button sizing, orientation and the chooser's checked item always follow the
 * latest saved choice. choose() saves the choice and reapplies orientation, but buttons already on
 * screen only change after refresh() is run on their root.
 */
package tv.drarezo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;

final class AppStyle {
    static final int BG = Color.rgb(7, 12, 22);
    static final int PANEL = Color.rgb(16, 27, 44);
    static final int MINT = Color.rgb(144, 255, 211);
    static final int TEXT = Color.rgb(240, 245, 255);
    /**
     * Rounds to the nearest pixel, so 1 dp at density 1.5 becomes 2 px instead of being cut to 1.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static boolean tv(Context c) {
        // A stored "mode" always overrides hardware detection, and any stored value other than
        // "tv" counts as mobile.
        return "tv".equals(c.getSharedPreferences("device", Context.MODE_PRIVATE).getString("mode", hardwareTv(c) ? "tv" : "mobile"));
    }
    static boolean hardwareTv(Context c) { return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION; }
    static GradientDrawable shape(Context c, int fill, int line) {
        // Both gradient colours are the same, so the result is a flat fill and the orientation has
        // no visible effect.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{fill, fill});
        d.setCornerRadius(dp(c, 16));
        d.setStroke(dp(c, 1), line);
        return d;
    }
    static void button(Button b) {
        Context c = b.getContext();
        b.setAllCaps(false);
        b.setTextSize(tv(c) ? 17 : 14);
        b.setMinHeight(dp(c, tv(c) ? 52 : 46));
        b.setMinimumWidth(0);
        b.setTextColor(TEXT);
        b.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
        // Clears any theme tint so the state colours below are drawn as defined.
        b.setBackgroundTintList(null);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, shape(c, Color.rgb(29, 67, 60), MINT));
        s.addState(new int[]{android.R.attr.state_pressed}, shape(c, Color.rgb(29, 67, 60), MINT));
        // StateListDrawable uses the first state that matches, so the empty catch-all must come
        // last or it would hide the focused and pressed looks.
        s.addState(new int[]{}, shape(c, PANEL, PANEL));
        b.setBackground(s);
        Remote.focus(b);
    }
    /**
     * button() resets every property it sets, so running this again after a mode change restyles
     * existing buttons in place.
     */
    static void refresh(View v) {
        if (v instanceof Button) button((Button) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) refresh(g.getChildAt(i));
        }
    }
    static void applyDevice(Activity a) {
        int want = tv(a) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Compares first because setting the requested orientation can recreate the activity even
        // when the value is unchanged.
        if (a.getRequestedOrientation() != want) a.setRequestedOrientation(want);
    }
    static void insets(Activity a, View root) {
        // setDecorFitsSystemWindows needs API 30, so older versions let the root fit system
        // windows instead.
        if (Build.VERSION.SDK_INT < 30) { root.setFitsSystemWindows(true); return; }
        a.getWindow().setDecorFitsSystemWindows(false);
        root.setFitsSystemWindows(false);
        // The base padding is captured once so each pass adds insets to it rather than piling up:
        // left 8 plus inset 24 stays 32 on every later pass.
        int l = root.getPaddingLeft(), t = root.getPaddingTop(), r = root.getPaddingRight(), b = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v, w) -> {
            // A view tagged TRUE keeps its current padding
            if (!Boolean.TRUE.equals(v.getTag())) {
                Insets i = w.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(l + i.left, t + i.top, r + i.right, b + i.bottom);
            }
            // Consuming the insets stops them reaching child views, so only the root is padded.
            return WindowInsets.CONSUMED;
        });
        root.requestApplyInsets();
    }
    /**
     * When first is true the dialog has no cancel button and cannot be dismissed, so done runs
     * only after a choice is made.
     */
    static void choose(Activity a, boolean first, Runnable done) {
        String[] items = {"Телефон / планшет", "Телевизор / приставка"};
        int checked = tv(a) ? 1 : 0;
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("Где будете смотреть DrareZo?")
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    // apply() updates the in-memory preferences at once, so applyDevice and done
                    // already see the new mode.
                    a.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("mode", which == 1 ? "tv" : "mobile").apply();
                    d.dismiss(); applyDevice(a); done.run();
                });
        if (!first) b.setNegativeButton("Отмена", null);
        AlertDialog d = b.create(); d.setCancelable(!first); d.show();
    }
}
