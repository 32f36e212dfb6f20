// Stand-in for the datatransport default scheduler as app.voice.DispatchRunnable (kind 1) reads it: f is
// its logger, c the backend registry, e the guard, d the events accepted for storage (added by v.a_2).
package v;

import app.registry.SchedulerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class b {
    public static final Logger f = Logger.getLogger(b.class.getName());

    public SchedulerRegistry c;
    public final List<Object[]> d = new ArrayList<>();
    public y.c_2 e;
}
