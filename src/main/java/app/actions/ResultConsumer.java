/*
 * Takes a String result and posts a CallErrorReport with it and the stored timestamp to the UI
 * thread. A non-String result fails the cast.
 */
package app.actions;

import com.telteto.app.MainActivity;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer
{
    public final MainActivity activity;
    public final long timestamp;

    public ResultConsumer(MainActivity ac, long ts)
    {
        this.activity = ac;
        this.timestamp = ts;
    }

    @Override
    public final void accept(Object result)
    {
        String message = (String)result;
        this.activity.runOnUiThread(new CallErrorReport(this.activity, this.timestamp, message));
    }
}
