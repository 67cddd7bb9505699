/*
 * Full-screen overlay shown while a playlist loads and again when loading fails. It stacks a logo,
 * a spinner over a TV icon, a title, a detail line and two buttons on the gradient backdrop.
 * loading, failed and ready move between the three states by toggling the spinner, the retry
 * button and the overlay's own visibility, while the buttons run the callbacks passed in.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PlaylistLoading extends FrameLayout {
    final ProgressBar progress; final TextView title,detail; final Button retry;
    /**
     * The overlay is clickable and focusable so taps and focus do not reach the views beneath it.
     * Screens shorter than 400dp get a compact layout; at 360dp, for example, the icon panel is
     * 52dp with a 46dp spinner instead of 76dp and 66dp, and the detail is capped at two lines.
     * The constructor ends by calling loading, so a new overlay starts with the spinner shown and
     * retry hidden.
     */
    PlaylistLoading(Activity activity,Runnable again,Runnable home){super(activity);setBackground(new NeuralBackdrop());setClickable(true);setFocusable(true);boolean compact=getResources().getConfiguration().screenHeightDp<400;LinearLayout box=Design.col(activity);box.setGravity(Gravity.CENTER);box.setPadding(Design.dp(activity,28),Design.dp(activity,compact?8:18),Design.dp(activity,28),Design.dp(activity,compact?8:18));TextView logo=Design.brand(activity);logo.setGravity(Gravity.CENTER);box.addView(logo);Design.gap(box,compact?10:20);FrameLayout mark=new FrameLayout(activity);mark.setBackground(Design.panel(activity,true));box.addView(mark,new LinearLayout.LayoutParams(Design.dp(activity,compact?52:76),Design.dp(activity,compact?52:76)));Design.Icon tv=new Design.Icon(activity,"tv",Design.MINT);mark.addView(tv,new FrameLayout.LayoutParams(Design.dp(activity,30),Design.dp(activity,30),Gravity.CENTER));progress=new ProgressBar(activity);progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Design.MINT));mark.addView(progress,new FrameLayout.LayoutParams(Design.dp(activity,compact?46:66),Design.dp(activity,compact?46:66),Gravity.CENTER));Design.gap(box,compact?10:16);title=Design.text(activity,"Готовим ваше телевидение",compact?20:24,Design.WHITE,true);title.setGravity(Gravity.CENTER);box.addView(title);Design.gap(box,8);detail=Design.text(activity,"Получаем плейлист и собираем каналы по категориям…",compact?12:14,Design.MUTED,false);detail.setGravity(Gravity.CENTER);detail.setMaxLines(compact?2:3);box.addView(detail);Design.gap(box,compact?10:18);LinearLayout actions=Design.row(activity);actions.setGravity(Gravity.CENTER);retry=Design.primary(activity,"Повторить загрузку",again);actions.addView(retry);Button exit=Design.primary(activity,"На главную",home);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);p.leftMargin=Design.dp(activity,12);actions.addView(exit,p);box.addView(actions);addView(box,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER));loading();}
    /**
     * Both texts are reset here because failed overwrites them, and focus goes to the overlay
     * itself since retry is hidden.
     */
    void loading(){setVisibility(View.VISIBLE);progress.setVisibility(View.VISIBLE);retry.setVisibility(View.GONE);title.setText("Готовим ваше телевидение");detail.setText("Получаем плейлист и собираем каналы по категориям…");requestFocus();}
    /**
     * The error text is set before the overlay is made visible, so a hidden overlay reappears
     * already showing it, and focus then moves to retry.
     */
    void failed(String message){progress.setVisibility(View.GONE);title.setText("Не удалось загрузить каналы");detail.setText(message);retry.setVisibility(View.VISIBLE);setVisibility(View.VISIBLE);retry.requestFocus();}
    /**
     * The texts are left as they are; the next call to loading restores them.
     */
    void ready(){progress.setVisibility(View.GONE);setVisibility(View.GONE);}
}
