/*
 * A callback that receives progress as a current count out of a total.
 */
package app.actions;

public interface ProgressListener {
    public void onProgress(int current, int total);
}
