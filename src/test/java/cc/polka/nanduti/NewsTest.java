/*
 * Robolectric tests for a news section list and the post detail screen: paging, pull to refresh,
 * rows bound to incomplete posts, failed loads with retry, revisiting sections, opening posts,
 * sharing, and playing post audio. The helpers drive the drawer, scroll, count Volley threads and
 * advance the main looper. Tests that turn the stub server off turn it back on in finally. The
 * last two tests depend on the first audio post of the opening section.
 */
package cc.polka.nanduti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import polka.etc.Commons;
import stubserver.Host;
import stubserver.StubServer;

/** A news section (NewsList) and the post detail (NewsExtendedView). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends Host {

    private static String header(NewsList list) {
        // Reads the cover title shown in the list's header view.
        return ((TextView) list.header.findViewById(R.id.title_portada)).getText().toString();
    }

    private static NewsList choose(final MainActivity main, int entry) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
        // Each drawer item is a map holding the slug of its section.
        final Object slug = ((HashMap) menu.getItemAtPosition(entry)).get("slug");
        // The wait ends when the section shown has this slug and has either loaded a page (page >
        // 0) or shows its empty panel. A failed or empty load therefore ends it too.
        idleUntil(() -> section(main).getView() != null && slug.equals(((NewsList) section(main)).slug)
                && (((NewsList) section(main)).page > 0 || ((NewsList) section(main)).emptyPanel.getVisibility() == View.VISIBLE));
        return (NewsList) section(main);
    }

    private static void scrollToEnd(final NewsList list) throws Exception {
        final int count = list.adapter.getCount();
        // Selects the last list position, then waits until the adapter holds more items than
        // before.
        list.getListView().setSelection(list.getListView().getCount() - 1);
        idleUntil(() -> list.adapter.getCount() > count);
    }

    private static long volleyThreads() {
        // Each Volley queue starts its own NetworkDispatcher threads, so an unchanged count means
        // no new queue was created.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void sectionFillsHeaderAndListPagesAndRefreshes() throws Exception {
        MainActivity main = launch();
        NewsList list = (NewsList) section(main);
        long threads = volleyThreads();
        // The first page gives 4 posts in the adapter and page 1.
        assertEquals(4, list.adapter.getCount());
        assertEquals(1, list.page);
        String first = header(list);

        scrollToEnd(list);
        assertEquals(2, list.page);
        // A later page adds all its posts to the list and leaves the header alone.
        assertEquals(9, list.adapter.getCount());
        assertEquals(first, header(list));
        // That page was full: paging stays on until the empty page after it.
        assertEquals(1, list.getListView().getFooterViewsCount());
        // Selecting the end again loads page 3. That page is empty, so the paging footer goes
        // away.
        list.getListView().setSelection(list.getListView().getCount() - 1);
        idleUntil(() -> list.page == 3);
        assertEquals(0, list.getListView().getFooterViewsCount());

        // The refresh listener is private, so reflection is used to fetch it and call onRefresh as
        // a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.refreshLayout)).onRefresh();
        idleUntil(() -> list.page == 1);
        // A refresh starts again from page 1 with the first page's 4 posts and the same cover.
        assertEquals(4, list.adapter.getCount());
        assertEquals(first, header(list));
        // Pages and a refresh go through the app's one queue.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void postsWithoutPictureSizeCategoryOrExtrasStillShow() throws Exception {
        MainActivity main = launch();
        NewsList list = (NewsList) section(main);
        // A post with an empty excerpt, an empty terms object and a featured image with no sizes.
        JSONObject post = new JSONObject().put("format", "standard").put("modified", "2024-03-05T10:30:00").put("link", "http://www.radio-news.example/p")
                .put("title", "Solo texto").put("excerpt", "").put("content", "<p>Texto</p>").put("terms", new JSONObject())
                .put("featured_image", new JSONObject().put("attachment_meta", new JSONObject().put("sizes", new JSONObject())));
        // The adapter creates a row view, and onAdapterCreatedView binds it to the built post.
        View row = list.adapter.getView(0, null, list.getListView());
        list.onAdapterCreatedView(0, row, post);
        assertEquals("Solo texto", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A recycled row bound to a post that lacks its keys keeps nothing of the last one.
        list.onAdapterCreatedView(0, row, new JSONObject());
        assertEquals("", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // The same bare post also works as the cover, and tapping it opens the detail screen.
        list.setHeader(post);
        assertEquals("Solo texto", header(list));
        list.header.performClick();
        NewsExtendedView view = next(main);
        assertTrue(shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Solo texto"));
    }

    @Test
    public void failedLoadShowsRetryThatLoads() throws Exception {
        MainActivity main = launch();
        // The server stays off only while entry 1 is chosen. The finally block turns it back on
        // before the retry.
        StubServer.setAvailable(false);
        NewsList list;
        try {
            list = choose(main, 1);
            assertEquals(View.VISIBLE, list.emptyPanel.getVisibility());
            // After the failure the empty panel shows and the loading indicator is hidden.
            assertEquals(View.GONE, list.loader.getVisibility());
        } finally {
            StubServer.setAvailable(true);
        }
        // The retry in the empty panel loads the section again. Posts arrive, the panel hides and
        // the cover is filled.
        list.emptyPanel.findViewById(R.id.btn_retry).performClick();
        final NewsList section = list;
        idleUntil(() -> section.adapter.getCount() > 0);
        assertEquals(View.GONE, list.emptyPanel.getVisibility());
        assertFalse(header(list).isEmpty());
    }

    @Test
    public void revisitedSectionShowsItsPostsAndPages() throws Exception {
        MainActivity main = launch();
        NewsList a = (NewsList) section(main);
        String title = header(a);
        // Three posts fill no page: no paging footer.
        assertEquals(0, choose(main, 1).getListView().getFooterViewsCount());
        // Entry 2 is a section with no posts.
        NewsList empty = choose(main, 2);
        // Going back to entry 0 returns the same fragment instance, so its posts and page are
        // kept.
        assertTrue(choose(main, 0) == a);
        assertEquals(title, header(a));
        assertEquals(4, a.adapter.getCount());
        // The first section still has its paging footer, so scrolling can fetch more.
        assertEquals(1, a.getListView().getFooterViewsCount());
        scrollToEnd(a);
        assertFalse(header(choose(main, 1)).isEmpty());
        // A revisited section asks for nothing by itself, and the empty one still shows nothing.
        assertTrue(choose(main, 2) == empty);
        // A second of real time passes, enough for a request to land if one had been made.
        final long until = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(1, empty.page);
        // Page stays 1 and the empty section's list stays hidden.
        assertEquals(View.GONE, empty.getListView().getVisibility());
    }

    @Test
    public void tappingHeaderOrRowOpensThePost() throws Exception {
        MainActivity main = launch();
        NewsList list = (NewsList) section(main);
        list.header.performClick();
        NewsExtendedView cover = next(main);
        // The header passes the cover post to the detail screen as JSON text in the "json" extra.
        assertEquals(header(list), new JSONObject(cover.getIntent().getStringExtra("json")).getString("title"));
        // The cover is an audio post: it opens with its player, whichever row was opened last.
        assertEquals(View.VISIBLE, cover.findViewById(R.id.reproductor_lay).getVisibility());

        // List positions are one ahead of adapter positions, so list row n opens adapter item n -
        // 1.
        for (int row = 1; row <= list.adapter.getCount(); row++) {
            list.getListView().performItemClick(null, row, row);
            Intent open = shadowOf(main).getNextStartedActivity();
            JSONObject post = new JSONObject(open.getStringExtra("json"));
            assertEquals(list.adapter.getItem(row - 1).toString(), post.toString());
            // The "audio" extra is true exactly when the post's format is "audio".
            assertEquals(post.getString("format").equals("audio"), open.getBooleanExtra("audio", false));
            list.header.performClick();
            assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("audio", false));
        }
    }

    /** Opens the first audio post of the section on screen, as a tap on its row does. */
    private static ActivityController<NewsExtendedView> openAudioPost(MainActivity main) throws Exception {
        NewsList list = (NewsList) section(main);
        // Returns at the first row whose post format is "audio", counting rows as the list does.
        for (int row = 1; ; row++) {
            if (((JSONObject) list.adapter.getItem(row - 1)).getString("format").equals("audio")) {
                list.getListView().performItemClick(null, row, row);
                // Builds the detail screen from the intent that MainActivity started, and setup()
                // takes it through create, start and resume.
                return Robolectric.buildActivity(NewsExtendedView.class, shadowOf(main).getNextStartedActivity()).setup();
            }
        }
    }

    private static String elapsed(NewsExtendedView view, long playMillis) {
        // Advances the main looper's clock by playMillis and runs the tasks that fall due, such as
        // the playback timer.
        shadowOf(Looper.getMainLooper()).idleFor(playMillis, TimeUnit.MILLISECONDS);
        // Reads the elapsed-time label, which shows whole seconds as HH:MM:SS (3500 ms shows
        // 00:00:03).
        return ((TextView) view.findViewById(R.id.inicio)).getText().toString();
    }

    @Test
    public void postPageSharesAndPlaysItsAudio() throws Exception {
        ActivityController<NewsExtendedView> page = openAudioPost(launch());
        final NewsExtendedView view = page.get();
        JSONObject post = new JSONObject(view.getIntent().getStringExtra("json"));
        // The HTML loaded into the web view holds the formatted date, title, audio URL, first
        // category, excerpt and content.
        String html = shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(Commons.dateFormatter(post.getString("modified"))));
        assertTrue(html.contains(post.getString("title")));
        assertTrue(html.contains(post.getJSONObject("featured_image").getJSONObject("attachment_meta").getJSONObject("sizes").getJSONObject("audioPlayer").getString("url")));
        assertTrue(html.contains(post.getJSONObject("terms").getJSONArray("category").getJSONObject(0).getString("name")));
        assertTrue(html.contains(post.getString("excerpt")));
        assertTrue(html.contains(post.getString("content")));

        view.findViewById(R.id.share).performClick();
        // Share starts a chooser, and the share intent inside it carries the title as subject and
        // the link as text.
        Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(post.getString("title"), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(post.getString("link"), share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(View.VISIBLE, view.findViewById(R.id.reproductor_lay).getVisibility());
        // The play button is enabled only once the player is ready.
        idleUntil(() -> view.findViewById(R.id.btn_play).isEnabled());
        view.findViewById(R.id.btn_play).performClick();
        assertTrue(view.mediaPlayer.isPlaying());
        // 3.5 s of play shows 00:00:03.
        assertEquals("00:00:03", elapsed(view, 3500));
        view.findViewById(R.id.btn_play).performClick();
        // A second tap on the same button pauses.
        assertFalse(view.mediaPlayer.isPlaying());
        // A quick pause and play keeps one clock.
        view.findViewById(R.id.btn_play).performClick();
        // 3 s plus 3 s more shows 00:00:06, so the pause did not reset the count and no second
        // clock was added.
        assertEquals("00:00:06", elapsed(view, 3000));
        // Played to its end of 60 s, a replay counts from its own start.
        elapsed(view, 60000);
        // After its full length the player stops by itself.
        assertFalse(view.mediaPlayer.isPlaying());
        view.findViewById(R.id.btn_play).performClick();
        assertEquals("00:00:02", elapsed(view, 2500));
        // Leaving the post releases its player.
        page.pause().stop().destroy();
        // END is the state a MediaPlayer enters after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(view.mediaPlayer).getState());
    }

    @Test
    public void postAudioIsRefusedWhileTheRadioPlays() throws Exception {
        ActivityController<NewsExtendedView> page = openAudioPost(launch());
        final NewsExtendedView view = page.get();
        final AppDelegate app = AppDelegate.shared();
        // Starts the app-wide radio player, which is separate from the post's own player.
        app.initializeRadioStream();
        idleUntil(() -> view.findViewById(R.id.btn_play).isEnabled());
        app.mediaPlayer.start();
        view.findViewById(R.id.btn_play).performClick();
        assertFalse(view.mediaPlayer.isPlaying());
        // With the radio playing, a tap on play leaves the post player stopped and shows an alert
        // instead.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Leaving the post only pauses it: no alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        page.pause().stop();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
