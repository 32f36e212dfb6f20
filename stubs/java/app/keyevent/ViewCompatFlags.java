// Stand-in for the androidx.core ViewCompat static flag that AppUtil.dispatchUnhandledKeyEvent reads.
package app.keyevent;

public final class ViewCompatFlags {
    public static int initFlag;
}
