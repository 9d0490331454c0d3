/*
 * Drives the news section of the app through Robolectric: the news list and its unread counters,
 * the story pager, marking everything read, loading and pull-to-refresh against a test server, the
 * cleaning and trimming of stored news, and the in-app browser's back key. Every test starts from
 * AppHost.setUp and reaches its screens through AppHost. AppHost.frames is called after each pager
 * move or click, before the views are read. The unread count is checked in three places that must
 * agree: the screen title, the drawer row and Db.getNotReadNewsCount.
 */
package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.api.response.NewsResponse;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void theNewsOfTheChosenLanguagesCountTheUnreadUntilReadOrAllMarkedRead() throws Exception {
        Prefs.initializeInstance(RuntimeEnvironment.getApplication());
        // Two news languages, each followed by a semicolon. With both on, the list holds the
        // stories of both languages, with row 0 in English and row 1 in German.
        Prefs.getInstance().setApiNewsLocale("en;de;");
        MainActivity main = AppHost.startAt(3);
        ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);

        ListView list = (ListView) main.findViewById(R.id.news_list);
        List<String> rows = AppHost.rows(list);
        assertEquals(8, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Bianchi fastest in Montreal practice | "));
        assertTrue(rows.get(1), rows.get(1).startsWith("Weber optimistisch vor Kanada | "));
        // Eight unread stories, so the title shows the count in parentheses. The drawer's news row
        // at index 3 shows the same text with a trailing space.
        assertEquals("News ( 8 )", main.getTitle().toString());
        assertEquals("News ( 8 ) ", AppHost.rows(menu).get(3));

        // Tapping row 1 opens the story pager on that story. Showing a story marks it read, so the
        // title drops from 8 to 7.
        AppHost.tap(list, 1);
        Activity story = AppHost.openStarted(main);
        AppHost.frames(story);
        ViewPager pager = (ViewPager) story.findViewById(R.id.pager);
        assertEquals("Weber optimistisch vor Kanada", ((TextView) shown(pager).findViewById(R.id.news_info_title)).getText().toString());
        assertEquals("News ( 7 )", story.getTitle().toString());
        // Moving to page 2 shows one more story, so 7 becomes 6, and the stored unread count
        // agrees with the title.
        pager.setCurrentItem(2, false);
        AppHost.frames(story);
        assertEquals("News ( 6 )", story.getTitle().toString());
        assertEquals(6, new Db(story).getNotReadNewsCount());

        pager.setCurrentItem(1, false);
        AppHost.frames(story);
        // The link on the page in view starts WebViewActivity with the story URL in the web_url
        // extra.
        shown(pager).findViewById(R.id.news_info_link).performClick();
        Intent web = shadowOf(story).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://news.example/de/6", web.getStringExtra("web_url"));
    }

    @Test
    public void markAllReadGreysTheListAndClearsTheCounts() throws Exception {
        MainActivity main = AppHost.startAt(3);
        ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);
        // The mark-all image is looked up through the decor view, not the content view. It shows
        // the red drawable while unread stories exist.
        ImageView mark = (ImageView) main.getWindow().getDecorView().findViewById(R.id.action_mark_img);
        assertTrue(AppHost.shows(mark, R.drawable.bolide_red));

        ((View) mark.getParent()).performClick();
        AppHost.frames(main);
        // After marking, the icon turns white and the count and its parentheses leave both the
        // title and the drawer row. The database then holds no unread story.
        assertTrue(AppHost.shows(mark, R.drawable.bolide_wht));
        assertEquals("News", main.getTitle().toString());
        assertEquals("News", AppHost.rows(menu).get(3));
        assertEquals(0, new Db(main).getNotReadNewsCount());
        ListView list = (ListView) main.findViewById(R.id.news_list);
        // A fresh row built by the adapter shows a read story's title in light grey.
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.news_title);
        assertEquals(main.getResources().getColor(R.color.text_light_gray), title.getCurrentTextColor());
    }

    @Test
    public void theNewsLoadWhenNoneAreStoredAndAPullRefreshesThemKeepingWhatWasRead() throws Exception {
        MainActivity main = AppHost.startMain();
        Db db = new Db(main);
        // With all news deleted, opening the news section from the drawer must load them from the
        // server.
        db.deleteAllNews();
        AppHost.tap((ListView) main.findViewById(R.id.navigation_drawer), 3);
        // Waits both for the five served stories to be stored and for the spinner to stop, so the
        // list is read only after loading has ended.
        AppHost.await("the news", () -> db.getNewsCount() == 5 && !refreshing(main));
        AppHost.frames(main);
        ListView list = (ListView) main.findViewById(R.id.news_list);
        assertEquals(5, list.getAdapter().getCount());

        // Story 3 is marked read in storage before the refresh. The refresh must keep that flag,
        // leaving 4 of the 5 stories unread.
        DbNews read = db.getNewsById(3);
        read.setRead(true);
        db.update(read);
        pull(main);
        AppHost.await("the refresh", () -> !refreshing(main));
        assertTrue(db.isRead(3));
        assertEquals(4, db.getNotReadNewsCount());

        // With the server unreachable, a pull shows the connection toast and keeps the five stored
        // stories, both in the database and on screen.
        AppHost.useClosedPort();
        pull(main);
        AppHost.await("the failed refresh", () -> !refreshing(main));
        assertEquals("No connection to the server", ShadowToast.getTextOfLatestToast());
        assertEquals(5, db.getNewsCount());
        assertEquals(5, list.getAdapter().getCount());

        // A server that answers with an error status leaves the stored news too.
        AppHost.useErrorAnswers();
        pull(main);
        AppHost.await("the refresh answered with errors", () -> !refreshing(main));
        assertEquals(5, db.getNewsCount());
        assertEquals(5, list.getAdapter().getCount());

        // Leaving the screen during a refresh stops it, and the spinner is gone on coming back.
        Semaphore answer = new Semaphore(0);
        HttpServer held = AppHost.heldServer(new Semaphore(0), answer);
        // Points the app at the held server for this one pull.
        System.setProperty(AppHost.SERVER_PROPERTY, "http://127.0.0.1:" + held.getAddress().getPort());
        pull(main);
        AppHost.mainScreen().pause().resume();
        assertFalse(refreshing(main));
        // Releases the held answers, then stops the server with at most one second of delay so it
        // does not outlive the test.
        answer.release(10);
        held.stop(1);
    }

    @Test
    public void newsTextIsCleanedOfHtmlAndOnlyTheNewestHundredAreKept() {
        // The title and description arrive with HTML entities and surrounding spaces. getNews
        // trims them and turns the non-breaking space into a space, the en dash into a hyphen and
        // the newline into a space. It also turns the greater-than, quote-mark and double-quote
        // entities into plain characters.
        NewsResponse response = new NewsResponse("{\"Data\":{\"items\":[{\"id\":1,\"title\":\" Fast&nbsp;lap &ndash; again \","
                + "\"description\":\"Line one\\nline two &gt; &#8216;quoted&#8216; &quot;said&quot;\",\"pub_date\":\"2026-12-01 10:00:00\"}]}}");
        DbNews cleaned = response.getNews().get(0);
        assertEquals("Fast lap - again", cleaned.getTitle());
        assertEquals("Line one line two > 'quoted' \"said\"", cleaned.getDescription());

        List<DbNews> news = new ArrayList<DbNews>();
        // Builds 150 stories whose dates rise with the id, one minute apart. They are shuffled so
        // that the order of insertion cannot decide which ones are kept.
        for (int i = 1; i <= 150; i++) {
            DbNews n = new DbNews();
            n.setId(i);
            n.setTitle("Story " + i);
            n.setPubDt(new Date(i * 60000L));
            n.setAddDt(new Date(i * 60000L));
            news.add(n);
        }
        Collections.shuffle(news);
        Db db = new Db(RuntimeEnvironment.getApplication());
        // addAllNews keeps only the hundred newest. getAllNews returns them newest first, from id
        // 150 down to 150 - 100 + 1 = 51.
        db.addAllNews(news);
        List<DbNews> kept = db.getAllNews();
        assertEquals(100, kept.size());
        assertEquals(150, kept.get(0).getId());
        assertEquals(51, kept.get(99).getId());
    }

    @Test
    public void backLeavesFullScreenVideoThenThePageHistoryThenTheScreenAndYoutubeVideosGoToAnApp() {
        // Opens the browser screen on a story URL, which must be the WebView's first load.
        WebViewActivity web = AppHost.open(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WebViewActivity.class).putExtra("web_url", "http://news.example/en/1"));
        WebView view = (WebView) web.findViewById(R.id.webView);
        assertEquals("http://news.example/en/1", shadowOf(view).getLastLoadedUrl());

        // A video-info request carrying a video_id makes the client start an app for the
        // vnd.youtube URI with that id. A request without video_id starts nothing.
        shadowOf(view).getWebViewClient().onLoadResource(view,
                "http://www.youtube.com/get_video_info?el=embedded&video_id=abc123&ps=default");
        Intent video = shadowOf(web).getNextStartedActivity();
        assertEquals("vnd.youtube:abc123", video.getDataString());
        shadowOf(view).getWebViewClient().onLoadResource(view, "http://www.youtube.com/get_video_info?el=embedded");
        assertEquals(null, shadowOf(web).getNextStartedActivity());

        // A one-slot array lets the callback lambda record that it was called.
        boolean[] hidden = { false };
        shadowOf(view).getWebChromeClient().onShowCustomView(new View(web), () -> hidden[0] = true);
        // Back while a full-screen video is shown only hides the video. The callback runs, the
        // screen stays open and its main layout is visible again.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0]);
        assertFalse(web.isFinishing());
        assertEquals(View.VISIBLE, web.findViewById(R.id.wev_activity).getVisibility());

        // A link followed in the page: the host's browser keeps both pages in its history.
        shadowOf(view).pushEntryToHistory("http://news.example/en/1");
        shadowOf(view).pushEntryToHistory("http://news.example/en/2");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(web.isFinishing());
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    /**
     * True while the pull-to-refresh spinner shows. The tests wait on it to know that a load has
     * ended.
     */
    private static boolean refreshing(MainActivity main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.news_swipe_container)).isRefreshing();
    }

    /** What the layout does when a pull down from the list's top is let go: it asks for a refresh. */
    private static void pull(MainActivity main) throws Exception {
        // getDeclaredField ties this helper to the support library's private field name. If that
        // name changes, the call throws NoSuchFieldException and every test that pulls fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.news_swipe_container))).onRefresh();
        AppHost.run(100);
    }

    /** The page of a pager that is on screen. */
    private static View shown(ViewPager pager) {
        // The page in view is the child whose left edge equals the pager's scroll offset. The
        // neighbouring pages the pager keeps sit a page width away.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }
}
