/*
 * Runs queued AlleyQueue tasks one at a time: enqueue starts a task at once when none is current,
 * and otherwise leaves it waiting. current stays set after execute returns, so runNext must be
 * called when a task is done before the next one starts.
 */
package app.checkout;

import com.teltatro.alley.data.AlleyQueue;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {
	private Queue<AlleyQueue> pending;
	private AlleyQueue current = null;
	private static TaskQueue instance;

	public static TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}

	public TaskQueue() {
		pending = new LinkedList<AlleyQueue>();
	}

	public void runNext() {
		if (pending.size() > 0) {
			current = pending.poll();
			current.execute();
		} else {
			current = null;
		}
	}

	public void enqueue(AlleyQueue asyncTask) {
		pending.add(asyncTask);
		if (current == null) {
			runNext();
		}
	}

}
