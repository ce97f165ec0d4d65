/*
 * An immutable entry pairing a task with an absolute, positive millisecond deadline. immediate
 * defaults to false, so the task runs on the pool rather than on the scheduler thread.
 */
package com.brinonix.services.server.dispatch;

public final class
SchedulerEntry
{
    public final Runnable runnable;
    public final long     deadline;
    public final boolean  immediate;

    public
    SchedulerEntry(Runnable runnable, long deadline)
    {
        this(runnable, deadline, false);
    }

    public
    SchedulerEntry(Runnable r, long deadline, boolean immediate)
    {
        if (r == null) throw new NullPointerException("runnable");
        if (deadline <= 0)   throw new IllegalArgumentException("deadline <= 0");
        this.runnable = r;
        this.deadline = deadline;
        this.immediate = immediate;
    }
}
