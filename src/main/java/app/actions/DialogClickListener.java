/*
 * Handles taps tied to one saved memory item. Mode 0 closes the dialog in the shared one-slot
 * holder and queues a MultiActionTask on the activity's executor with the item, the current
 * scenario id and a key built from its session and line ids. Any other mode closes the current
 * dialog and opens a bottom sheet showing the item's text in a card, with a Remove button that is
 * itself a mode 0 DialogClickListener and a Close button, both tied to the new sheet through a
 * fresh holder.
 */
package app.actions;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteto.app.MainActivity;

import app.callflow.dialog.AppUtil;
import app.callflow.state.Languages;
import app.callflow.state.Scenario;
import app.callflow.text.UiUtil;
import app.study.MemoryItem;
import ui.DismissClickListener;

import java.util.Map;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Only slot 0 is read; it may still be null when a tap arrives, which the null checks allow.
     */
    public final Dialog[] dialogs;
    public final MemoryItem entry;

    public DialogClickListener(MainActivity activity, Dialog[] dialogs, MemoryItem memoryItem, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialogs = dialogs;
        this.entry = memoryItem;
    }

    @Override
    public final void onClick(View view) {
        Dialog[] dialogs = this.dialogs;
        switch (this.mode) {
            case 0: {
                Dialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                MemoryItem memoryItem = this.entry;
                // The key is computed here from sessionId and lineId, while the task that uses it
                // runs later on the executor.
                String key = MainActivity.memoryKey(memoryItem.sessionId, memoryItem.lineId);
                MainActivity mainActivity = this.activity;
                Scenario scenario = mainActivity.scenario;
                // With no active scenario the task gets an empty scenario id rather than null.
                String scenarioId = scenario != null ? scenario.id : "";
                // The work is handed to the activity's executor instead of running on the click
                // thread.
                mainActivity.executor.execute(new MultiActionTask(mainActivity, true, memoryItem, scenarioId, key));
                return;
            }
            default: {
                Dialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                MainActivity mainActivity = this.activity;
                String language = mainActivity.getUiLanguage();
                // The sheet body is a vertical layout holding the card and, under it, a 48dp
                // button row; the card's 16dp bottom margin separates them.
                LinearLayout layout = MiscUtil.createLayout(mainActivity, LinearLayout.VERTICAL);
                LinearLayout card = MiscUtil.createLayout(mainActivity, LinearLayout.VERTICAL);
                card.setPadding(mainActivity.dp(16), mainActivity.dp(14), mainActivity.dp(16), mainActivity.dp(14));
                card.setBackground(UiUtil.roundedBackground(mainActivity, -723208, 16, false));
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cardParams.bottomMargin = mainActivity.dp(16);
                layout.addView(card, cardParams);
                // Only the title line is always added; the translation, pronunciation and scene
                // label rows follow in that order, and each appears only when its text is not
                // blank.
                TextView titleView = mainActivity.addText(card, 20.0F, -15130840);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                MemoryItem memoryItem = this.entry;
                String title = memoryItem.originalText;
                String body = memoryItem.pronunciation;
                String sceneLabel = memoryItem.sceneTitle;
                titleView.setText(title);
                String subtitle = memoryItem.translation;
                if (!MainActivity.isBlank(subtitle)) {
                    TextView subtitleView = mainActivity.addText(card, 13.5F, -14326805);
                    subtitleView.setPadding(0, mainActivity.dp(4), 0, 0);
                    subtitleView.setText(subtitle);
                }
                if (!MainActivity.isBlank(body)) {
                    TextView bodyView = mainActivity.addText(card, 15.0F, -11642520);
                    bodyView.setPadding(0, mainActivity.dp(8), 0, 0);
                    bodyView.setText(body);
                }
                if (!MainActivity.isBlank(sceneLabel)) {
                    TextView labelView = mainActivity.addText(card, 12.5F, -7629407);
                    labelView.setPadding(0, mainActivity.dp(8), 0, 0);
                    labelView.setText(sceneLabel);
                }
                ViewGroup buttonRow = MiscUtil.createLayout(mainActivity, LinearLayout.HORIZONTAL);
                layout.addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainActivity.dp(48)));
                // A one-slot holder, filled only after showBottomSheet returns. This lets the Remove
                // and Close listeners, built before the dialog exists, dismiss it later.
                Dialog[] detailDialogs = new Dialog[1];
                Map<String, String> removeLabels = Map.ofEntries(
                        Map.entry("ko", "\uc800\uc7a5 \uc0ad\uc81c"),
                        Map.entry("en", "Remove"),
                        Map.entry("ja", "\u524a\u9664"),
                        Map.entry("zh", "\u5220\u9664"),
                        Map.entry("es", "Quitar"),
                        Map.entry("fr", "Retirer"),
                        Map.entry("de", "Entfernen"),
                        Map.entry("pt", "Remover"),
                        Map.entry("it", "Rimuovi"),
                        Map.entry("ru", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c"),
                        Map.entry("vi", "X\u00f3a"),
                        Map.entry("id", "Hapus"));
                View removeButton = AppUtil.createTextButton(mainActivity, UiUtil.localize(language, removeLabels), -68878, -1754827);
                // Width 0 with weights 1.0 and 1.2 splits the row's free space 1 to 1.2, so with
                // 220dp free after the 8dp end margin, Remove gets 100dp and Close 120dp.
                ViewGroup.MarginLayoutParams removeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
                removeParams.setMarginEnd(mainActivity.dp(8));
                // Remove reuses this class in mode 0 with the new holder, so pressing it dismisses
                // this sheet and then queues the task for this same item.
                removeButton.setOnClickListener(new DialogClickListener(mainActivity, detailDialogs, memoryItem, 0));
                buttonRow.addView(removeButton, removeParams);
                View closeButton = AppUtil.createTextButton(mainActivity, UiUtil.closeLabel(language), -14326805, -1);
                closeButton.setOnClickListener(new DismissClickListener(detailDialogs, 1));
                buttonRow.addView(closeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2F));
                // Fall back to a localized default title when the item has no scene label.
                if (MainActivity.isBlank(sceneLabel)) {
                    // The fallback only sets the sheet title; the card is already built and still
                    // has no scene row. Any language that is not ja, ko or zh after normalization
                    // gets the English title.
                    switch (Languages.normalizeLanguage(language)) {
                        case "ja":
                            sceneLabel = "\u4eca\u65e5\u306e\u30b7\u30fc\u30f3";
                            break;
                        case "ko":
                            sceneLabel = "\uc624\ub298\uc758 \uc0c1\ud669";
                            break;
                        case "zh":
                            sceneLabel = "\u4eca\u65e5\u573a\u666f";
                            break;
                        default:
                            sceneLabel = "Today's Scene";
                            break;
                    }
                }
                detailDialogs[0] = AppUtil.showBottomSheet(mainActivity, sceneLabel, layout);
                return;
            }
        }
    }
}
