/*
 * Builds the app's dark-themed interface in code: static factories create text, columns, rows,
 * cards, buttons, a search field, action rows and a four-tab navigation bar, all sized through dp
 * and colored from one shared palette. Shapes come from AppStyle, and click and focus wiring is
 * handed to Remote, so each factory returns a view already styled and bound to its Runnable. The
 * nested Icon view draws named line icons on a 24-unit grid scaled to its size, and the action
 * rows and navigation tabs draw their glyphs with it. Callers add the returned views to their own
 * layouts.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Design {
    /**
     * Shared palette: MINT marks accents, active tabs and primary buttons, WHITE is main text, and
     * MUTED is secondary text, hints and inactive tabs.
     */
    static final int BG = Color.rgb(6, 13, 23), CARD = Color.rgb(15, 28, 43), LINE = Color.rgb(36, 62, 78);
    static final int MINT = Color.rgb(110, 250, 211), WHITE = Color.rgb(240, 245, 255), MUTED = Color.rgb(155, 178, 198);
    static int dp(Context c, int n) { return AppStyle.dp(c, n); }
    /**
     * Size is in sp, the TextView default unit; bold switches to the sans-serif-medium family
     * rather than applying a bold style.
     */
    static TextView text(Context c, String v, int sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(v); t.setTextSize(sp); t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }
    static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Diagonal gradient from top-left to bottom-right, ending on the same dark color in both
     * variants; the accent variant starts teal and adds a 1dp outline.
     */
    static GradientDrawable panel(Context c, boolean accent) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{accent ? 0xff103837 : 0xff14243c, 0xff0b1425});
        d.setCornerRadius(dp(c, 17));
        if (accent) d.setStroke(dp(c, 1), 0xff387e73);
        return d;
    }
    /**
     * Adds an empty view 1px wide and h dp tall, so it acts as vertical spacing in a vertical
     * parent.
     */
    static void gap(LinearLayout parent, int h) {
        View v = new View(parent.getContext());
        parent.addView(v, new LinearLayout.LayoutParams(1, dp(parent.getContext(), h)));
    }
    static void pad(View v, int p) { int d = dp(v.getContext(), p); v.setPadding(d, d, d, d); }
    static void clickable(View v, Runnable action) { Remote.click(v, action); }

    /**
     * A vertical column on a panel background with 16dp padding on every side.
     */
    static LinearLayout card(Context c, boolean accent) {
        LinearLayout l = col(c);
        l.setBackground(panel(c, accent));
        pad(l, 16);
        return l;
    }

    /**
     * The text is set twice: text() applies size, color and typeface, then the spanned copy
     * replaces the plain string. Span 7..10 covers ".tv", colored MINT.
     */
    static TextView brand(Context c) {
        TextView t = text(c, "DrareZo.tv", 25, WHITE, true);
        SpannableString s = new SpannableString("DrareZo.tv");
        s.setSpan(new ForegroundColorSpan(MINT), 7, 10, 0);
        t.setText(s);
        return t;
    }

    static Button primary(Context c, String label, Runnable action) {
        Button b = new Button(c);
        b.setAllCaps(false);
        b.setText(label);
        b.setTextSize(15f);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(0xff073329);
        // Clearing the tint stops the platform button tint from recoloring the custom shape set on
        // the next line.
        b.setBackgroundTintList(null);
        b.setBackground(AppStyle.shape(c, MINT, MINT));
        b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        b.setMinHeight(dp(c, 46));
        // The cast expects AppStyle.shape to return a GradientDrawable. Focus thickens the outline
        // to 3dp white and blur restores 1dp mint, giving a visible ring under D-pad navigation;
        // the change is made on the background instance set above.
        b.setOnFocusChangeListener((view, focused) -> ((GradientDrawable) b.getBackground())
                .setStroke(dp(c, focused ? 3 : 1), focused ? WHITE : MINT));
        Remote.click(b, action);
        return b;
    }

    /**
     * Single-line input with muted hint text on a dark outlined shape; Remote.focus prepares it
     * for remote-driven focus.
     */
    static EditText search(Context c, String hint) {
        EditText e = new EditText(c);
        e.setSingleLine();
        e.setTextSize(15f);
        e.setHint(hint);
        e.setTextColor(WHITE);
        e.setHintTextColor(MUTED);
        e.setPadding(dp(c, 14), dp(c, 9), dp(c, 14), dp(c, 9));
        e.setBackground(AppStyle.shape(c, 0xff102030, LINE));
        e.setMinHeight(dp(c, 44));
        Remote.focus(e);
        return e;
    }

    /**
     * Row layout: 27dp icon, a label column that takes all remaining width, then an 18dp trailing
     * arrow. subtitle must not be null, because isEmpty is called on it; an empty subtitle adds no
     * second line.
     */
    static LinearLayout action(Context c, String icon, String title, String subtitle, Runnable click) {
        LinearLayout row = row(c); row.setBackground(panel(c, false)); pad(row, 13); row.setMinimumHeight(dp(c, 60));
        row.addView(new Icon(c, icon, MINT), new LinearLayout.LayoutParams(dp(c, 27), dp(c, 27)));
        LinearLayout labels = col(c);
        // Width 0 with weight 1 lets the labels fill the space between the two icons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); lp.leftMargin = dp(c, 13);
        row.addView(labels, lp); labels.addView(text(c, title, 15, WHITE, true));
        if (!subtitle.isEmpty()) labels.addView(text(c, subtitle, 12, MUTED, false));
        row.addView(new Icon(c, "arrow", MUTED), new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18)));
        clickable(row, click); return row;
    }

    /**
     * Four equal-weight tabs; the one whose id equals active is drawn in MINT on a highlighted
     * shape and marked selected. If active matches none of "home", "tv", "film" and "user", no tab
     * is highlighted. Padding, icon and text sizes shrink when AppStyle.tv reports a TV.
     */
    static LinearLayout nav(Activity a, String active, Runnable home, Runnable tv, Runnable cinema, Runnable account) {
        LinearLayout n = row(a); n.setGravity(Gravity.CENTER); n.setWeightSum(4);
        n.setBaselineAligned(false);
        n.setBackgroundColor(0xff081321);
        n.setPadding(0, dp(a, AppStyle.tv(a) ? 4 : 6), 0, dp(a, AppStyle.tv(a) ? 4 : 6));
        // The ids double as Icon kinds, so each tab draws the matching glyph; names supply the
        // labels and the content descriptions.
        String[] ids = {"home", "tv", "film", "user"}, names = {"Главная", "ТВ", "Кинотеатр", "Кабинет"};
        Runnable[] actions = {home, tv, cinema, account};
        View[] items = new View[4];
        for (int i = 0; i < 4; i++) {
            boolean current = active.equals(ids[i]);
            int color = current ? MINT : MUTED;
            // A generated id is needed because the focus links set after the loop refer to tabs by
            // id.
            LinearLayout item = col(a); item.setId(View.generateViewId());
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(a, 2), dp(a, AppStyle.tv(a) ? 3 : 5), dp(a, 2), dp(a, AppStyle.tv(a) ? 3 : 5));
            item.setMinimumHeight(dp(a, AppStyle.tv(a) ? 44 : 60));
            // Blocking descendant focus makes the whole tab column the focus target instead of its
            // icon or label.
            item.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            item.addView(new Icon(a, ids[i], color),
                    new LinearLayout.LayoutParams(dp(a, AppStyle.tv(a) ? 20 : 24), dp(a, AppStyle.tv(a) ? 20 : 24)));
            TextView label = text(a, names[i], AppStyle.tv(a) ? 13 : 11, color, current);
            label.setGravity(Gravity.CENTER); label.setSingleLine(true);
            label.setIncludeFontPadding(false);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(0, dp(a, AppStyle.tv(a) ? 3 : 5), 0, 0);
            item.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            item.setSelected(current);
            item.setBackground(AppStyle.shape(a, current ? 0xff123731 : 0xff081321, current ? 0xff28695c : 0xff081321));
            clickable(item, actions[i]);
            item.setContentDescription(names[i]);
            items[i] = item;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.setMargins(dp(a, 2), 0, dp(a, 2), 0);
            n.addView(item, lp);
        }
        // Chains left and right focus between neighbouring tabs; the first tab's left and the last
        // tab's right are left to default focus search.
        for (int i = 0; i < items.length; i++) {
            if (i > 0) items[i].setNextFocusLeftId(items[i - 1].getId());
            if (i < items.length - 1) items[i].setNextFocusRightId(items[i + 1].getId());
        }
        return n;
    }

    static String categoryIcon(String title) {
        return CategoryIcons.forTitle(title);
    }

    /**
     * Pressed or focused shows a translucent fill with a white outline, 4dp on TV and 3dp
     * otherwise. StateListDrawable picks the first matching entry, so the empty state set, which
     * matches everything, must be added last.
     */
    static Drawable gridSelector(Context c) {
        GradientDrawable active = AppStyle.shape(c, 0x99235392, WHITE);
        active.setStroke(dp(c, AppStyle.tv(c) ? 4 : 3), WHITE);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed}, active);
        state.addState(new int[]{android.R.attr.state_focused}, active);
        state.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return state;
    }

    /**
     * Draws the glyph named by kind; it is hidden from accessibility because the surrounding label
     * or content description carries the meaning.
     */
    static class Icon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final String kind; final int color;
        Icon(Context c, String k, int col) { super(c); kind = k; color = col;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * Draws a polyline through consecutive x,y pairs: the values 8,2,12,6,16,2 give two
         * segments, (8,2)-(12,6) and (12,6)-(16,2). A trailing unpaired value is ignored.
         */
        void line(Canvas c, float... v) { for (int i = 0; i + 3 < v.length; i += 2) c.drawLine(v[i], v[i+1], v[i+2], v[i+3], p); }
        @Override protected void onDraw(Canvas c) {
            // save and restoreToCount keep the translate and scale from leaking into later drawing
            // on the same canvas.
            super.onDraw(c); int save = c.save(); c.translate(getPaddingLeft(), getPaddingTop());
            // Maps the 24x24 design grid onto the padded content area; a 54px-wide view without
            // padding scales by 2.25, and the stroke width scales with it.
            c.scale((getWidth() - getPaddingLeft() - getPaddingRight()) / 24f,
                    (getHeight() - getPaddingTop() - getPaddingBottom()) / 24f);
            // The paint is reset on every draw because the star and play branches switch it to
            // FILL.
            p.setColor(color); p.setStrokeWidth(1.65f); p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            switch (kind) {
                case "star": case "starOn": {
                    if (kind.equals("starOn")) p.setStyle(Paint.Style.FILL); Path s = new Path();
                    // Ten vertices 36 degrees apart, starting straight up at -π/2 and alternating
                    // between radius 10 and 4.5 around (12,12); i=0 gives the top point (12,2).
                    for (int i = 0; i < 10; i++) { double a = -Math.PI / 2 + i * Math.PI / 5;
                        float r = i % 2 == 0 ? 10 : 4.5f; float x = 12 + (float) Math.cos(a) * r, y = 12 + (float) Math.sin(a) * r;
                        if (i == 0) s.moveTo(x, y); else s.lineTo(x, y); }
                    s.close(); c.drawPath(s, p); break; }
                case "tv": c.drawRoundRect(3, 6, 21, 19, 3, 3, p); line(c, 8, 2, 12, 6, 16, 2); line(c, 9, 22, 15, 22); break;
                case "home": line(c, 3, 10, 12, 3, 21, 10); line(c, 5, 9, 5, 21, 10, 21, 10, 15, 14, 15, 14, 21, 19, 21, 19, 9); break;
                case "film": c.drawRoundRect(3, 3, 21, 21, 3, 3, p); line(c, 7, 3, 7, 21); line(c, 17, 3, 17, 21); for (int y = 7; y < 21; y += 5) { line(c, 3, y, 7, y); line(c, 17, y, 21, y); } break;
                case "series": c.drawRoundRect(3, 7, 18, 21, 2, 2, p); line(c, 7, 3, 22, 3, 22, 17); line(c, 8, 11, 14, 11); line(c, 8, 15, 14, 15); break;
                case "cartoon": case "cartoonSeries": c.drawCircle(12, 13, 8, p); c.drawCircle(5, 5, 3, p); c.drawCircle(19, 5, 3, p); c.drawCircle(9, 12, 0.7f, p); c.drawCircle(15, 12, 0.7f, p); c.drawArc(8, 12, 16, 18, 10, 160, false, p); if (kind.equals("cartoonSeries")) line(c, 8, 23, 16, 23); break;
                case "turkey": c.drawArc(3, 3, 20, 21, 55, 250, false, p); c.drawArc(8, 2, 23, 20, 80, 220, false, p); line(c, 18, 9, 20, 12, 23, 12, 20, 14, 21, 17, 18, 15, 16, 17, 17, 14, 14, 12, 17, 12, 18, 9); break;
                case "glasses": c.drawRoundRect(2, 8, 10, 17, 2, 2, p); c.drawRoundRect(14, 8, 22, 17, 2, 2, p); line(c, 10, 11, 14, 11); line(c, 2, 10, 1, 6); line(c, 22, 10, 23, 6); break;
                case "spark": line(c, 12, 2, 15, 9, 22, 12, 15, 15, 12, 22, 9, 15, 2, 12, 9, 9, 12, 2); break;
                case "documentary": c.drawCircle(12, 12, 9, p); c.drawOval(7, 3, 17, 21, p); line(c, 3, 12, 21, 12); line(c, 5, 7, 19, 7); line(c, 5, 17, 19, 17); break;
                case "music": line(c, 9, 18, 9, 5, 20, 3, 20, 16); c.drawOval(3, 16, 9, 21, p); c.drawOval(14, 14, 20, 19, p); line(c, 9, 9, 20, 7); break;
                case "user": c.drawCircle(12, 7, 4, p); c.drawArc(4, 13, 20, 28, 185, 170, false, p); break;
                case "play": p.setStyle(Paint.Style.FILL); { Path play = new Path(); play.moveTo(7, 4); play.lineTo(20, 12); play.lineTo(7, 20); play.close(); c.drawPath(play, p); } break;
                case "arrow": line(c, 9, 5, 16, 12, 9, 19); break;
                case "search": c.drawCircle(10, 10, 6.5f, p); line(c, 15, 15, 21, 21); break;
                case "wallet": c.drawRoundRect(3, 5, 21, 20, 3, 3, p); line(c, 3, 9, 21, 9); c.drawCircle(17, 14, 1, p); break;
                case "history": c.drawCircle(12, 12, 9, p); line(c, 12, 6, 12, 12, 16, 15); break;
                case "partner": c.drawCircle(9, 7, 3, p); c.drawCircle(18, 9, 2, p); c.drawArc(2, 12, 16, 25, 190, 160, false, p); c.drawArc(15, 13, 23, 23, 200, 150, false, p); break;
                case "support": line(c, 3, 10, 22, 3, 15, 22, 10, 14, 3, 10); line(c, 10, 14, 22, 3); break;
                // Eight spokes every 45 degrees, running from radius 7 to 10, just outside the
                // ring of radius 6.
                case "gear": c.drawCircle(12, 12, 6, p); c.drawCircle(12, 12, 2, p); for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; line(c, 12 + (float) Math.cos(a) * 7, 12 + (float) Math.sin(a) * 7, 12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10); } break;
                case "logout": line(c, 10, 3, 4, 3, 4, 21, 10, 21); line(c, 9, 12, 22, 12, 17, 7); line(c, 22, 12, 17, 17); break;
                // Any unknown kind draws a circled exclamation mark.
                default: c.drawCircle(12, 12, 8, p); line(c, 12, 7, 12, 13); c.drawCircle(12, 17, .5f, p);
            }
            c.restoreToCount(save);
        }
    }
}
