/*
 * Rate-limits actions per target object: each target remembers when it last passed, and it passes
 * again only when strictly more than the interval has elapsed since then. Targets are held through
 * weak references, so tracking never keeps them alive. Every call prunes references whose targets
 * were collected from both the list and the time map.
 */
package app.common;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActionThrottler {

    private long lastTriggerTime = 0;
    private final List trackedRefs = new LinkedList();
    private final HashMap lastTimeByRef = new HashMap();
    private long minIntervalMillis = 2000L;

    public boolean shouldTrigger(Object target) {
        return shouldTriggerAfter(target, minIntervalMillis);
    }

    public boolean shouldTriggerAfter(Object target, long interval) {
        WeakReference targetRef = null;
        Iterator it = trackedRefs.iterator();
        while (it.hasNext()) {
            WeakReference ref = (WeakReference) it.next();
            Object refTarget = ref.get();
            if (refTarget == null) {
                it.remove();
                lastTimeByRef.remove(ref);
                continue;
            }

            if (refTarget == target) {
                targetRef = ref;
            }
        }

        long now = System.currentTimeMillis();
        // A target seen for the first time always passes and starts its clock.
        if (targetRef == null) {
            targetRef = new WeakReference(target);
            trackedRefs.add(targetRef);
            lastTimeByRef.put(targetRef, now);
            return true;
        }

        long lastTime = (Long) lastTimeByRef.get(targetRef);
        // With the default 2000 ms and a last pass at 1000, a call at 3000 fails because 2000 is
        // not greater, while a call at 3001 passes and resets the time.
        boolean shouldTrigger = now - lastTime > interval;
        if (shouldTrigger) {
            lastTimeByRef.put(targetRef, now);
        }
        return shouldTrigger;
    }
}
