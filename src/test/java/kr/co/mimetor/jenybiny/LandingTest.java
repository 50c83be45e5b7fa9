package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The landing page (app_landing Y), the pager's first page, from the launcher's start against the
 * stand-in (12 products, 6 a page; 3 banners; navi "home" and "cart{}link" on #222222).
 */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {
    @After
    public void restore() {
        AppRun.cancelRequests();
        for (String key : new String[]{"products_group_use", "navi_set", "navi_left", "navi_right", "logo"}) AppRun.server().setConfig(key, null);
    }

    /** Waits until the landing page has bound its first page (the sort bar's title is set then). */
    private static View landing(MainActivity main) {
        AppRun.waitFor(() -> main.pagerAdapter != null && main.pagerAdapter.getLandingFragment().getView() != null
                && ((TextView) main.pagerAdapter.getLandingFragment().getView().findViewById(R.id.txtAlignTitle)).length() > 0);
        return main.pagerAdapter.getLandingFragment().getView();
    }

    private static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View root, int id) {
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int columns(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    private static boolean swipes(MainActivity main) {
        return main.viewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static String lastUrl(MainActivity main) {
        return shadowOf(main.webPageHolder.webView).getLastLoadedUrl();
    }

    private static List<String> pagesAsked() {
        List<String> pages = new ArrayList<>();
        AppRun.server().requests("app_landing.php").forEach(r -> pages.add(r.get("next")));
        return pages;
    }

    /** Lets the given real time pass, the main thread and the requests running meanwhile. */
    private static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        AppRun.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void landingPageFromLauncher() {
        Context context = AppRun.prepare();
        Prefs.putInt(context, "badge_cart", 2);
        MainActivity main = AppRun.launchMain();
        View root = landing(main);
        ViewPager slider = root.findViewById(R.id.slider);
        AppRun.waitFor(() -> main.webPageHolder.webView != null);

        // The first banner's tap opens its link in the web page, brought to the front.
        slider.getChildAt(0).performClick();
        assertEquals(AppRun.server().baseUrl() + "/shop/event.html", lastUrl(main));
        assertEquals(1, main.viewPager.getCurrentItem());

        // The dark navi bar: its colour, the app name in white, the "_w" icons, the cart's badge.
        assertEquals(0xff222222, ((ColorDrawable) root.findViewById(R.id.naviHeader).getBackground()).getColor());
        assertEquals(main.getString(R.string.app_name), text(root, R.id.logoTxt));
        assertEquals(Color.WHITE, ((TextView) root.findViewById(R.id.logoTxt)).getCurrentTextColor());
        assertEquals(View.GONE, root.findViewById(R.id.LogoImg).getVisibility());
        assertEquals(R.drawable.tab_default_1_home_w, icon(root, R.id.navi_left));
        assertEquals(R.drawable.tab_default_1_cart_w, icon(root, R.id.navi_right));
        assertEquals(View.GONE, root.findViewById(R.id.navi_left_badge).getVisibility());
        assertEquals("2", text(root, R.id.navi_right_badge));

        // The slider: 750x400 at the screen's width, one tab dot a banner.
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals(3, ((TabLayout) root.findViewById(R.id.tab_layout)).getTabCount());
        int width = context.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width * 400 / 750, root.findViewById(R.id.sliderParent).getLayoutParams().height);

        // The grid: page 1 in two columns; each sort tab sets its columns and is the black one.
        RecyclerView grid = root.findViewById(R.id.recylerItem);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals(2, columns(grid));
        root.findViewById(R.id.landingAlign_3_h).performClick();
        assertEquals(3, columns(grid));
        assertEquals(R.drawable.landing3_black, background(root, R.id.landingAlign_3));
        assertEquals(R.drawable.landing2_gray, background(root, R.id.landingAlign_2_h));
        root.findViewById(R.id.landingAlign_1).performClick();
        assertEquals(1, columns(grid));
        assertEquals(R.drawable.landing1_black, background(root, R.id.landingAlign_1_h));
        assertEquals(R.drawable.landing3_gray, background(root, R.id.landingAlign_3));

        // The first-use guide keeps swiping off until its close button stores guideyn.
        assertEquals(View.VISIBLE, root.findViewById(R.id.reGuide).getVisibility());
        assertFalse(swipes(main));
        root.findViewById(R.id.btnGuideClose).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.reGuide).getVisibility());
        assertEquals("Y", Prefs.getString(context, "guideyn", ""));
        assertTrue(swipes(main));
    }

    @Test
    public void pagingStopsAtZeroAndPullReloadsPageOneWithTheSliderAdvancingEveryFiveSeconds() throws Exception {
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        View root = landing(main);
        RecyclerView grid = root.findViewById(R.id.recylerItem);
        NestedScrollView scroll = root.findViewById(R.id.landingScrollView);

        scroll.scrollTo(0, 100000);
        AppRun.waitFor(() -> grid.getAdapter().getItemCount() == 12);
        // Page 2 answered "next" "0": scrolling to the end again asks for nothing.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        pass(500);
        assertEquals(Arrays.asList("1", "2"), pagesAsked());

        // A tap on the third banner's dot shows that banner.
        ViewPager slider = root.findViewById(R.id.slider);
        TabLayout dots = root.findViewById(R.id.tab_layout);
        dots.getTabAt(2).select();
        assertEquals(2, slider.getCurrentItem());

        // A pull from the top, from the sort bar below the slider: the spinner's animation ends (a
        // device's drawing ends it) and page 1 is asked for again and replaces the list.
        scroll.scrollTo(0, 0);
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_layout);
        int[][] moves = {{MotionEvent.ACTION_DOWN, 190}, {MotionEvent.ACTION_MOVE, 220}, {MotionEvent.ACTION_MOVE, 540}, {MotionEvent.ACTION_UP, 540}};
        for (int[] move : moves) swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 40, move[1], 0));
        assertTrue(swipe.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(((ViewGroup) swipe).getChildAt(1));
        assertFalse(swipe.isRefreshing());
        AppRun.waitFor(() -> pagesAsked().size() == 3 && grid.getAdapter().getItemCount() == 6);
        long reloaded = System.currentTimeMillis();
        assertEquals(Arrays.asList("1", "2", "1"), pagesAsked());

        // The reloaded slider starts at its first banner and moves one banner after 5 seconds (its
        // java.util.Timer keeps real time, not the looper's, so the time really passes here).
        assertEquals(0, slider.getCurrentItem());
        AppRun.waitFor(() -> slider.getCurrentItem() != 0);
        long advanced = System.currentTimeMillis() - reloaded;
        assertTrue("advanced after " + advanced + " ms", advanced >= 4500);
        pass(1000);
        assertEquals(1, slider.getCurrentItem());
        assertEquals(1, dots.getSelectedTabPosition());

        // The slider's timer ends with the page.
        Timer timer = ReflectionHelpers.getField(main.pagerAdapter.getLandingFragment(), "sliderTimer");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 1000));
    }

    @Test
    public void groupUseNHidesSortBarWithLightNaviAndSettingsButton() {
        AppRun.server().setConfig("products_group_use", "N");
        AppRun.server().setConfig("navi_set", "#ffffff");
        AppRun.server().setConfig("navi_left", "settings");
        AppRun.server().setConfig("navi_right", "viewed");
        Context context = AppRun.prepare();
        Prefs.putInt(context, "badge_cart", 2);
        Prefs.putInt(context, "badge_viewed", 4);
        MainActivity main = AppRun.launchMain();
        View root = landing(main);

        assertEquals(0, ((RecyclerView) root.findViewById(R.id.recylerItem)).getAdapter().getItemCount());
        assertEquals(View.GONE, root.findViewById(R.id.landingAligns).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.landingAligns_h).getVisibility());

        // A light navi bar: the app name in black, the plain icon; settings counts news, push (1
        // on the first start) and coupon, not the cart. "viewed" has a badge and no icon.
        assertEquals(Color.BLACK, ((TextView) root.findViewById(R.id.logoTxt)).getCurrentTextColor());
        assertEquals(R.drawable.tab_default_1_settings, icon(root, R.id.navi_left));
        assertNull(((ImageView) root.findViewById(R.id.navi_right)).getDrawable());
        assertEquals("1", text(root, R.id.navi_left_badge));
        assertEquals("4", text(root, R.id.navi_right_badge));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        root.findViewById(R.id.navi_left).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("up", settings.getStringExtra("ani"));
    }

    @Test
    public void naviButtonWithLinkAgainstOneWithTypeAndLogoImage() {
        AppRun.server().setConfig("logo", AppRun.server().baseUrl() + "/img/banner1.png");
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        View root = landing(main);
        AppRun.waitFor(() -> main.webPageHolder.webView != null && lastUrl(main) != null);
        String home = lastUrl(main);

        assertEquals(View.VISIBLE, root.findViewById(R.id.LogoImg).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.logoTxt).getVisibility());

        // "home" without a link only brings the web page to the front, where it was.
        root.findViewById(R.id.navi_left).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(home, lastUrl(main));

        // "cart" with a link opens the link there.
        main.viewPager.setCurrentItem(0);
        root.findViewById(R.id.navi_right).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(AppRun.server().baseUrl() + "/shop/cart.html", lastUrl(main));

        // So does a product tile, with its own link.
        main.viewPager.setCurrentItem(0);
        ((RecyclerView) root.findViewById(R.id.recylerItem)).getChildAt(0).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(AppRun.server().baseUrl() + "/shop/product.html?no=1", lastUrl(main));
    }
}
