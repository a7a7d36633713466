/*
 * Shows a search screen with stored past keywords as tappable rows and a grid of recommended
 * keywords. Typed searches, history rows and recommendations all go through startSearch, which
 * opens SearchResultActivity with request code 7. When that returns RESULT_OK, refreshHistory
 * rereads the stored keywords. The context field must be set before bindViews, because the adapter
 * and the row inflater use it.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.teltatro.alley.data.DBManger;
import com.teltatro.alley.layout.item.ExpandableHeightGridView;

import java.util.ArrayList;

import analytics.Analytics;
import analytics.EventTracker;

public class SearchActivity extends BaseActivity {
	private LinearLayout keyPanel;
	/**
	 * Set to this in onCreate before bindViews, because the adapter and refreshHistory's inflater
	 * are built from it.
	 */
	private Context context;
	private ArrayList<String> searchKeys = new ArrayList<>();
	private RecommendAdapter recommendAdapter;
	private EditText searchInput;
	private ExpandableHeightGridView resultGrid;

	/**
	 * Deletes stored keywords and redraws, so the panel ends up empty.
	 */
	private void clearSearchHistory() {
		DBManger.instance().cleanSearchKey();
		refreshHistory();
	}

	private void refreshHistory() {
		// Both the list and the panel are reset, so repeated refreshes never duplicate rows.
		searchKeys.clear();

		if (keyPanel.getChildCount() > 0) {
			keyPanel.removeAllViews();
		}

		// read search key
		Cursor cursor = DBManger.instance().getSearchKey();
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after-last, so the loop adds nothing and no
			// rows are drawn.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				searchKeys.add(cursor.getString(cursor.getColumnIndex("key")));
				cursor.moveToNext();
			}
			cursor.close();

			// add to list
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE
					);
			View view;
			TextView textView;
			int viewHeight;

			for (final String key : searchKeys) {
				view = inflater.inflate(R.layout.search_item_view, null);
				// Converts 35dp to pixels for a fixed row height; at density 2.0 that is 70px.
				viewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
						getResources().getDisplayMetrics());

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT ,
						LinearLayout.LayoutParams.WRAP_CONTENT );
				lp.height = viewHeight;
				view.setLayoutParams(lp);

				textView = view.findViewById(R.id.search_key_text_view);
				textView.setText(key);

				view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.trackEvent(
								getString(R.string.ga_category_display),
								getString(R.string.ga_action_search),
								getString(R.string.ga_label_search_history));

						// key is the loop's final variable, so each row searches its own keyword.
						startSearch(key);

						EventTracker.logSearch(key, "歷史搜尋");
					}
				});

				keyPanel.addView(view);
			}
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			setTitle(getString(R.string.title_search));
		}
	}

	public  void loadRecommendKeys() {
		ArrayList<String> keys = getSearchHistory();
		// A null or empty result leaves the adapter's keys unset, so getCount is 0 and the grid
		// shows its empty view.
		if (keys != null && keys.size() > 0) {
			recommendAdapter.setKeys(keys);
		}
	}

	public void bindViews() {
		keyPanel = findViewById(R.id.seach_key_panel);

		resultGrid = findViewById(R.id.gridview);
		resultGrid.setEmptyView(findViewById(R.id.empty));

		recommendAdapter = new RecommendAdapter(context);
		resultGrid.setAdapter(recommendAdapter);

		searchInput = findViewById(R.id.search_input);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				String key = searchInput.getText().toString();
				// Empty text or any other IME action returns false, leaving the event to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && key.length() > 0) {
					Analytics.trackEvent(
							getString(R.string.ga_category_display),
							getString(R.string.ga_action_search),
							getString(R.string.ga_label_search_keyword));

					startSearch(key);

					EventTracker.logSearch(key, "關鍵字搜尋");
					return true;
				} else {
					return false;
				}
			}
		});

		findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearSearchHistory();
			}
		});

		refreshHistory();
	}

	/**
	 * The keyword doubles as the result screen's title.
	 */
	public void startSearch(String key) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("search_key", key);
		intent.putExtra("title", key);
		startActivityForResult(intent, 7);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 7 && resultCode == RESULT_OK) {
			refreshHistory();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		context = this;

		setupToolbar();
		bindViews();
		loadRecommendKeys();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Feeds the recommended-keyword grid; the keys stay null until setKeys runs.
	 */
	public class RecommendAdapter extends BaseAdapter {

	    private LayoutInflater inflater = null;
	    private ArrayList<String> keys;

	    public RecommendAdapter(Context context) {
	        inflater = (LayoutInflater)context.getSystemService(
	        		Context.LAYOUT_INFLATER_SERVICE
        		);
	    }

	    @Override
	    public String getItem(int position) {
	    	return keys.get(position);
	    }

	    public void setKeys(ArrayList<String> keys) {
	    	this.keys = keys;
	    	this.notifyDataSetChanged();
	    }

	    @Override
	    public int getCount() {
	    	return keys == null ? 0 : keys.size();
	    }

	    @Override
	    public long getItemId(int position) {
	    	return position;
	    }

	    /**
	     * Recycles views through a ViewHolder kept in the tag. The click listener is replaced on
	     * each bind, so a recycled button always searches its current position.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        ViewHolder holder;
	        if(view == null) {
	        	view = this.inflater.inflate(R.layout.search_recommend_item, parent, false);
	            holder = new ViewHolder();
	            holder.button = view.findViewById(R.id.search_recommend_button);
	            view.setTag(holder);
	        } else {
	        	holder = (ViewHolder)view.getTag();
	        }

	        holder.button.setText(getItem(position));
	        holder.button.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		Analytics.trackEvent(
	        				getString(R.string.ga_category_display),
					        getString(R.string.ga_action_search),
					        getString(R.string.ga_label_search_hot_key));

					String key = getItem(position);
					startSearch(key);

					EventTracker.logSearch(key, "建議搜尋");
				}
			});

	 		return view;
		}

		private class ViewHolder {
	    	public Button button;
	    }
	}
}
