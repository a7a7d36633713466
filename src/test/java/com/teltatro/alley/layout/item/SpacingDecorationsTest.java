/*
 * Calls GridSpacingDecoration and EdgeSpacingDecoration's getItemOffsets directly on detached
 * views and checks the offsets they write. No layout runs, so each test gives the parent
 * RecyclerView an override that reads a view's position from its tag. The grid test also gives
 * each view LayoutParams that report the same position.
 */
package com.teltatro.alley.layout.item;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpacingDecorationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gridColumnsShareTheSpacingSoEveryGapIsEqual() {
        // Detached views have no adapter position, so the tag stands in as the position the
        // decoration asks for.
        RecyclerView parent = new RecyclerView(context) {
            @Override public int getChildAdapterPosition(View child) { return (Integer) child.getTag(); }
        };
        parent.layout(0, 0, 1000, 1000);
        GridSpacingDecoration decoration = new GridSpacingDecoration(30, 3);
        // With spacing 30 over 3 columns, column c gets left 10c and right 30 - 10(c + 1): 0/20,
        // 10/10 and 20/0. Adjacent columns then add up to 30, 20 + 10 and 10 + 20. Position 3
        // starts the second row, so it gets top 30.
        String[] expected = {"0 0 20", "0 10 10", "0 20 0", "30 0 20"};
        for (int position = 0; position < expected.length; position++) {
            View child = new View(context);
            // The params report the same tag-based position, for decoration code that asks the
            // LayoutParams instead of the parent.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                @Override public int getViewAdapterPosition() { return (Integer) child.getTag(); }
            };
            child.setTag(position);
            child.setLayoutParams(params);
            Rect out = new Rect();
            decoration.getItemOffsets(out, child, parent, new RecyclerView.State());
            assertEquals(expected[position], out.top + " " + out.left + " " + out.right);
        }
    }

    @Test
    public void edgeSpacingAddsTheRightSpaceOnlyAfterTheLastItem() {
        RecyclerView parent = new RecyclerView(context) {
            @Override public int getChildAdapterPosition(View child) { return (Integer) child.getTag(); }
        };
        // The adapter only has to report three items, so position 2 counts as the last one.
        parent.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 3; }
        });
        EdgeSpacingDecoration decoration = new EdgeSpacingDecoration(8);
        View middle = new View(context);
        middle.setTag(1);
        View last = new View(context);
        last.setTag(2);
        Rect out = new Rect();

        decoration.getItemOffsets(out, middle, parent, new RecyclerView.State());
        // A middle item gets only the left space of 8.
        assertEquals(new Rect(8, 0, 0, 0), out);
        decoration.getItemOffsets(out, last, parent, new RecyclerView.State());
        // The same Rect is reused, and the last item gets 8 on both left and right.
        assertEquals(new Rect(8, 0, 8, 0), out);
    }
}
