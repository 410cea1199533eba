/*
 * Runs each submitted Runnable on a background thread once a fixed delay has passed since
 * submission. Every calling thread gets its own lazily started daemon dispatcher thread with its
 * own queue, so calls from one thread run in submission order while calls from different threads
 * are not ordered against each other. Dispatchers are shared through a map guarded by
 * synchronizing on it, and close() stops every dispatcher created so far.
 */
package zenratia.net;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Delays the execution of runnables by a fixed amount, using a
 *  separate dispatcher thread for each calling thread so that
 *  calls from the same thread run in order.
 */
public class LagSimulator {

    static Logger log = LoggerFactory.getLogger(LagSimulator.class);

    private String name;
    private long delay;

    // Per-thread dispatchers
    private Map<Thread,DelayedDispatcher> dispatchers = new HashMap<Thread,DelayedDispatcher>();

    public LagSimulator( String name, long delay ) {
        this.name = name;
        this.delay = delay;
    }

    /**
     * Looks up or creates the dispatcher for the calling thread while holding the map lock, so two
     * threads never race to start dispatchers under the same key.
     */
    protected DelayedDispatcher getDispatcher() {
        Thread thread = Thread.currentThread();
        synchronized( dispatchers ) {
            DelayedDispatcher result = dispatchers.get(thread);
            if( result == null ) {
                result = new DelayedDispatcher(name + ":" + thread.getName());
                result.start();
                dispatchers.put( thread, result );
                log.info( "New dispatcher:" + result );        
            }   
            return result;
        }
    }

    /**
     * The Runnable runs later on the dispatcher's thread, not on the caller's.
     */
    public void run( Runnable r ) {
        getDispatcher().add(r);
    }

    public void close() {
        synchronized( dispatchers ) {
            for( DelayedDispatcher d : dispatchers.values() ) {
                log.info( "Closing dispatcher:" + d );        
                d.close();
            } 
        }
    }

    private class DelayedCall {
        Runnable call;
        long runAt;

        public DelayedCall( Runnable call, long runAt ) {
            this.call = call;
            this.runAt = runAt;
        }
    }    

    private class DelayedDispatcher extends Thread {
        private AtomicBoolean go = new AtomicBoolean(true);
        private ConcurrentLinkedQueue<DelayedCall> queue = new ConcurrentLinkedQueue<DelayedCall>();

        public DelayedDispatcher( String name ) {
            super( "DelayedDispatcher[" + name + "]" );
            setDaemon(true);
        }

        /**
         * With a fixed delay, runAt only grows for a single queue, so the head of the queue is
         * always the earliest call due.
         */
        public void add( Runnable run ) {
            long time = System.currentTimeMillis();
            queue.add( new DelayedCall(run, time + delay) );                          
        }

        /**
         * The interrupt wakes the thread from its sleep, and with go already false the loop exits
         * without logging an error.
         */
        public void close() {
            go.set(false);
            interrupt();
        }

        public void run() {
            
            while( go.get() ) {
                // The time is read once per pass, so a call that becomes due while earlier calls
                // are running waits for the next pass.
                long time = System.currentTimeMillis();
                try {
                    DelayedCall next = null;
                    while( (next = queue.peek()) != null ) {
                        if( time >= next.runAt ) {
                            queue.poll();
                            next.call.run();
                        } else {
                            break;
                        }
                        // After a call runs, next is cleared so that an emptied queue falls
                        // through to the short sleep; on break it keeps the pending call.
                        next = null;
                    }
                    if( next != null ) {
                        // Calculate how long to sleep to get the next one
                        long perfectSleep = Math.max(0, next.runAt - time);
                        // For example, with a delay of 100, a call added at 1000 has runAt 1100; a
                        // pass at 1040 sleeps 60.
                        Thread.sleep(perfectSleep);
                    } else {
                        // Otherwise, just a perfunctory sleep to spare the CPU
                        Thread.sleep(1);  
                    }                                
                } catch( InterruptedException e ) {
                    if( go.get() == true ) {
                        log.error( "Interrupted during lag sim", e );
                    }
                }
            }
        }

    }

}
