package app.ui;

import android.widget.LinearLayout;

import com.telteto.app.MainActivity;

/**
 * A section of a screen that is built in code and can be built again: rebuild() clears its
 * container and runs its builder. revision counts the rebuilds, so work started for an older
 * revision can tell that it is stale. host is the screen it belongs to.
 */
public final class ContentPanel {
    public final MainActivity host;
    public final LinearLayout container;
    public final Runnable builder;
    public int revision;

    public ContentPanel(MainActivity host, LinearLayout container, Runnable builder) {
        this.host = host;
        this.container = container;
        this.builder = builder;
    }

    public final void rebuild() {
        container.removeAllViews();
        builder.run();
    }
}
