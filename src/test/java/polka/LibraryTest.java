/*
 * Robolectric tests exercise the polka helper library the way the app's code uses it, each
 * building its objects on the application context. Results are checked through public calls and
 * through the callbacks the objects fire. The pager and paginator are fed hand-made touch events
 * and scroll positions, so their expected values follow from the numbers passed in.
 */
package polka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import cc.polka.nanduti.AppDelegate;
import cc.polka.nanduti.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polka.adapters.PLKGridViewAdapter;
import polka.adapters.PLKListViewAdapter;
import polka.adapters.PLKPagerAdapter;
import polka.database.PLKDatabase;
import polka.etc.Commons;
import polka.ui.scroll.PLKHorizontalScrollPager;
import polka.ui.scroll.PLKScrollViewPaginator;
import polka.utils.MultipartRequest;

/** The helper library's classes, as the app's code calls them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void databaseCreatesItsTablesAndSelectsTypedColumns() {
        // The listener supplies the schema statements that create runs, so it is set first; the
        // column defaults give one value of each SQLite storage class, a NULL and an integer too
        // wide for 32 bits.
        PLKDatabase.setConnectionListener(() -> new ArrayList<>(Arrays.asList(
                "CREATE TABLE item (i INTEGER DEFAULT 7, f REAL DEFAULT 2.5, s TEXT DEFAULT 'siete', b BLOB DEFAULT x'0102', n TEXT, t INTEGER DEFAULT 1700000000000)")));
        PLKDatabase db = PLKDatabase.create(context);
        db.execute("INSERT INTO item DEFAULT VALUES");
        ArrayList row = db.select("SELECT i, f, s, b, n, t FROM item").get(0);
        // INTEGER comes back as Long and REAL as Float rather than Double, so 7 is 7L and 2.5 is
        // 2.5f.
        assertEquals(Arrays.asList(7L, 2.5f, "siete"), row.subList(0, 3));
        // The blob literal x'0102' arrives as the two bytes 1 and 2.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) row.get(3));
        assertNull(row.get(4));
        // A millisecond timestamp keeps all its digits.
        assertEquals(1700000000000L, row.get(5));
        db.close();
    }

    @Test
    public void adaptersBindTheirItemsAndClear() {
        final List<String> calls = new ArrayList<>();
        // onAdapterCreateView is expected only when a row is inflated, onAdapterCreatedView on
        // every bind.
        PLKListViewAdapter.Listener listener = new PLKListViewAdapter.Listener() {
            public void onAdapterCreateView(int position, View view, Object item) { calls.add("create " + item); }
            public void onAdapterCreatedView(int position, View view, Object item) { calls.add("bind " + item); }
        };
        PLKListViewAdapter list = new PLKListViewAdapter(context, R.layout.programacion_cell, listener);
        list.add("a");
        list.add("b");
        // With no view to reuse, "b" is inflated and then bound.
        View row = list.getView(1, null, new FrameLayout(context));
        // Passing that row back as the recycled view, "a" is only bound, giving the three calls
        // asserted next.
        list.getView(0, row, new FrameLayout(context));
        assertEquals(Arrays.asList("create b", "bind b", "bind a"), calls);
        list.clear();
        assertEquals(0, list.getCount());

        PLKGridViewAdapter grid = new PLKGridViewAdapter(context, R.layout.programacion_cell);
        grid.add("a");
        assertEquals("a", grid.getItem(0));
        grid.clear();
        assertEquals(0, grid.getCount());

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PLKPagerAdapter pager = new PLKPagerAdapter(activity, R.layout.programacion_cell, (position, view, item) -> calls.add("page " + item));
        pager.add("p");
        FrameLayout container = new FrameLayout(context);
        // Instantiating adds the page's view to the container as child 0 and returns the object
        // that identifies the page.
        Object page = pager.instantiateItem(container, 0);
        assertTrue(pager.isViewFromObject(container.getChildAt(0), page));
        assertEquals("page p", calls.get(calls.size() - 1));
        pager.destroyItem(container, 0, page);
        assertEquals(0, container.getChildCount());
        // A page whose layout is a single plain view goes as well.
        pager.destroyItem(container, 0, new View(context));
    }

    @Test
    public void paginatorLoadsNearTheEndOnlyWhenEnabledAndIdle() {
        final int[] loads = {0};
        ListView list = new ListView(context);
        // The callback counts loads; the footer layout is added under the list while loading.
        PLKScrollViewPaginator paginator = new PLKScrollViewPaginator(context, list, R.layout.paginate_footer_view, () -> loads[0]++);
        // An empty list loads at once.
        assertEquals(1, loads[0]);
        // Rows 14 to 18 of 20 reach the end, yet no load follows while the first load has not been
        // stopped.
        paginator.onScroll(list, 14, 5, 20);
        assertEquals(1, loads[0]);
        paginator.stopLoading();
        // After stopLoading, rows 0 to 4 of 20 are far from the end, so nothing loads.
        paginator.onScroll(list, 0, 5, 20);
        assertEquals(1, loads[0]);
        paginator.setEnabled(false);
        // Disabling removes the footer, and even rows 15 to 19 of 20 then load nothing.
        assertEquals(0, list.getFooterViewsCount());
        paginator.onScroll(list, 15, 5, 20);
        assertEquals(1, loads[0]);
        paginator.setEnabled(true);
        // Enabled again, 13 + 5 = 18 of 20 counts as near the end and loads a second time.
        paginator.onScroll(list, 13, 5, 20);
        assertEquals(2, loads[0]);
    }

    /**
     * Presses and holds at the start point, drags to the end point over a second and lifts there;
     * moving from higher to lower x goes toward later pages.
     */
    private static void swipe(View pager, float from, float to) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, from, 5, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, to, 5, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, to, 5, 0));
    }

    @Test
    public void horizontalPagerScrollsByWholePagesClampedAtTheEnds() {
        final List<Integer> pages = new ArrayList<>();
        PLKHorizontalScrollPager pager = new PLKHorizontalScrollPager(context);
        // One 300-pixel child in a 100-pixel viewport makes three pages of 100 pixels, matching
        // initialize(3).
        pager.addView(new View(context), new FrameLayout.LayoutParams(300, 50));
        pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 100, 50);
        pager.setListener(pages::add);
        pager.initialize(3);

        pager.scrollToPage(2);
        assertEquals(Integer.valueOf(2), pages.get(pages.size() - 1));
        // Already on the last page, a drag toward later pages is clamped and page 2 stays.
        swipe(pager, 90, 10);
        assertEquals(Integer.valueOf(2), pages.get(pages.size() - 1));
        swipe(pager, 10, 90);
        assertEquals(Integer.valueOf(1), pages.get(pages.size() - 1));
        // A 5-pixel drag is too short to turn the page.
        swipe(pager, 50, 45);
        assertEquals(Integer.valueOf(1), pages.get(pages.size() - 1));
        // A tap after a swipe keeps the page.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 5, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 5, 0));
        assertEquals(Integer.valueOf(1), pages.get(pages.size() - 1));
        swipe(pager, 10, 90);
        // The first of these two swipes reaches page 0; the second would go below it and is
        // clamped.
        swipe(pager, 10, 90);
        assertEquals(Integer.valueOf(0), pages.get(pages.size() - 1));
    }

    @Test
    public void commonsFormatsPostDates() {
        // A year-month-day timestamp with a T becomes day-month-year with a space, the time kept.
        assertEquals("05-03-2024 14:07:09", Commons.dateFormatter("2024-03-05T14:07:09"));
        // Text that does not parse as that pattern comes back unchanged.
        assertEquals("5 de marzo", Commons.dateFormatter("5 de marzo"));
    }

    @Test
    public void relatedPostsSkipTheGivenIdAndStopAtMaxNews() throws Exception {
        JSONArray posts = new JSONArray();
        for (int id = 1; id <= 5; id++) {
            posts.put(new JSONObject().put("id", id));
        }
        AppDelegate.setJSONCacheArray(posts);
        // Up to 2 posts other than id 3; with 10 allowed, all 4 others come back, as only five are
        // cached.
        JSONArray related = AppDelegate.getRandomForPosts(3, 2);
        assertEquals(2, related.length());
        related = AppDelegate.getRandomForPosts(3, 10);
        assertEquals(4, related.length());
        for (int i = 0; i < related.length(); i++) {
            assertTrue(related.getJSONObject(i).getInt("id") != 3);
        }
    }

    @Test
    public void multipartBodyHoldsEachFieldAndTheFile() throws Exception {
        File file = new File(context.getCacheDir(), "voz.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("audio".getBytes("UTF-8"));
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", "t1");
        MultipartRequest request = new MultipartRequest("https://www.radio.example/wp-admin/qpupload", null, null, file, params);
        // The request makes up its boundary, so it is read back from the content type to build the
        // expected body.
        String boundary = request.getBodyContentType().split("boundary=")[1];
        assertTrue(request.getBodyContentType().startsWith("multipart/form-data"));
        // Each field is its own part, then the file as a part named "file" with its file name and
        // an octet-stream type, and the closing delimiter ends in "--"; StubServer's upload
        // handler splits this layout and needs the "token" field to accept it.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\nt1\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voz.mp4\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\naudio\r\n--" + boundary + "--\r\n", new String(request.getBody(), "UTF-8"));
    }
}
