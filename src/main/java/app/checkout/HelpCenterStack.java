/*
 * Keeps one shared list of open help-center activities so they can be closed together. push
 * records an activity after dropping any that are already finishing, and finishAll finishes every
 * recorded activity and then empties the list.
 */
package app.checkout;

import com.teltatro.alley.HelpCenterActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.CallerTag;
import util.Logger;

public class HelpCenterStack {

	private static final String TAG = "HelpCenterStack";
	private List<HelpCenterActivity> activities;
	private static final HelpCenterStack instance = new HelpCenterStack();

	private HelpCenterStack() {
		activities = new ArrayList<HelpCenterActivity>();
	}

	public static HelpCenterStack getInstance() {
		return instance;
	}

	public void finishAll() {
		Logger.info(TAG, CallerTag.get() + activities.size());
		for (HelpCenterActivity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	public void push(HelpCenterActivity activity) {
		// Pruning on each push stops the list from growing with screens that are already closing.
		for (Iterator<HelpCenterActivity> it = activities.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(activity);
	}
}
