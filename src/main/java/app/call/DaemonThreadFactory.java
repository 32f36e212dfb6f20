package app.call;

import java.util.concurrent.ThreadFactory;

final class DaemonThreadFactory implements ThreadFactory
{
    private final String name;

    DaemonThreadFactory(final String name)
    {
        this.name = name;
    }

    @Override
    public Thread newThread(final Runnable r)
    {
        final Thread thread = new Thread(r, name);
        // Daemon threads do not keep the JVM running; every thread shares this one name.
        thread.setDaemon(true);
        return thread;
    }
}
