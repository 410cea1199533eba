/*
 * Checks three things about a LagSimulator built with a 100 ms delay. Five queued runnables must
 * not have run yet right after queuing, the first must run no sooner than 100 ms after the start,
 * and all five must run in the order they were queued.
 */
package zenratia.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class LagSimulatorTest {

    @Test
    public void runsEachAfterItsDelayInOrder() throws Exception {
        LagSimulator lag = new LagSimulator("test", 100);
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(5);
        long start = System.currentTimeMillis();
        // The lambda can't assign a captured local, so it records the time in a one-slot array.
        long[] first = new long[1];
        for( int i = 0; i < 5; i++ ) {
            int n = i;
            lag.run(() -> {
                if( n == 0 ) {
                    first[0] = System.currentTimeMillis();
                }
                order.add(n);
                done.countDown();
            });
        }
        assertTrue(order.isEmpty());
        // The latch counts down once per runnable, so this waits until all five have run, for up
        // to 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        lag.close();
        assertTrue(first[0] - start >= 100);
        assertEquals(List.of(0, 1, 2, 3, 4), order);
    }
}
