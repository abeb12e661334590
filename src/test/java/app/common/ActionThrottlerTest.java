/*
 * Checks ActionThrottler with a 50 ms interval: the first call for a target passes, a repeat
 * within the interval is refused, another target is unaffected, and after an 80 ms sleep the
 * target passes once more.
 */
package app.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActionThrottlerTest {

    @Test
    public void firstCallPassesAndRepeatsWithinTheIntervalAreRefused() throws Exception {
        ActionThrottler throttler = new ActionThrottler();
        Object target = new Object();
        Object other = new Object();
        assertTrue(throttler.shouldTriggerAfter(target, 50));
        assertFalse(throttler.shouldTriggerAfter(target, 50));
        assertTrue("each target has its own clock", throttler.shouldTriggerAfter(other, 50));
        Thread.sleep(80);
        assertTrue(throttler.shouldTriggerAfter(target, 50));
        assertFalse(throttler.shouldTriggerAfter(target, 50));
    }
}
