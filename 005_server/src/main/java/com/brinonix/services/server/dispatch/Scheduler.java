/*
 * Runs tasks at absolute deadlines in milliseconds, compared with System.currentTimeMillis, on one
 * daemon thread that init starts. Pending entries are kept sorted: the earliest sits in next and
 * the rest in later, in ascending deadline order. add, cancel, dump and run all synchronize on the
 * scheduler, and run gives up the monitor only while waiting, so add can notify it when a new
 * earliest entry arrives. Immediate entries run on the scheduler thread itself, and the others go
 * to the thread pool.
 */
package com.brinonix.services.server.dispatch;

import com.brinonix.services.common.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler
extends Thread
{
    private static final Logger log = Logger.getLogger(Scheduler.class.getName());

    /**
     * Read once, when the singleton is built during class initialization, so a later
     * ThreadPool.setDefault does not change it.
     */
    private ThreadPool pool = ThreadPool.getDefault();

    private
    Scheduler()
    {
        super("ServicesLayer[Scheduler]");
        this.setDaemon(true);
    }

    public static synchronized void
    init()
    {
        if (!instance.isAlive()) {
            instance.start();
        }
    }

    public static Scheduler
    getInstance()
    {
        return instance;
    }

    private static final Scheduler instance = new Scheduler();

    public synchronized void
    add(SchedulerEntry se)
    {
        if (log.isLoggable(Level.FINEST)) {
            StringBuilder sb = new StringBuilder(80);
            sb.append("New scheduler entry:\n");
            TextUtils.appendFixed(sb, se.immediate?"Y":"N", -4).append("  ");
            TextUtils.appendFixed(sb, String.valueOf(se.deadline), -15).append("  ");
            String s = se.runnable.getClass().getName();
            s = s.substring(s.lastIndexOf(".")+1);
            TextUtils.appendFixed(sb, s, -50);
            log.finest(sb.toString());
        }
        // A new earliest entry takes next, and the old one goes to the front of later, where it is
        // still the smallest. notify lets run recompute its wait.
        if (next == null || next.deadline > se.deadline) {
            if (next != null) {
                later.addFirst(next);
            }
            this.next = se;
            this.notify();
        } else {
            // Inserts before the first larger deadline, so equal deadlines run in arrival order.
            // With later at 10, 20, 30, a new 20 stops at 30, steps back and lands before it.
            ListIterator<SchedulerEntry> iter = later.listIterator();
            while (iter.hasNext()) {
                if (iter.next().deadline > se.deadline) {
                    iter.previous();
                    break;
                }
            }
            iter.add(se);
        }
    }

    public synchronized boolean
    cancel(SchedulerEntry se)
    {
        if (next == null) return false;
        // SchedulerEntry does not override equals, so an entry matches only itself.
        if (!next.equals(se)) {
            return later.remove(se);
        } else {
            // There is no notify here; the run loop rereads next each time its wait returns.
            this.next = later.isEmpty() ? null : later.removeFirst();
            return true;
        }
    }

    public synchronized SchedulerEntry[]
    dump()
    {
        if (next == null) return new SchedulerEntry[0];
        SchedulerEntry[] entries = new SchedulerEntry[later.size()+1];
        entries[0] = next;
        Iterator<SchedulerEntry> iter = later.iterator();
        for(int i=1; i<entries.length; i++) {
            entries[i] = iter.next();
        }
        return entries;
    }

    public synchronized void run()
    {
        if (Thread.currentThread() != this) {
            throw new IllegalStateException("Do not call run() directly!");
        }
        log.info("Initializing scheduler");
        for(;;) {
            try {
                if (next == null) {
                    this.wait();
                    continue;
                }
                long now = System.currentTimeMillis();
                // This is a loop because wait also returns on notify or spuriously. Each pass
                // waits only until the current next entry is due.
                while (next != null && next.deadline > now) {
                    this.wait(next.deadline - now);
                    now = System.currentTimeMillis();
                }
                if (next == null) continue;
                SchedulerEntry se = this.next;
                // next is advanced before the task runs, so the task may add or cancel entries
                // itself.
                this.next = later.isEmpty() ? null : later.removeFirst();
                if (log.isLoggable(Level.FINEST)) {
                    StringBuilder sb = new StringBuilder(80);
                    sb.append("Scheduler: running ");
                    sb.append(se.immediate ? "immediate" : "threaded");
                    sb.append(" task: ");
                    String s = se.runnable.getClass().getName();
                    s = s.substring(s.lastIndexOf(".")+1);
                    sb.append(s);
                    log.finest(sb.toString());
                }
                // Immediate tasks run while holding the scheduler monitor, so add and cancel from
                // other threads block until they finish.
                if (se.immediate) {
                    se.runnable.run();
                } else {
                    pool.run(se.runnable);
                }
            } catch (InterruptedException ie) {
                log.log(Level.SEVERE, "!!! Interrupted", ie);
                this.interrupted();
            } catch (ThreadDeath td) {
                log.log(Level.SEVERE, "!!! Dying", td);
                throw td;
            } catch (Throwable e) {
                // Any other failure is logged and the loop goes on, so one failing task does not
                // stop later ones; only ThreadDeath ends the thread.
                log.log(Level.SEVERE, "!!! Unhandled", e);
            }
        }
    }

    private SchedulerEntry next = null;

    private final LinkedList<SchedulerEntry> later = new LinkedList<SchedulerEntry>();
}
