/*
 * Attaches a bounce over-scroll effect to a RecyclerView, using the vertical or the horizontal
 * decorator depending on the orientation code.
 */
package app.checkout;

import androidx.recyclerview.widget.RecyclerView;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class TouchHelperFactory {
	public static IOverScrollDecor create(RecyclerView recyclerView, int orientation) {
		switch (orientation) {
		case 0 : // vertical
			return new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView));
		case 1 : // horizontal
			return new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView));
		// Any other code is rejected rather than falling back to a direction.
		default :
			throw new IllegalArgumentException("orientation");
		}
	}
}
