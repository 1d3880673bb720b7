/*
 * Runs ImageLoadTasks on a small fixed pool of worker threads that share one synchronized FIFO
 * list. enqueue replaces any queued task equal to the new one, which means the same target view,
 * and appends it at the tail. Idle workers poll with 50 ms waits for 60 rounds, then block until
 * notified. enqueue wakes them only when at least one has reached that blocked state. pause and
 * resume toggle a flag that keeps the workers waiting without dropping queued tasks.
 */
package com.brivanix.kuaiya.image;

import com.brivanix.library.log.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageTaskExecutor {
    private class WorkerThread extends Thread {
        private boolean running = true;
        private boolean idle = true;

        /**
         * Counts down the polling rounds left before the worker blocks without a timeout.
         */
        private int idleTicks = idleLimit;

        public WorkerThread() {
            super();
            setPriority(NORM_PRIORITY);
            start();
        }

        /**
         * Clearing running and interrupting breaks any wait, so the loop sees the stop and
         * returns.
         */
        public void stopWorker() {
            running = false;
            idleTicks = idleLimit;
            interrupt();
        }

        public void run() {
            /**
             * Keep running until stopped by pool
             */
            while (running) {
                try {
                    // Loops while there is nothing to take or the executor is paused. A spurious
                    // wakeup or an interrupt just re-checks the condition.
                    while (queue.isEmpty() || paused.get()) { // wait for
                                                              // task
                        try {
                            if (!running) // Notice stopped worker when
                                          // waiting
                                return;

                            synchronized (queue) {
                                // The first 60 rounds wait at most 50 ms each, about 3 s of
                                // polling. After that the worker sleeps until enqueue or resume
                                // calls notifyAll. The condition is checked again under the lock
                                // so that a task added in between is not missed.
                                if (idleTicks > 0) {
                                    idleTicks--;
                                    queue.wait(maxWaitMillis); // wait only
                                                               // specified
                                                               // millis to
                                                               // reduce the
                                                               // count of
                                                               // waiting
                                                               // threads
                                } else if (queue.isEmpty() || paused.get()) {
                                    queue.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                        }
                    }

                    ImageLoadTask command = null;
                    // Checked again under the lock because another worker may take the last task
                    // between the unlocked size check and here.
                    if (queue.size() > 0) {
                        synchronized (queue) {
                            if (queue.size() > 0) // check again
                                command = queue.remove(0);
                        }
                    }

                    // run task
                    if (command != null) {
                        idle = false;
                        // Finishing a task restarts the polling window, so a busy worker stays
                        // responsive without needing notify.
                        idleTicks = idleLimit;

                        try {
                            /**
                             * Tasks that need their own thread are started on
                             * one, the others run on this worker
                             */
                            if (command.runsOnOwnThread())
                                new Thread(command).start();
                            else
                                command.run();
                        } catch (Exception e) {
                            // Exceptions from a task are logged so the worker keeps running.
                            Logger.logError(logName, "Exception:" + e);
                        }
                        idle = true;
                    }
                } catch (Exception exc) {
                    Logger.logDebug(logName, "Exception last:" + exc);
                }
            } // end of while/outer
        } // end of run
       
    }

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

	static final String NAME_NATIVE = "AsyncImageLoader-native";
	static final String NAME_NETWORK = "AsyncImageLoader-network";

    private String logName = "" + this;
    private WorkerThread[] workers;

    private final boolean prioritized = false;
    private int requestCounter = 0;

    /**
     * The list is synchronized for single calls, but multi-step sequences still lock on the list
     * itself.
     */
    private final List<ImageLoadTask> queue = Collections.synchronizedList(new LinkedList<ImageLoadTask>());
    private AtomicBoolean paused = new AtomicBoolean(false);

    private final int maxWaitMillis = 50;
    private final int idleLimit = 60;

    public ImageTaskExecutor(String name) {
    	// With 8 CPUs, the network pool gets 3 workers and the native pool 2. With 3 CPUs, both
    	// get 2. With 1 or 2 CPUs, both get one worker per CPU.
    	int poolSize = cpuCount;
    	if (NAME_NETWORK.equals(name) && poolSize > 3) {
    		poolSize = 3;
    	} else if (cpuCount > 2) {
    		poolSize = 2;
    	}
        workers = new WorkerThread[poolSize];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new WorkerThread();
            workers[i].setName("DmThreadPool-" + name + i);
        }
    }

    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Each call takes the next request id under the queue lock.
     */
    public void enqueue(ImageLoadTask command) {
        boolean sleeping = false;

        synchronized (queue) {
            command.setRequestId(++requestCounter);
            /**
             * Remove existing command
             */
            if (queue.contains(command))
                queue.remove(command);

            queue.add(command);

            /**
             * Wake only if workers are "sleeping" (i.e cpu idle)
             */
            for (WorkerThread w : workers) {
                // Only workers that have used up their polling rounds are blocked without a
                // timeout. Polling workers find the task within 50 ms without being notified.
                sleeping |= w != null && w.idleTicks <= 0;
            }
            if (sleeping) {
                queue.notifyAll();
            }
        }
    }

    public void resume() {
        paused.set(false);
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * No notify is needed: waiting workers see the flag on their next check, and a running task
     * finishes.
     */
    public void pause() {
        paused.set(true);
    }

    public synchronized void shutdown() {
        for (WorkerThread w : workers)
            w.stopWorker();
        queue.clear();
    }
}
