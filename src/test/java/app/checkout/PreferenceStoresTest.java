/*
 * Robolectric tests of two stores that take a Context. QuestionStatusStore must report only the
 * ids marked completed. ReminderManager must hand out seeded comment reminders one at a time, in
 * the order they were stored.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.google.gson.Gson;
import com.teltatro.alley.data.ReminderData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceStoresTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void completedQuestionsAreRemembered() {
		QuestionStatusStore store = QuestionStatusStore.getInstance();
		// Two ids are marked and a third is probed, which shows that a mark on one id does not
		// carry over to others.
		store.markQuestionCompleted(context, "12");
		store.markQuestionCompleted(context, "34");

		assertTrue(store.isQuestionCompleted(context, "12"));
		assertTrue(store.isQuestionCompleted(context, "34"));
		assertFalse(store.isQuestionCompleted(context, "56"));
	}

	@Test
	public void remindersPopInOrderUntilNoneAreLeft() {
		ReminderData data = new ReminderData();
		data.setStoreName(new ArrayList<>(Arrays.asList("麵店", "咖啡館")));
		data.setProductID(new ArrayList<>(Arrays.asList("p1", "p2")));
		// The reminders are written as Gson JSON under the manager's preference key before the
		// manager is constructed. They are stored as two parallel lists: store names and product
		// ids.
		AppUtils.putString("pref_comment_reminder_comment", new Gson().toJson(data), context);
		ReminderManager manager = new ReminderManager(context);

		// Each pop pairs the store name and the product id at the same list position, starting
		// with the first.
		ReminderManager.ReminderItem first = manager.popReminder();
		ReminderManager.ReminderItem second = manager.popReminder();

		assertEquals(Arrays.asList("麵店", "p1", "咖啡館", "p2"),
				Arrays.asList(first.storeName, first.productId, second.storeName, second.productId));
		// Once both entries are taken, popReminder still returns an item rather than null, but its
		// product id is null.
		assertNull(manager.popReminder().productId);
	}
}
