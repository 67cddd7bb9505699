/*
 * Builds a centred loading card on a NeuralBackdrop background, with a mint spinner, a bold title
 * and a muted detail line. title and detail are package-visible so other code can change their
 * text. The polite live region makes accessibility services announce those changes without
 * interrupting current speech.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LoadingPanel extends LinearLayout {
    final TextView title;
    final TextView detail;

    LoadingPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(16, 16, 16, 16);
        setBackground(new NeuralBackdrop());
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Design.MINT));
        addView(progress, new LayoutParams(AppStyle.dp(context, 48), AppStyle.dp(context, 48)));
        title = Design.text(context, "Загружаем телеканалы", 19, Design.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = AppStyle.dp(context, 16);
        addView(title, titleParams);
        detail = Design.text(context, "Получаем ваш плейлист и категории…",
                13, Design.MUTED, false);
        detail.setGravity(Gravity.CENTER);
        addView(detail, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Marked important so accessibility services report the panel itself, which the live
        // region below needs in order to announce updates.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    }
}
