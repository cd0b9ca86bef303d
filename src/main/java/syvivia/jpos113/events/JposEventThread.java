/*
 * Delivers JavaPOS events to an EventCallbacks target, either at once or after a hold. While
 * events are not frozen, postEvent sends each event through fireEvent to the matching callback.
 * After suspend, postEvent instead stores up to 30 events in a fixed array. resume replays the
 * stored events in posting order and then empties the queue, so nothing is held unless suspend
 * comes before resume.
 */
package syvivia.jpos113.events;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class JposEventThread implements Runnable
{

    public JposEventThread(EventCallbacks cb)
    {
        freezeEvents = false;
        this.cb = cb;

        initialize();
    }

    private void initialize()
    {
        // Resetting the count is what empties the queue, and nulling the slots also drops the
        // references to events already delivered.
        eventCount = 0;
        for(int i = 0; i < 30; i++)
            eventQueue[i] = null;

    }

    public void suspend()
    {
        freezeEvents = true;
    }

    public void resume()
    {
        freezeEvents = false;
        // eventCount cannot exceed 30 through postEvent, so this cap only guards the loop against
        // the fixed array size.
        if(eventCount > 30)
            eventCount = 30;
        // Replay runs after freezeEvents is cleared, so an event posted from inside a callback is
        // fired at once rather than added to the queue being read.
        for(int i = 0; i < eventCount; i++)
            fireEvent(eventQueue[i]);

        initialize();
    }

    public void terminate()
    {
    }

    public void postEvent(JposEvent e)
    {
        if(freezeEvents)
        {
            // Queue holds at most 30 events; further ones are dropped
            if(eventCount < 30)
            {
                eventQueue[eventCount] = e;
                eventCount++;
            }
        } else
        {
            fireEvent(e);
        }
    }

    public void run()
    {
    }

    private void fireEvent(JposEvent je)
    {
        // These are separate checks rather than else-if, and an event that matches none of the
        // four types is dropped without a call.
        if(je instanceof DataEvent)
            fireDataEvent((DataEvent)je);
        if(je instanceof DirectIOEvent)
            fireDirectIOEvent((DirectIOEvent)je);
        if(je instanceof ErrorEvent)
            fireErrorEvent((ErrorEvent)je);
        if(je instanceof StatusUpdateEvent)
            fireStatusUpdateEvent((StatusUpdateEvent)je);
    }

    private void fireDataEvent(DataEvent de)
    {
        cb.fireDataEvent(de);
    }

    private void fireDirectIOEvent(DirectIOEvent dio)
    {
        cb.fireDirectIOEvent(dio);
    }

    private void fireErrorEvent(ErrorEvent ee)
    {
        cb.fireErrorEvent(ee);
    }

    private void fireStatusUpdateEvent(StatusUpdateEvent sue)
    {
        cb.fireStatusUpdateEvent(sue);
    }

    private EventCallbacks cb;
    private boolean freezeEvents;
    private JposEvent eventQueue[] = new JposEvent[30];
    private int eventCount;
}
