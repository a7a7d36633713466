package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.texts;
import static testutil.AppHost.started;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Search: a keyword, a hot key or a history entry opens the backend's results; the key is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "h4000dp")
public class SearchJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** The app from its launcher (the splash loads the hot keys), and the home tab's search icon. */
    private SearchActivity openSearch() {
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.search_icon));
        return Robolectric.buildActivity(SearchActivity.class, started(main, SearchActivity.class)).setup().get();
    }

    @Test
    public void keywordOpensResultsAndIsKeptInHistory() throws Exception {
        SearchActivity search = openSearch();
        EditText input = search.findViewById(R.id.search_input);
        input.setText("咖啡");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = started(search, SearchResultActivity.class);
        assertEquals("咖啡", results.getStringExtra("search_key"));

        ActivityController<SearchResultActivity> shown = Robolectric.buildActivity(SearchResultActivity.class, results).setup();
        RecyclerView list = shown.get().findViewById(R.id.recycle_view);
        idleUntil(() -> texts(list, R.id.product_name).size() == 2);
        assertEquals(List.of("手沖咖啡兌換券", "咖啡十杯卡"), texts(list, R.id.product_name));
        // a second on the results: the first page fits on screen, so the list asks for the next one
        long until = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(1, host.backend.table("searches").size());
        assertEquals("咖啡", ((TextView) shown.get().findViewById(R.id.toolbar_title)).getText().toString());

        // Back from the results, the key heads the history; tapping it searches again.
        shadowOf(search).receiveResult(results, Activity.RESULT_OK, null);
        LinearLayout history = search.findViewById(R.id.seach_key_panel);
        assertEquals(1, history.getChildCount());
        assertEquals("咖啡", ((TextView) history.getChildAt(0).findViewById(R.id.search_key_text_view)).getText().toString());
        history.getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals("咖啡", started(search, SearchResultActivity.class).getStringExtra("search_key"));

        // The history is in the local database, so a new search screen shows it too.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(1, ((LinearLayout) again.findViewById(R.id.seach_key_panel)).getChildCount());
    }

    @Test
    public void hotKeyOpensItsResults() throws Exception {
        SearchActivity search = openSearch();
        GridView grid = search.findViewById(R.id.gridview);
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("咖啡", ((TextView) first).getText().toString());
        first.performClick();
        assertEquals("咖啡", started(search, SearchResultActivity.class).getStringExtra("search_key"));
    }

    @Test
    public void emptyKeywordStartsNoSearch() throws Exception {
        SearchActivity search = openSearch();
        EditText input = search.findViewById(R.id.search_input);
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
