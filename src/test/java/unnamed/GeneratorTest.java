/*
 * Checks Generator, which turns a push-style source body into a pull iterator that hands over one
 * item per next(). Errors thrown in the source surface at the pull, and close() stops a source
 * that is waiting to yield. The source body runs alongside the test, which reads shared state and
 * sleeps to give it time to run ahead if it could.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The lazy cell generation the cell lists rest on (FAFragment.CellGenerator, ProgressiveCellList). */
public class GeneratorTest {

    @Test
    public void producesOneItemPerPullInOrderAndEndsWithTheSource() throws Exception {
        // The list is synchronized because the source body adds to it while the test reads its
        // size.
        final List<Integer> produced = Collections.synchronizedList(new ArrayList<>());
        ClosableIterator<Integer> it = new Generator<Integer>().from(consumer -> {
            for (int i = 0; i < 3; i++) {
                consumer.yieldItem(i);
                // Adding happens only after yieldItem returns, so the size counts items actually
                // taken by a pull.
                produced.add(i);
            }
        }).iterator();

        assertEquals(Integer.valueOf(0), it.next());
        Thread.sleep(100);
        // Only the pulled item has been handed over; the next one waits for its pull.
        assertEquals(1, produced.size());
        assertEquals(Integer.valueOf(1), it.next());
        assertEquals(Integer.valueOf(2), it.next());
        // After the body's loop ends there is nothing left, so hasNext is false.
        assertFalse(it.hasNext());
        it.close();
    }

    @Test
    public void aFailingSourceSurfacesAtThePullAndClosingStopsAWaitingSource() throws Exception {
        ClosableIterator<String> failing = new Generator<String>().from(consumer -> {
            throw new CellBuildException(new IllegalStateException("no cells"));
        }).iterator();
        try {
            failing.next();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof CellBuildException);
        }

        final boolean[] stopped = {false};
        ClosableIterator<String> waiting = new Generator<String>().from(consumer -> {
            try {
                consumer.yieldItem("a");
                consumer.yieldItem("b");
            } catch (CellBuildException e) {
                stopped[0] = true;
                throw e;
            }
        }).iterator();
        assertEquals("a", waiting.next());
        waiting.close();
        // The pause gives the source time to observe the close before the flag is read.
        Thread.sleep(200);
        assertTrue(stopped[0]);
    }
}
