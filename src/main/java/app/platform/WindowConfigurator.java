package app.platform;

import android.view.Window;

/** API 30 call kept apart from IncomingCallActivity: the content is laid out under the system bars. */
public final class WindowConfigurator {
    private WindowConfigurator() {
    }

    public static void configureWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
