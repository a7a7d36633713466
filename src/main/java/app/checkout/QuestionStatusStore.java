/*
 * Records which question ids are completed, as a JSON array stored under
 * "pref_question_list_status". Gson decodes the array into a Set<String>, and all access goes
 * through the single shared instance created when the class loads.
 */
package app.checkout;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

import java.lang.reflect.Type;
import java.util.Set;

public class QuestionStatusStore {

	private final static QuestionStatusStore instance = new QuestionStatusStore();

	private String tag;
	private Gson mJsonHelper;
	private Type setType;

	private QuestionStatusStore() {
		tag = QuestionStatusStore.class.getSimpleName();
		mJsonHelper = new Gson();
		// The anonymous TypeToken subclass keeps the Set<String> generic type so that Gson can
		// build a set of strings.
		setType = new TypeToken<Set<String>>() {
		}.getType();
	}

	public static QuestionStatusStore getInstance() {
		return instance;
	}

	public boolean isQuestionCompleted(Context ctx, String questionId) {
		String json = AppUtils.getString("pref_question_list_status", "[]", ctx);
		Logger.debug(tag, CallerTag.get() + json);
		// When the "[]" default comes back, the set is empty and every id reads as not completed.
		Set<String> mStatus = mJsonHelper.fromJson(json, setType);
		return mStatus.contains(questionId);
	}

	public void markQuestionCompleted(Context ctx, String questionId) {
		String json = AppUtils.getString("pref_question_list_status", "[]", ctx);
		// Reads, adds and writes back the set; adding an id already present leaves the set
		// unchanged and only rewrites the same JSON.
		Set<String> mStatus = mJsonHelper.fromJson(json, setType);
		mStatus.add(questionId);
		AppUtils.putString("pref_question_list_status", mJsonHelper.toJson(mStatus, setType), ctx);
	}
}
