/*
 * Checks how JposEventThread freezes events, using callbacks that record every fired event in a
 * list. While the helper is suspended, posted events are held and not fired. Resume fires them in
 * posting order, keeps at most 30 and drops the rest, and a second resume fires nothing more. Once
 * resumed, postEvent fires before it returns.
 */
package syvivia.jpos113.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import org.junit.Test;

/**
 * FreezeEvents as the event helper keeps it.
 */
public class JposEventThreadTest
{
    private final List<JposEvent> fired = new ArrayList<>();

    private final EventCallbacks callbacks = new EventCallbacks()
    {
        public void fireDataEvent(DataEvent e) { fired.add(e); }
        public void fireDirectIOEvent(DirectIOEvent e) { fired.add(e); }
        public void fireErrorEvent(ErrorEvent e) { fired.add(e); }
        public void fireOutputCompleteEvent(OutputCompleteEvent e) { fired.add(e); }
        public void fireStatusUpdateEvent(StatusUpdateEvent e) { fired.add(e); }
        public BaseControl getEventSource() { return null; }
    };

    @Test
    public void eventsPostedWhileSuspendedComeInOrderOnResumeAndAtMost30AreKept()
    {
        JposEventThread helper = new JposEventThread(callbacks);
        helper.suspend();
        // Thirty-two events with statuses 1 to 32 are posted, but only statuses 1 to 30 arrive, so
        // the held queue drops the newest events once it is full.
        for (int i = 1; i <= 32; i++)
            helper.postEvent(new DataEvent(this, i));
        assertTrue(fired.isEmpty());

        helper.resume();
        assertEquals(30, fired.size());
        for (int i = 0; i < 30; i++)
            assertEquals(i + 1, ((DataEvent) fired.get(i)).getStatus());
        helper.resume();
        assertEquals(30, fired.size());
        // The count is checked right after the call, so delivery must finish before postEvent
        // returns.
        helper.postEvent(new DirectIOEvent(this, 1, 0, null));
        assertEquals(31, fired.size());
    }
}
