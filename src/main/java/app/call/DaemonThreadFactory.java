/*
 * Creates daemon threads that all share one name, so pool threads do not keep the process from
 * exiting; the int constructor builds the name from a fixed prefix and the number.
 */
package app.call;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory
{
    private final String name;

    public DaemonThreadFactory(final String name)
    {
        this.name = name;
    }

    public DaemonThreadFactory(final int kind)
    {
        this("telteto-" + kind);
    }

    @Override
    public Thread newThread(final Runnable r)
    {
        final Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
