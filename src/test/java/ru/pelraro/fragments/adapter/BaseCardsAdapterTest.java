/*
 * Drives BaseCardsAdapter through a real RecyclerView under Robolectric. A minimal subclass
 * supplies fixed-size views, setUp attaches it to a vertical list, and layOut measures and lays
 * out that list so card views exist to be tapped. The tests then check that a tap hands the
 * listener both the card and its view, that setCards replaces the list, and that a tap with no
 * listener has no effect.
 */
package ru.pelraro.fragments.adapter;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseCardsAdapterTest {

    /**
     * Smallest concrete adapter: it builds a blank 100x100 view per card and derives item ids from
     * the cards.
     */
    private static class TextCardsAdapter extends BaseCardsAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View card = new View(parent.getContext());
            // A fixed height lets the 800 px tall list in layOut hold up to eight cards, so every
            // card of these tests gets a child view.
            card.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
            return new RecyclerView.ViewHolder(card) {
            };
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the card's hashCode, so two equal cards would share an id.
            return getItem(position).hashCode();
        }
    }

    /**
     * Filled by the test listener with the card and then the view, in that order; it stays empty
     * when no listener runs.
     */
    private final List<Object> tapped = new ArrayList<>();
    private TextCardsAdapter adapter;
    private RecyclerView list;

    @Before
    public void setUp() {
        adapter = new TextCardsAdapter();
        list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
    }

    /**
     * Without an exact measure and layout pass the RecyclerView creates no children and getChildAt
     * returns null.
     */
    private void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
    }

    @Test
    public void tapHandsTheCardAndItsViewToTheListener() {
        adapter.setClickListener(new ViewBinder<String>() {
            @Override
            public void bind(String card, View view) {
                tapped.add(card);
                tapped.add(view);
            }
        });
        adapter.setCards(Arrays.asList("first", "second"));
        layOut();

        // LinearLayoutManager places cards top to bottom in adapter order, so child 1 is the view
        // bound to "second".
        View second = list.getChildAt(1);
        second.performClick();

        assertEquals(2, tapped.size());
        assertEquals("second", tapped.get(0));
        assertSame(second, tapped.get(1));
    }

    @Test
    public void newCardsReplaceTheOldOnes() {
        adapter.setCards(Arrays.asList("a", "b", "c"));
        // Three cards and then one leave a count of one, so the second call replaces the list
        // rather than adding to it.
        adapter.setCards(Arrays.asList("d"));

        assertEquals(1, adapter.getItemCount());
        assertEquals("d", adapter.getItem(0));
    }

    @Test
    public void tapWithoutListenerDoesNothing() {
        adapter.setCards(Arrays.asList("only"));
        layOut();

        // No listener was set, so the click must neither throw nor record anything.
        list.getChildAt(0).performClick();

        assertEquals(0, tapped.size());
    }
}
