import java.util.Vector;

/**
 * Background thread that drains a queue of integer events and hands each one to {@link EventDispatcher}.
 */
public class QueuedEventPump extends Thread 
{
	/** Queue of pending events, stored as Integer objects. */
	static Vector queue = new Vector(1, 1);

	/** Set to true at the start of every cycle of the pump thread. */
	static boolean running = false;

	/** True while the pump thread sleeps between cycles, false while it is working. */
	static boolean idle = false;

	/** Number of cycles the pump thread has run. */
	static int cycles = 0;

	/**
	 * Put a new event on the queue.
	 *
	 * @param event the code for this event
	 */
	public static void enqueue(int event) {
		queue.addElement(new Integer(event));
	}

	/**
	 * Pass a value straight to {@link EventDispatcher}; negative values are ignored.
	 *
	 * @param   event the value to pass on
	 */
	public static void dispatchValue(int event) 
	{
		if (event >= 0)
			EventDispatcher.handleValue(event);
	}

	/**
	 * Every 75 ms, dispatches all queued events in order, unless {@link EventDispatcher} is suspended,
	 * in which case the queue is left alone and EventDispatcher's suspended update runs instead.
	 */
	public void run() {
		int nqueued = 0;
		int event =0;
		int i =0;
		while (true) {
			try {
				cycles++;
				idle = false;
				running = true;
				nqueued = queue.size();
				if (nqueued > 0 && EventDispatcher.suspended == false) {
					for (i = 0; i < nqueued; i++) {
						// Always takes element 0 rather than i, so events are handled oldest
						// first; removal comes before both EventDispatcher calls, so an event that throws
						// is dropped and the events behind it still run.
						event = ((Integer) (queue.elementAt(0))).intValue();
						queue.removeElementAt(0);
						EventDispatcher.applyEvent(event);
						EventDispatcher.updateAfterEvent(event);
					} // end for
				}
				if (EventDispatcher.suspended) {
					EventDispatcher.updateWhileSuspended();
				}
				idle = true;
				Thread.sleep(75);
			} catch (Exception e) {
			}
		} // end while
	} // end run
} // end QueuedEventPump
