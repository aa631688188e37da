/*
 * UI tests on MainActivity with native graphics and real draw traversals. The news test opens the
 * news section, pages to the end by scrolling and refreshes twice: once by a synthesized pull
 * gesture and once by calling the refresh listener directly. It then opens an article. The error
 * test points the news URL at a closed port before the app starts. The sheriff test makes one
 * sheriffMessage request fail and retries from the error dialog. await advances the main looper's
 * clock between checks, and content returns whatever fragment fills frame_content.
 */
package com.renvovia.pbso.helpers;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovia.pbso.Host;
import com.renvovia.pbso.R;
import com.renvovia.pbso.activities.MainActivity;
import com.renvovia.pbso.fragments.NewsArticleFragment;
import com.renvovia.pbso.fragments.NewsFragment;
import com.renvovia.pbso.fragments.SheriffsMessageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News feed (the base helper's news case) and sheriff's message, against the stand-in. */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationHelperTest {

    @Before
    public void drawFrames() {
        // Makes views really measure, lay out and draw, which the scrolling, child lookups and
        // touch handling below rely on. The setting is static, so the After method turns it off
        // again for later test classes.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** Waits while the clock runs: Picasso hands decoded images over after a delay. */
    private static void await(BooleanSupplier condition) {
        Host.waitUntil(() -> {
            // Each check first lets 100 ms of fake main-looper time pass, so tasks posted with a
            // delay get to run. A plain idle would only run tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void newsShowsPagesLoadsMoreAtTheEndRefreshesOnPullAndOpensArticles() throws Exception {
        MainActivity activity = Host.startMainActivity();
        new NavigationHelper(activity);
        activity.findViewById(R.id.news_menu_item).performClick();
        await(() -> content(activity) instanceof NewsFragment);
        View view = content(activity).getView();
        RecyclerView list = view.findViewById(R.id.news_list);
        // Waits until the first row is bound and its image has a drawable, not merely until the
        // list has children.
        await(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.article_image)).getDrawable() != null);
        assertEquals("Deputies graduate from the academy", text(list.getChildAt(0), R.id.article_title));
        assertEquals("Twelve new deputies graduated this week.", text(list.getChildAt(0), R.id.article_description));

        // Scrolled to the end until the stand-in's three pages (5, 5, 2 entries) are shown.
        await(() -> {
            // A 10000-pixel scroll reaches the bottom each round, which should ask for the next
            // page. The loop ends when the adapter holds all 12 entries.
            list.scrollBy(0, 10000);
            return list.getAdapter().getItemCount() == 12;
        });
        await(() -> text(list.getChildAt(list.getChildCount() - 1), R.id.article_title).equals("Open house"));

        list.scrollToPosition(0);
        // SwipeRefreshLayout only takes a pull when its child cannot scroll up, so the list must
        // be fully back at the top first.
        await(() -> !list.canScrollVertically(-1));
        View swipe = view.findViewById(R.id.swipe_to_refresh);
        // All events share one timestamp: a DOWN at y=10, MOVEs in 20-pixel steps down to y=600,
        // then an UP there, a drag of 590 pixels.
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 600, 0));
        // Between 1 and 11 items means the list was reset to a fresh first page rather than still
        // holding all 12.
        await(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemCount() < 12);
        assertEquals("Deputies graduate from the academy", text(list.getChildAt(0), R.id.article_title));

        // Pulled again while the page after the last is asked for: page 1 comes back all the same.
        await(() -> {
            list.scrollBy(0, 10000);
            return list.getAdapter().getItemCount() == 12;
        });
        list.scrollToPosition(0);
        await(() -> !list.canScrollVertically(-1));
        list.scrollBy(0, 10000);
        // The private listener field is read by reflection and called directly. A touch pull would
        // not start here, because the list has just been scrolled away from the top.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        await(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemCount() < 12);
        assertEquals("Deputies graduate from the academy", text(list.getChildAt(0), R.id.article_title));

        list.getChildAt(0).performClick();
        await(() -> content(activity) instanceof NewsArticleFragment);
        View article = content(activity).getView();
        await(() -> ((ImageView) article.findViewById(R.id.article_image)).getDrawable() != null);
        assertEquals("Deputies graduate from the academy", text(article, R.id.article_title));
        assertEquals("Twelve new deputies graduated this week.", text(article, R.id.article_content).trim());
        // Links in the article body must be clickable, and the back control must be visible on the
        // article screen.
        assertTrue(((TextView) article.findViewById(R.id.article_content)).getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(activity.findViewById(R.id.back).isShown());
    }

    /**
     * With the application created lazily, it is not built until startMainActivity, after
     * pbso.newsUrl points at the closed port.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void newsShowsTheInternetErrorWhenTheFeedCannotBeReached() throws Exception {
        // The current value is saved so it can be put back once the activity is up.
        String newsUrl = System.getProperty("pbso.newsUrl");
        // Port 0 asks for any free port. Closing the socket at the end of the try leaves that port
        // with nothing listening, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("pbso.newsUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        MainActivity activity;
        try {
            activity = Host.startMainActivity();
        } finally {
            System.setProperty("pbso.newsUrl", newsUrl);
        }
        new NavigationHelper(activity);
        activity.findViewById(R.id.news_menu_item).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.internet_connection_error_message), message.getText().toString());
    }

    @Test
    public void sheriffsMessageAfterAnUnsuccessfulAnswerReloadsOnTryAgain() {
        // Only the first sheriffMessage request is made to fail; the retry is expected to succeed.
        StandInRunner.BACKEND.failNext("/v2/api/sheriffMessage");
        MainActivity activity = Host.startMainActivity();
        activity.findViewById(R.id.sheriffs_message_menu_item).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = error.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.sheriff_message_loading_error), message.getText().toString());

        // The negative button acts as the retry. After the click the same SheriffsMessageFragment
        // must stay in place and load again.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(content(activity) instanceof SheriffsMessageFragment);
        WebView web = content(activity).getView().findViewById(R.id.sheriffs_message_content);
        ImageView header = content(activity).getView().findViewById(R.id.sheriff_message_header);
        // Both the HTML loaded into the WebView and the header image must arrive before the
        // content is checked by its opening heading.
        await(() -> shadowOf(web).getLastLoadData() != null && header.getDrawable() != null);
        assertTrue(shadowOf(web).getLastLoadData().data.startsWith("<h2>A message from the Sheriff</h2>"));
    }
}
