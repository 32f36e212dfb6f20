/*
 * Builds and refreshes one chat message row in the activity's message list. The constructor
 * creates the views and appends the row at once. User rows get only a body text, while other rows
 * also get an extra text, a sub text and a reload button, and can be clicked and long-pressed.
 * bind() applies a Line: the current-message highlight, a placeholder for replies hidden in the
 * history store, the cached translation and pronunciation, and whether to offer a reload.
 * computeFlags() reports which enabled parts are still missing, and bind() uses that to choose the
 * reload label.
 */
package app.actions;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteto.app.MainActivity;

import app.call.Translation;
import app.callflow.state.Languages;
import app.callflow.state.Line;
import app.callflow.state.MapPutHelper;
import app.callflow.state.Speaker;
import app.callflow.text.UiUtil;
import app.moderation.HistoryStore;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MessageView {
    public boolean reloadShown;
    public final Speaker role;
    public final GradientDrawable background;
    public final TextView bodyView;
    public final TextView subView;
    public final TextView extraView;
    public final Button reloadButton;
    public final String messageId;
    /**
     * Bit mask in the same layout as computeFlags(). It is reset to 0 when the reading text
     * changes.
     */
    public int reloadFlags;
    public final String threadKey;
    public Line message;
    public Translation translation;
    public final MainActivity activity;

    public MessageView(MainActivity parent, Line line, String key) {
        this.activity = parent;
        // The message id is taken from line.text. It is compared with currentMessageId and used as
        // the key in the history store.
        this.messageId = line.text;
        this.threadKey = key;
        this.role = line.speaker;
        // 1 for user rows and 0 for every other speaker. All layout choices below branch on this
        // value.
        int align=line.speaker== Speaker.USER?1:0;

        LinearLayout listView = MiscUtil.createLayout(parent, LinearLayout.VERTICAL);
        listView.setGravity(align != 0 ? Gravity.END : Gravity.START);
        ViewGroup.MarginLayoutParams listLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // User rows are indented 44dp from the start. Other rows keep a 16dp gap at the end.
        int marginLeft = align != 0 ? parent.dp(44) : 0;
        int marginRight = align != 0 ? 0 : parent.dp(16);
        listLP.setMargins(marginLeft, 0, marginRight, parent.dp(8));
        // Building the view adds it to messageList, so every construction appends a new row.
        parent.messageList.addView(listView, listLP);

        LinearLayout bubbleView = new LinearLayout(parent);
        bubbleView.setOrientation(LinearLayout.VERTICAL);
        bubbleView.setPadding(parent.dp(13), parent.dp(9), parent.dp(13), parent.dp(9));

        int bgColor = align != 0 ? -14326805 : -723208;
        GradientDrawable shapGD = new GradientDrawable();
        shapGD.setColor(bgColor);
        shapGD.setCornerRadius(parent.dp(18));
        // The same drawable is kept so that bind() can recolor it and stroke it later without
        // rebuilding the background.
        this.background = shapGD;
        if (align == 0) {
            // The mask has the same corner radius, so the ripple stays inside the rounded bubble.
            GradientDrawable maskGD = new GradientDrawable();
            maskGD.setColor(-1);
            maskGD.setCornerRadius(parent.dp(18));
            bubbleView.setBackground(new RippleDrawable(ColorStateList.valueOf(369098752), shapGD, maskGD));
            bubbleView.setClickable(true);
            bubbleView.setFocusable(true);
            bubbleView.setOnClickListener(new ItemClickListener(this,0));
            bubbleView.setOnLongClickListener(new LongClickAction(2,this));
        } else {
            bubbleView.setBackground(shapGD);
        }

        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT. User bubbles shrink to their text, while
        // other bubbles fill the row.
        int wrapW = align != 0 ? -2 : -1;
        listView.addView(bubbleView, new LinearLayout.LayoutParams(wrapW, -2));
        // The name row appears only for REN lines when renAvatar is set. Without an avatar the
        // bubble starts directly with the body text.
        if (line.speaker == Speaker.REN) {
            CallKey avatar = parent.renAvatar;
            if (avatar != null) {
                LinearLayout nameRow = new LinearLayout(parent);
                nameRow.setOrientation(LinearLayout.HORIZONTAL);
                nameRow.setGravity(Gravity.CENTER_VERTICAL);
                ImageView imageView = new ImageView(parent);
                // The portrait is skipped by accessibility because the name text next to it
                // already identifies the speaker.
                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                parent.imageLoader.bindPortrait(imageView, avatar.voice, avatar.text, parent.dp(22));
                nameRow.addView(imageView, new LinearLayout.LayoutParams(parent.dp(22),parent.dp(22)));
                TextView textView = new TextView(parent);
                String rensite;
                // Any language outside the four listed here shows "Ren".
                switch (Languages.normalizeLanguage(parent.getUiLanguage())) {
                    case "ko":
                        rensite="렌";
                        break;
                    case "ja":
                        rensite="レン";
                        break;
                    case "zh":
                        rensite="莲";
                        break;
                    case "ru":
                        rensite="Рен";
                        break;
                    default:
                        rensite="Ren";
                        break;
                }
                textView.setText(rensite);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setTextColor(-11642520);

                LinearLayout.LayoutParams nameLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                nameLP.setMarginStart(parent.dp(6));
                nameRow.addView(textView, nameLP);
                LinearLayout.LayoutParams nameRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                nameRowParams.bottomMargin = parent.dp(4);
                bubbleView.addView(nameRow, nameRowParams);
            }
        }

        bodyView = parent.addText(bubbleView, align==0?19f:18.5f, align == 0 ? -15130840 : -1);
        bodyView.setLineSpacing(parent.dp(3), 1.0f);
        // The extra text, sub text and reload button exist only for non-user rows and are null for
        // user rows. bind() only reaches them when role is not USER, because hidden stays false
        // for users.
        extraView = align==0?parent.addText(bubbleView, 14, -11642520):null;
        if(extraView!=null)extraView.setPadding(0,parent.dp(4),0,0);
        subView = align==0?parent.addText(bubbleView, 13, -7629407):null;
        if(subView!=null)subView.setPadding(0,parent.dp(2),0,0);
        reloadButton =align==0?new Button(parent, null, android.R.attr.borderlessButtonStyle):null;
        if (reloadButton != null) {
            reloadButton.setAllCaps(false);
            reloadButton.setTextSize(12.5f);
            reloadButton.setTypeface(Typeface.DEFAULT_BOLD);
            reloadButton.setTextColor(-14326805);
            reloadButton.setMinHeight(parent.dp(32));
            reloadButton.setMinimumHeight(parent.dp(32));
            reloadButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            reloadButton.setPadding(0, 0, parent.dp(12), 0);
            // The button starts hidden. Only bind() makes it visible.
            reloadButton.setVisibility(View.GONE);
            reloadButton.setOnClickListener(new ItemClickListener(this,1));
            bubbleView.addView(reloadButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, parent.dp(32)));
        }
    }

    // Builds an unmodifiable map from the entries, rejecting duplicate keys.
    private static Map mapOf(Map.Entry... entries) {
        HashMap map = new HashMap<>(entries.length);
        for (int i = 0; i < entries.length; i++) {
            Map.Entry entry = entries[i];
            Object key = entry.getKey();
            // A non-null result from putEntry counts as a duplicate key and stops the build.
            if (MapPutHelper.putEntry(key, entry, map, key) != null) {
                throw new IllegalArgumentException(MiscUtil.prefixed(key, "duplicate key: "));
            }
        }
        return Collections.unmodifiableMap(map);
    }

    public final void bind(Line line) {
        // An equal Line keeps all cached state. A new Line with a different reading drops the
        // translation and reload state, since they describe the old text. The first bind, with
        // message null, keeps any translation already set.
        if(!line.equals(this.message)){
            if(this.message!=null && !this.message.reading.equals(line.reading)){
                this.translation=null;
                this.reloadShown=false;
                this.reloadFlags=0;
            }
            this.message=line;
        }
        boolean isUser = this.role == Speaker.USER;
        // Only non-user rows whose id matches currentMessageId are highlighted.
        boolean isCurrent = !isUser && this.messageId.equals(this.activity.currentMessageId);
        int bgColor = isUser ? -14326805 : (isCurrent ? -1050881 : -723208);
        this.background.setColor(bgColor);
        // The width is at least 1px, because dp(2) can round to 0 on low densities. A width of 0
        // removes the border from rows that are no longer current.
        if (!isUser) this.background.setStroke(isCurrent ? Math.max(1, this.activity.dp(2)) : 0, isCurrent ? -4203522 : 0);
        boolean hidden = false;
        if (!isUser) {
            HistoryStore store = this.activity.historyStore;
            // A reply counts as hidden only when a history store exists and marks this id in this
            // thread.
            hidden = store != null && store.isHidden(this.threadKey, this.messageId);
        }
        if (hidden) {
            this.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            this.bodyView.setTextColor(-7629407);
            // localize picks from twelve language entries. mapOf would throw if a language
            // appeared twice.
            MainActivity.applyText(this.bodyView, UiUtil.localize(this.activity.getUiLanguage(), mapOf(new AbstractMap.SimpleImmutableEntry<String, String>("ko", "숨긴 응답 (길게 눌러 보기)"),new AbstractMap.SimpleImmutableEntry<String, String>("en", "Hidden reply (long press to view)"),new AbstractMap.SimpleImmutableEntry<String, String>("ja", "非表示（長押しで表示）"),new AbstractMap.SimpleImmutableEntry<String, String>("zh", "已隐藏的回复（长按查看）"),new AbstractMap.SimpleImmutableEntry<String, String>("es", "Respuesta oculta (mantén pulsado para verla)"),new AbstractMap.SimpleImmutableEntry<String, String>("fr", "Réponse masquée (appui long pour l’afficher)"),new AbstractMap.SimpleImmutableEntry<String, String>("de", "Ausgeblendete Antwort (lange drücken zum Anzeigen)"),new AbstractMap.SimpleImmutableEntry<String, String>("pt", "Resposta oculta (toque e segure para ver)"),new AbstractMap.SimpleImmutableEntry<String, String>("it", "Risposta nascosta (tieni premuto per vederla)"),new AbstractMap.SimpleImmutableEntry<String, String>("ru", "Скрытый ответ (удерживайте, чтобы открыть)"),new AbstractMap.SimpleImmutableEntry<String, String>("vi", "Câu trả lời đã ẩn (nhấn giữ để xem)"),new AbstractMap.SimpleImmutableEntry<String, String>("id", "Balasan disembunyikan (tekan lama untuk melihat)"))));
            // A hidden reply shows only the placeholder, so its translation, pronunciation and
            // reload button are all hidden.
            this.extraView.setVisibility(View.GONE);
            this.subView.setVisibility(View.GONE);
            this.reloadButton.setVisibility(View.GONE);
        } else {
            this.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isUser ? 18.5f : 19.0f);
            this.bodyView.setTextColor(isUser ? -1 : -15130840);
            MainActivity.applyText(this.bodyView, line.reading);
            if (!isUser) {
                // Translation is needed only for lines that have not played and have non-blank
                // text.
                boolean needsTranslation=!line.played&&!MainActivity.isBlank(line.reading);
                // Stays empty unless subtitles are on and a translation is cached. The
                // pronunciation below follows the same rule with its own setting.
                String translationText = this.activity.nativeSubtitlesEnabled && this.translation != null ? this.translation.translation() : "";
                MainActivity.applyOptionalText(this.extraView, translationText);
                String pron = this.activity.pronunciationEnabled && this.translation != null ? this.translation.pronunciation() : "";
                MainActivity.applyOptionalText(this.subView, pron);
                int flags = this.computeFlags();
                // Shown only when every bit in flags is also set in reloadFlags. With flags 3
                // (both parts missing), reloadFlags must be 3; reloadFlags 1 keeps it hidden. It
                // is also hidden once reloadShown is set or when there is no assistClient.
                boolean reload = needsTranslation && this.activity.assistClient != null && !this.reloadShown && flags != 0 && (~this.reloadFlags & flags) == 0;
                this.reloadButton.setVisibility(reload ? View.VISIBLE : View.GONE);
                if (reload) {
                    // Bit 1 picks the meaning label and only bit 2 picks the pronunciation one.
                    // For example, flags 3 shows the meaning label.
                    String tx = (flags & 1) != 0 ? UiUtil.localize(this.activity.getUiLanguage(), mapOf(new AbstractMap.SimpleImmutableEntry<String, String>("ko", "뜻 다시 불러오기"),new AbstractMap.SimpleImmutableEntry<String, String>("en", "Reload meaning"),new AbstractMap.SimpleImmutableEntry<String, String>("ja", "意味を再読み込み"),new AbstractMap.SimpleImmutableEntry<String, String>("zh", "重新加载释义"),new AbstractMap.SimpleImmutableEntry<String, String>("es", "Volver a cargar el significado"),new AbstractMap.SimpleImmutableEntry<String, String>("fr", "Recharger la traduction"),new AbstractMap.SimpleImmutableEntry<String, String>("de", "Bedeutung neu laden"),new AbstractMap.SimpleImmutableEntry<String, String>("pt", "Recarregar significado"),new AbstractMap.SimpleImmutableEntry<String, String>("it", "Ricarica il significato"),new AbstractMap.SimpleImmutableEntry<String, String>("ru", "Загрузить перевод снова"),new AbstractMap.SimpleImmutableEntry<String, String>("vi", "Tải lại nghĩa"),new AbstractMap.SimpleImmutableEntry<String, String>("id", "Muat ulang arti"))) : UiUtil.localize(this.activity.getUiLanguage(), mapOf(new AbstractMap.SimpleImmutableEntry<String, String>("ko", "발음 다시 불러오기"),new AbstractMap.SimpleImmutableEntry<String, String>("en", "Reload pronunciation"),new AbstractMap.SimpleImmutableEntry<String, String>("ja", "発音を再読み込み"),new AbstractMap.SimpleImmutableEntry<String, String>("zh", "重新加载发音"),new AbstractMap.SimpleImmutableEntry<String, String>("es", "Volver a cargar la pronunciación"),new AbstractMap.SimpleImmutableEntry<String, String>("fr", "Recharger la prononciation"),new AbstractMap.SimpleImmutableEntry<String, String>("de", "Aussprache neu laden"),new AbstractMap.SimpleImmutableEntry<String, String>("pt", "Recarregar pronúncia"),new AbstractMap.SimpleImmutableEntry<String, String>("it", "Ricarica la pronuncia"),new AbstractMap.SimpleImmutableEntry<String, String>("ru", "Загрузить произношение снова"),new AbstractMap.SimpleImmutableEntry<String, String>("vi", "Tải lại phát âm"),new AbstractMap.SimpleImmutableEntry<String, String>("id", "Muat ulang pelafalan")));
                    MainActivity.applyText(this.reloadButton, tx);
                }
                if (needsTranslation) {
                    // This request is made on every bind of such a line, whether or not a
                    // translation is already cached.
                    MainActivity.requestTranslation(this.activity, this, line.reading, false);
                }
            }
        }
    }

    /**
     * Bit 1 means subtitles are on but the translation is missing or blank. Bit 2 means
     * pronunciation is on but missing or blank. For example, with both settings on and no
     * translation the result is 3; with only pronunciation on and present it is 0.
     */
    public final int computeFlags() {
        int flags = 0;
        if (this.activity.nativeSubtitlesEnabled && (this.translation == null || MainActivity.isBlank(this.translation.translation()))) {
            flags = 0 | 1;
        }
        if (this.activity.pronunciationEnabled && (this.translation == null || MainActivity.isBlank(this.translation.pronunciation()))) {
            flags |= 2;
        }
        return flags;
    }
}
