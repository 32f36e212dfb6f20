/*
 * Click handler that stores a fixed range in a shared array, with values[0] as the minimum and
 * values[1] as the maximum. It then runs the action and reports the same range to the listener, in
 * that order, so the action already sees the new range.
 */
package app.actions;

import android.view.View;

import app.callflow.signal.TaskRunner;

public final class SelectionClickListener implements View.OnClickListener
{
    public final int[] values;
    public final int rangeMin;
    public final int rangeMax;
    public final TaskRunner action;
    public final ProgressListener listener;

    public SelectionClickListener(int[] arr, int rangeMin, int rangeMax, TaskRunner r, ProgressListener l)
    {
        this.values = arr;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.action = r;
        this.listener = l;
    }

    @Override
    public final void onClick(View v)
    {
        this.values[0] = this.rangeMin;
        this.values[1] = this.rangeMax;
        this.action.run();
        this.listener.onProgress(this.rangeMin, this.rangeMax);
    }
}
