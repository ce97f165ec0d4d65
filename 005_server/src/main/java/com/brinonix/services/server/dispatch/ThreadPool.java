/*
 * Runs submitted tasks on daemon worker threads. A new thread starts only when none is idle and
 * fewer than max exist; otherwise the task is queued. Each worker runs its first task, then keeps
 * taking queued ones from get. A worker ends when get returns null after idling past ttl while
 * more than min workers exist, and a finishing worker starts replacements until min is met again.
 * The queue and the counters are guarded by the pool's monitor.
 */
package com.brinonix.services.server.dispatch;

import java.util.LinkedList;

public
class ThreadPool
{
    volatile int counter = 1;

    public
    ThreadPool(int min, int max, long ttl)
    {
        if (min <  0) throw new IllegalArgumentException("min < 0");
        if (min >  max) throw new IllegalArgumentException("min > max");
        if (max   <  1) throw new IllegalArgumentException("max < 1");
        this.min = min;
        this.max = max;
        this.ttl = ttl;
        // These workers start with no task and go straight to waiting in get.
        for(int i=0; i<min; i++) {
            new WorkerThread(null, counter++);
        }
    }

    private static ThreadPool def = null;

    public static ThreadPool
    getDefault()
    {
        return def;
    }

    public static void
    setDefault(ThreadPool def)
    {
        ThreadPool.def = def;
    }

    public synchronized void
    run(Runnable runnable)
    {
        if (runnable == null) {
            throw new NullPointerException("runnable");
        }
        // With max 4, four workers and none idle, the task is queued and a worker takes it when
        // its current task ends. If a worker is idle, notify wakes it to take the task.
        if (waiting > 0 || count >= max) {
            todo.add(runnable);
            this.notify();
        } else {
            new WorkerThread(runnable, counter++);
        }
    }

    public synchronized void
    run(Runnable[] runnables)
    {
        if (runnables == null) {
            throw new NullPointerException("runnables");
        }
        for(int i=0; i<runnables.length; i++) {
            Runnable runnable = runnables[i];
            // Unlike the single-task form, null elements are skipped.
            if (runnable == null) continue;
            if (waiting > 0 || count >= max) {
                todo.add(runnable);
                this.notify();
            } else {
                new WorkerThread(runnable, counter++);
            }
        }
    }

    public int getMax()
    {
        return max;
    }

    public int getMin()
    {
        return min;
    }

    public long getTTL()
    {
        return ttl;
    }

    public synchronized void setMax(int max)
    {
        if (max < 1) throw new IllegalArgumentException("max < 1");
        // Lowering max does not stop workers; notifyAll only wakes idle ones so they recheck their
        // exit condition in get.
        if (min > max) min = max;
        this.max = max;
        if (count > max) {
            this.notifyAll();
        }
    }

    public synchronized void setMin(int min)
    {
        if (max < min) {
            max = min;
        }
        if (min <  0) throw new IllegalArgumentException("min < 0");
        this.min = min;
        while(count < min) {
            new WorkerThread(null, counter++);
        }
    }

    public synchronized void setTTL(long ttl)
    {
        long prev = this.ttl;
        this.ttl = ttl;
        // Waiters are woken only if the wait got shorter or became limited. For example, 60000 to
        // 5000 wakes them, while 5000 to 60000 or to 0 does not, and nothing is woken after a
        // negative value.
        if (prev == ttl || prev < 0) return;
        if ((prev > 0) && (ttl == 0 || ttl > prev)) return;

        this.notifyAll();
    }

    // -------------------------------------------------------------------

    int count = 0;
    int min;
    int max;
    long ttl;

    private int waiting = 0;
    private LinkedList<Runnable> todo = new LinkedList<Runnable>();

    /**
     * Returns the oldest queued task, or null, which tells the worker to end. With ttl 0, or with
     * at most min workers, it waits without limit; with a positive ttl it waits that long. With a
     * negative ttl it does not wait, so a surplus worker ends at once. Interrupts are ignored.
     */
    synchronized Runnable
    get()
    {
        if (!todo.isEmpty()) {
            return todo.removeFirst();
        }
        do {
            waiting++;
            try {
                if (ttl == 0 || count <= min) this.wait();
                else {
                    if (ttl > 0) this.wait(ttl);
                }
            } catch (InterruptedException ie) {
                // ignore
            } finally {
                waiting--;
            }
            if (!todo.isEmpty()) {
                return todo.removeFirst();
            }
        } while (ttl == 0 || count <= min);
        return null;
    }

    final class WorkerThread
    extends Thread
    {
        private Runnable runnable;

        /**
         * count++ relies on the caller holding the pool monitor, as run, setMin and the worker
         * exit path do.
         */
        WorkerThread(Runnable runnable, int number)
        {
            super("ServicesLayer[WorkerThread-"+number+"]");
            this.runnable = runnable;
            this.setDaemon(true);
            count++;
            start();
        }

        public void
        run()
        {
            // Sanity check

            if (Thread.currentThread() != this) {
                throw new IllegalStateException("Do not call run() directly!");
            }

            try {
                if (runnable != null) {
                    runnable.run();
                }
                while ((runnable = get()) != null) {
                    runnable.run();
                }
            } finally {
                // Runs even when a task throws, so count stays accurate and the pool is refilled
                // to min.
                synchronized(ThreadPool.this) {
                    count--;
                    while(count < min) {
                        new WorkerThread(null, counter++);
                    }
                }
            }
        }
    }
}
