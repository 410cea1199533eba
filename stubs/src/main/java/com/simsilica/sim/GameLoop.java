// Stand-in for the maker's game-system library: the fixed-rate update loop, written from the brief for the game server.
package com.simsilica.sim;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs a GameSystemManager on its own thread, calling update() at a
 *  fixed rate.  start() initializes and starts the manager if needed;
 *  stop() ends the thread, then stops and terminates the manager.
 */
public class GameLoop {
    static Logger log = LoggerFactory.getLogger(GameLoop.class);

    private static final long DEFAULT_FRAME_INTERVAL = 1000000000L / 60;

    private final GameSystemManager manager;
    private final long frameIntervalNanos;
    private volatile boolean running;
    private Thread thread;

    public GameLoop( GameSystemManager manager ) {
        this(manager, DEFAULT_FRAME_INTERVAL);
    }

    public GameLoop( GameSystemManager manager, long frameIntervalNanos ) {
        this.manager = manager;
        this.frameIntervalNanos = frameIntervalNanos;
    }

    public void start() {
        if( !manager.isInitialized() ) {
            manager.initialize();
        }
        if( !manager.isStarted() ) {
            manager.start();
        }
        running = true;
        thread = new Thread(this::loop, "GameLoop");
        thread.start();
    }

    public void stop() {
        running = false;
        if( thread != null ) {
            thread.interrupt();
            try {
                thread.join();
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        manager.stop();
        manager.terminate();
    }

    private void loop() {
        long next = System.nanoTime();
        while( running ) {
            manager.update();
            next += frameIntervalNanos;
            long wait = next - System.nanoTime();
            if( wait <= 0 ) {
                // Behind schedule: drop the missed frames instead of bursting
                next = System.nanoTime();
                continue;
            }
            try {
                Thread.sleep(wait / 1000000L, (int)(wait % 1000000L));
            } catch( InterruptedException e ) {
                // stop() interrupts the sleep; the running flag ends the loop
            }
        }
    }
}
