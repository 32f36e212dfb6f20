/*
 * Builds and maintains a horizontally scrolling row of voice tiles inside a HorizontalScrollView.
 * For a new catalog, setVoiceSet rebuilds every tile (a frame holding the portrait and a hidden
 * spinner, plus a label) and records each in a VoiceEntry. For an equal catalog it only refreshes
 * the selection highlight. itemWidth starts as an estimate from the display width and is then
 * corrected by a LayoutChangeListener. That listener posts ScrollRunnables, which call resizeItems
 * or, while scrollPending is set, center the selected tile. Tile clicks go to a MultiClickListener
 * of kind 2 together with the tapped VoiceInfo.
 */
package app.voice;

import static app.callflow.text.UiUtil.dp;
import static app.callflow.text.UiUtil.roundedBackground;
import static app.callflow.text.UiUtil.circleDrawable;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.callflow.state.ActionCallback;
import ui.MultiClickListener;

/**
 * The tappable, horizontally scrolling row of voices: a round portrait over a
 * name. About 4.5 tiles fit the width, so the next portrait peeks in.
 */
public final class VoicePicker {

    /**
     * Number of tiles meant to fit across the viewport.
     */
    private static final float VISIBLE = 4.5f;
    /**
     * Largest portrait frame side, in dp; the image is 8 dp smaller.
     */
    private static final int THUMB_DP = 68;
    /**
     * Smallest portrait frame side, in dp, however narrow the tiles get.
     */
    private static final int THUMB_MIN_DP = 28;

    public final Activity activity;
    /**
     * Loads each tile's portrait into its ImageView through bindPortrait.
     */
    public final PortraitLoader portraits;
    public final ActionCallback callback;
    public final HorizontalScrollView scroller;
    public final LinearLayout row;
    /**
     * One VoiceEntry per tile, in the same order as the row's children and the catalog's voices.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Catalog currently shown, or null; it is compared by value to decide whether to rebuild.
     */
    public VoiceCatalog voiceSet;
    /** Id of the selected voice, or empty. */
    public String selectedId = "";
    /**
     * Width in px given to each tile; written here and by LayoutChangeListener, read by
     * resizeItems and by newly built tiles.
     */
    public int itemWidth;
    /** Set after a rebuild until the selected tile has been scrolled into view. */
    public boolean scrollPending;

    public VoicePicker(Activity activity, PortraitLoader portraits, ActionCallback callback) {
        this.activity = activity;
        this.portraits = portraits;
        this.callback = callback;
        scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        // Overscroll effects show only when the row is wider than the viewport.
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroller.setHorizontalFadingEdgeEnabled(true);
        scroller.setFadingEdgeLength(dp(activity, 18));
        row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its content so that it can grow wider than the viewport and scroll.
        scroller.addView(row, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Estimate used before the first layout, for example 1080 px wide with dp(40) at 80 px:
        // 1000 / 4.5 rounds to 222, and the result is never below 1.
        itemWidth = Math.max(1, Math.round((activity.getResources().getDisplayMetrics().widthPixels
            - dp(activity, 40)) / VISIBLE));
        // Kind 0 makes the listener treat this picker as its owner and keep itemWidth matched to
        // the scroller's real inner width.
        scroller.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
    }

    public void resizeItems() {
        // One tile, taken from the width — and the picture is measured against
        // the same tile, so the two can never disagree about the space.
        int tile = Math.max(dp(activity, THUMB_MIN_DP),
            Math.min(dp(activity, THUMB_DP), itemWidth - dp(activity, 4)));
        // Example at 2 px per dp with itemWidth 100: min(136, 92) = 92, max(56, 92) = 92 for the
        // tile, and 92 - 16 = 76 for the photo.
        int photo = tile - dp(activity, 8);
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            VoiceEntry entry = (VoiceEntry) iterator.next();
            // The casts assume item sits in the row, frame in item and avatar in frame, as
            // setVoiceSet builds them; change them together.
            LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams) entry.item.getLayoutParams();
            itemParams.width = itemWidth;
            entry.item.setLayoutParams(itemParams);
            LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) entry.frame.getLayoutParams();
            frameParams.width = tile;
            frameParams.height = tile;
            entry.frame.setLayoutParams(frameParams);
            FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams) entry.avatar.getLayoutParams();
            avatarParams.width = photo;
            avatarParams.height = photo;
            entry.avatar.setLayoutParams(avatarParams);
        }
    }

    /** Marks the selected tile with a ring around its portrait and a bold label. */
    public void updateSelection() {
        // Visits every tile, so the previous selection is cleared in the same pass; an empty
        // selectedId matches no tile, since ids have 1 to 40 characters.
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            VoiceEntry entry = (VoiceEntry) iterator.next();
            boolean selected = entry.voice.id.equals(selectedId);
            entry.item.setSelected(selected);
            Drawable ring = null;
            if (selected) {
                GradientDrawable oval = new GradientDrawable();
                oval.setShape(GradientDrawable.OVAL);
                // A transparent fill lets only the 2 dp stroke show around the portrait.
                oval.setColor(0x00000000);
                oval.setStroke(dp(activity, 2), 0xFF2563EB);
                ring = oval;
            }
            // A null background removes the ring from unselected tiles.
            entry.frame.setBackground(ring);
            entry.label.setTextColor(selected ? 0xFF1D4ED8 : 0xFF4E5968);
            entry.label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /** Rebuilds the row only when the catalog changed; otherwise just updates the selection. */
    public void setVoiceSet(VoiceCatalog catalog, String selectedId) {
        // A null selection becomes empty, which selects no tile.
        String selected = selectedId == null ? "" : selectedId;
        // A null catalog never takes this branch, so passing null always clears the row.
        if (catalog != null && catalog.equals(voiceSet)) {
            this.selectedId = selected;
            updateSelection();
        } else {
            voiceSet = catalog;
            this.selectedId = selected;
            // Views and entries are cleared together so that items stays aligned with the row's
            // children.
            row.removeAllViews();
            items.clear();
            if (voiceSet != null) {
                Iterator iterator = voiceSet.voices.iterator();
                while (iterator.hasNext()) {
                    VoiceInfo voice = (VoiceInfo) iterator.next();
                    AccessibleLayout item = new AccessibleLayout(activity, 0);
                    item.setOrientation(LinearLayout.VERTICAL);
                    item.setGravity(Gravity.CENTER_HORIZONTAL);
                    item.setPadding(0, dp(activity, 4), 0, dp(activity, 4));
                    item.setClickable(true); item.setFocusable(true);
                    item.setBackground(roundedBackground(activity, 0, 14, false));

                    // The tile carries the name for accessibility; its image and label are hidden.
                    item.setContentDescription(voice.name);

                    FrameLayout frame = new FrameLayout(activity);
                    // The frame starts at full THUMB_DP size; resizeItems at the end sets it to
                    // the width-based tile size.
                    item.addView(frame, new LinearLayout.LayoutParams(
                        dp(activity, THUMB_DP), dp(activity, THUMB_DP)));

                    ImageView avatar = new ImageView(activity);
                    avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    frame.addView(avatar, new FrameLayout.LayoutParams(
                        dp(activity, THUMB_DP - 8), dp(activity, THUMB_DP - 8), Gravity.CENTER));
                    // joinUrl gives null when the catalog has no usable base or the voice has no
                    // usable portrait path.
                    portraits.bindPortrait(avatar, voice, VoiceCatalog.joinUrl(catalog.baseUrl, voice.portraitUrl),
                        dp(activity, THUMB_DP - 8));

                    // Hidden spinner centered over the portrait.
                    ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
                    progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF2563EB));
                    progress.setBackground(circleDrawable(0xE6FFFFFF));
                    progress.setPadding(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
                    progress.setVisibility(View.GONE);
                    frame.addView(progress, new FrameLayout.LayoutParams(
                        dp(activity, THUMB_DP - 38), dp(activity, THUMB_DP - 38), Gravity.CENTER));

                    TextView label = new TextView(activity);
                    label.setText(voice.name);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    // A long name stays on one line and ends in an ellipsis instead of wrapping.
                    label.setSingleLine(true);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setGravity(Gravity.CENTER);
                    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelParams.topMargin = dp(activity, 4);
                    item.addView(label, labelParams);

                    VoiceEntry entry = new VoiceEntry(voice, item, frame, avatar, progress, label);

                    // Kind 2 with this picker and the tapped voice; the listener receives both.
                    item.setOnClickListener(new MultiClickListener(2, this, voice));

                    // Each tile takes the current itemWidth, so it has the right width even before
                    // resizeItems runs.
                    row.addView(item, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                    items.add(entry);
                }
            }
            // Sizes the tiles and applies the highlight, then flags the scroller. The next layout
            // change with an unchanged width posts the centering ScrollRunnable.
            resizeItems();
            updateSelection();
            scrollPending = true;
        }
    }
}
