package app.actions;

import android.view.View;

import app.callflow.signal.TaskRunner;

public final class SelectionClickListener implements View.OnClickListener
{
    public final int[] values;
    public final int x;
    public final int y;
    public final TaskRunner action;
    public final ProgressListener listener;

    public SelectionClickListener(int[] arr, int rangeMin, int rangeMax, TaskRunner r, ProgressListener l)
    {
        this.values = arr;
        this.x = rangeMin;
        this.y = rangeMax;
        this.action = r;
        this.listener = l;
    }

    @Override
    public final void onClick(View v)
    {
        // values needs at least two slots. Both are written before the action runs so it sees the
        // new range, and the listener then gets the same pair.
        this.values[0] = this.x;
        this.values[1] = this.y;
        this.action.run();
        int val1 = this.x;
        int val2 = this.y;
        this.listener.onProgress(val1, val2);
    }
}
