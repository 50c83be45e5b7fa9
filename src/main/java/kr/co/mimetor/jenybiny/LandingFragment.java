/*
 * Shows a landing screen built from a POST reply, with pages of products added as the user
 * scrolls. onCreate caches the context, and onCreateView inflates the layout into the static
 * rootView. onViewCreated fills the icon map and wires the guide overlay, pull-to-refresh, product
 * grid, sort tabs and scroll listener, then asks for page 1. loadLanding sends the request and
 * hands a non-empty reply to applyLandingJson. On page 1 that method resets the list and rebuilds
 * the title, banner slider and timer; on every page it binds the header, logo, products and badges
 * and stores the server's next-page token. The scroll listener clears canLoadMore before it asks
 * for the next page, and a parsed reply sets it again.
 */
package kr.co.mimetor.jenybiny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingFragment extends Fragment {
    /**
     * Tag for every Log.d call in this class.
     */
    private String logTag = "*>FragmentLanding";

    /**
     * "_w" when the navi background colour is dark, "" otherwise. It is appended to a navi type to
     * pick the key in iconResIds.
     */
    private String iconSuffix;
    /**
     * Set in onCreate from getContext(). Prefs, Glide, the adapters and the Volley queue use it.
     */
    private Context context;
    /**
     * Package-private so the slider tasks can reach it. It is assigned only when a page-1 reply
     * carries banners.
     */
    ViewPager bannerPager;
    private RecyclerView itemRecycler;

    /**
     * Static, so each onCreateView replaces the one root view that every instance of this class
     * reads.
     */
    static public ViewGroup rootView;

    /**
     * Created in onViewCreated. It is cleared on each page-1 reply and grows with each later page.
     */
    private LandingProductAdapter productAdapter;

    /**
     * Set only when banners are shown. onConfigurationChanged reads it inside a try, which catches
     * a null here.
     */
    private RelativeLayout sliderParent;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Token sent as "next". It starts at "1" and is replaced by each reply's "next" field. "0"
     * means no more pages, and both loadLanding and the scroll listener stop on it.
     */
    private String nextPage = "1";

    /**
     * Maps a navi type, with or without the "_w" suffix, to a drawable id. The map is filled in
     * onViewCreated before the first request.
     */
    private Map<String, Integer> iconResIds = new HashMap<>();

    /**
     * First "{}"-separated part of the reply's navi value. It selects the click action and the
     * badge count.
     */
    public String leftNaviType = "";
    public String rightNaviType = "";

    /**
     * Gate for scroll-triggered loads: false while a page request sent from scrolling is pending.
     */
    public boolean canLoadMore = true;

    /**
     * Read by the advance task on the main thread. The page listener clears it while the user
     * drags and sets it again on page selection or a scroll-state change.
     */
    boolean autoSlide = true;
    public int currentSlide = 0;
    /**
     * Its thread posts one advance to the pager every 5 seconds. It is replaced on each page-1
     * banner build and cancelled in onDestroyView.
     */
    private Timer sliderTimer;

    /**
     * Replaces the listener set in onViewCreated, because a NestedScrollView keeps one scroll
     * listener. It is the same except that the sort-bar swap depends on groupUse. Its one caller
     * passes "N", so the installed listener only does the paging part.
     */
    private void setupScrollListener(String groupUse) {
        NestedScrollView scrollView = rootView.findViewById(R.id.landingScrollView);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            // OnScrollChangeListener 구현
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = scrollView.getChildAt(0);
                int diff;
                try {
                    View productWrap = v.findViewById(R.id.productWrap);
                    // diff reaches 0 once the visible bottom is within productWrap's height of the
                    // content's end. With content bottom 3000, a viewport of 1000 and a product
                    // area of 1200, diff = 3000 - (1000 + 800 + 1200) = 0 at scrollY 800.
                    diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + productWrap.getHeight() )); //diff가 0일 때 바닥
                    if(diff <= 0){
                        // canLoadMore is cleared before the call, so the many scroll events fired
                        // while the request runs send it only once.
                        if (!nextPage.equals("0") && canLoadMore) {
                            canLoadMore = false;
                            loadLanding(nextPage);
                        }
                    }
                } catch (Exception e) {
                    // This fallback requests nextPage without the canLoadMore gate; loadLanding
                    // still returns early on "0".
                    loadLanding(nextPage);
                }

                LinearLayout landingAligns = rootView.findViewById(R.id.landingAligns);
                RelativeLayout landingAligns_h = rootView.findViewById(R.id.landingAligns_h);

                // While the inline sort bar's top has not scrolled past the offset, it shows and
                // the pinned copy hides; after that, the pinned copy takes its place.
                if (!groupUse.equals("N")) {
                    // 스크롤뷰 스크롤 위치 가져오기
                    if (landingAligns.getTop() >= scrollY) {
                        landingAligns_h.setVisibility(View.INVISIBLE);
                        landingAligns.setVisibility(View.VISIBLE);

                    } else {
                        landingAligns_h.setVisibility(View.VISIBLE);
                        landingAligns.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        // recycler view 테두리 여백 할당
        // Only once: view setup added it, and a page-1 reload calls this again.
        if (itemRecycler.getItemDecorationCount() == 0) itemRecycler.addItemDecoration(new GridSpacingDecoration(25));
    }

    /**
     * With an empty link, "home" and "btnclose" switch the activity's pager to page 1 and
     * "settings" opens SettingsActivity with extra "ani" = "up". Other types do nothing. With a
     * link, the link is opened through AppUtils.openMainWebUrl.
     */
    private void bindNaviButton(ImageView buttonView, View view, String link, String type) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pager is looked up at click time, so the fragment must still be attached to
                // its activity.
                CustomViewPager vPager= getActivity().findViewById(R.id.vpPager);
                if (link.equals("")){ //link가 없을때
                    if (type.equals("home") || type.equals("btnclose")) {
                        vPager.setCurrentItem(1);
                    } else if (type.equals("settings")) {
                        Intent intent = new Intent(context, SettingsActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                                        Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        );
                        intent.putExtra("ani", "up");
                        startActivity(intent);
                    }
                } else {
                    //경로가 있는경우, 함수를 불러서 열기
                    AppUtils.openMainWebUrl(link, "", true);
                }
            }
        });
    }

    /**
     * Resets the paging token and asks for page 1. The refresh spinner is stopped as soon as the
     * request is queued, not when the reply arrives.
     */
    private void reloadFirstPage() {
        nextPage = "1";
        loadLanding("1");
        swipeLayout.setRefreshing(false);
    }

    /**
     * Picks one stored count by navi type. For example, with news 2, push 1, coupon 0 and cart 5,
     * "settings" shows 3 and "cart" shows 5. A zero count, or a type outside the six listed, hides
     * the badge.
     */
    private void updateBadge(TextView badgeView, String naviType) {
        if (badgeView == null) return;

        final Boolean isRefreshType = naviType.equals("news")
                || naviType.equals("push")
                || naviType.equals("coupon")
                || naviType.equals("cart")
                || naviType.equals("viewed")
                || naviType.equals("settings");

        if (!isRefreshType) {
            badgeView.setVisibility(View.GONE);
            return;
        }

        int badgeNews = Prefs.getInt(getContext(), "badge_news", 0);
        int badgePush = Prefs.getInt(getContext(), "badge_push", 0);
        int badgeCoupon = Prefs.getInt(getContext(), "badge_coupon", 0);
        int badgeCart = Prefs.getInt(getContext(), "badge_cart", 0);
        int badgeViewed = Prefs.getInt(getContext(), "badge_viewed", 0);

        // cart는 합계에 포함 안함
        final int badgeTotal = (
            badgeNews
                + badgePush
                + badgeCoupon
        );

        // naviType equals at most one of these values, so at most one term is non-zero.
        final int badgeNum = (
                    ((naviType.equals("news")) ? badgeNews : 0)
                        + ((naviType.equals("push")) ? badgePush : 0)
                        + ((naviType.equals("coupon")) ? badgeCoupon : 0)
                        + ((naviType.equals("cart")) ? badgeCart : 0)
                        + ((naviType.equals("viewed")) ? badgeViewed : 0)
                        + ((naviType.equals("settings")) ? badgeTotal : 0)
        );

        if (badgeNum > 0) {
            badgeView.setText(String.valueOf(badgeNum));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * The list is cleared before parsing. A page-1 reply that fails to parse therefore leaves the
     * grid empty.
     */
    private void applyLandingJson(String response, String next) {
        // 첫 페이지 요청이면 목록 초기화
        if (next.equals("1")) productAdapter.clearItems();

        try {
            JSONObject landingData = new JSONObject(response);
            TabLayout tabLayout;
            // A missing "products" key throws here and skips everything below, including the
            // canLoadMore reset at the end.
            JSONArray productItems = landingData.getJSONArray("products");
            final String groupUse;
            // An absent or empty products_group_use counts as "N".
            if(landingData.has("products_group_use") && !landingData.getString("products_group_use").equals("")) {
                groupUse = landingData.getString("products_group_use");
            } else{
                groupUse = "N";
            }

            RelativeLayout naviHeader = rootView.findViewById(R.id.naviHeader);

            // Title, banners and sort-bar layout are built only from the first page's reply.
            if (next.equals("1")) {
                TextView txtAlignTitle = rootView.findViewById(R.id.txtAlignTitle);
                TextView txtAlignTitleS = rootView.findViewById(R.id.txtAlignTitleS);

                // Defaults to "BEST". align_title_use = "N" blanks it even when align_title is
                // set.
                String alignTitle = "BEST";
                if(landingData.has("align_title") && !landingData.getString("align_title").equals("")) {
                    alignTitle = landingData.getString("align_title");
                }
                if(landingData.has("align_title_use") && landingData.getString("align_title_use").equals("N")) {
                    alignTitle = "";
                }

                // The inline sort bar and its pinned copy show the same title.
                txtAlignTitle.setText(alignTitle);
                txtAlignTitleS.setText(alignTitle);

                // 배너 바인딩
                if (landingData.has("banner_use") && !landingData.getString("banner_use").equals("N") && landingData.has("banner") && landingData.getJSONArray("banner").length() > 0) {
                    JSONArray banners = landingData.getJSONArray("banner");

                    ArrayList<String> images = new ArrayList<String>();
                    ArrayList<String> links = new ArrayList<String>();

                    for (int i = 0; i < banners.length(); i++) {
                        // Each banner object must carry "link" and "img", or the JSONException
                        // ends the whole parse.
                        links.add(banners.getJSONObject(i).getString("link"));
                        images.add(banners.getJSONObject(i).getString("img"));
                    }

                    bannerPager = rootView.findViewById(R.id.slider);
                    // A reload of page 1 (pull to refresh) builds the slider anew: the last load's
                    // page listeners and timer go, or they stop or double the advance.
                    bannerPager.clearOnPageChangeListeners();
                    if (sliderTimer != null) sliderTimer.cancel();
                    BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(context, images, links, landingData.getString("banner_size"));
                    bannerPager.setAdapter(bannerPagerAdapter);

                    tabLayout = rootView.findViewById(R.id.tab_layout);
                    // Tabs are rebuilt with one tab per banner page, the first with the
                    // selected-style icon. The pager listener below moves the tab selection and
                    // the tab listener moves the pager back, so each follows the other.
                    tabLayout.removeAllTabs();
                    TabLayout.Tab firstTab = tabLayout.newTab();
                    firstTab.setIcon(R.drawable.landing_tab_bc);
                    tabLayout.addTab(firstTab);
                    // The count comes from the adapter so the tabs match the pages it actually
                    // serves.
                    int pageCount = bannerPagerAdapter.getCount();
                    for (int i = 1; i < pageCount; i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        tab.setIcon(R.drawable.landing_tab_wc);
                        tabLayout.addTab(tab);
                    }
                    bannerPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                    // The selected tab gets the "bc" icon and the pager jumps to its page; the tab
                    // left behind gets the "wc" icon.
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                            tab.setIcon(R.drawable.landing_tab_wc);
                        }

                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            tab.setIcon(R.drawable.landing_tab_bc);
                            bannerPager.setCurrentItem(tab.getPosition());

                        }
                    });
                    // 배너이미지 비율에따라 사이즈조정
                    sliderParent = rootView.findViewById(R.id.sliderParent);

                    ViewGroup.LayoutParams sliderParams = sliderParent.getLayoutParams();
                    DisplayMetrics sliderDisplayMetrics = getContext().getResources().getDisplayMetrics();
                    int sliderWidth = sliderDisplayMetrics.widthPixels;

                    // banner_size is "WxH", and the container keeps that ratio at full screen
                    // width. For example, "750x400" on a 1080 px screen gives 1080 * 400 / 750 =
                    // 576 px.
                    String[] sliderSquare = landingData.getString("banner_size").split(Pattern.quote("x"));
                    int bannerWidth = Integer.parseInt(sliderSquare[0]);
                    float sliderHeight = (sliderWidth * Integer.parseInt(sliderSquare[1])) / bannerWidth;

                    sliderParams.width = sliderWidth;
                    sliderParams.height = (int) sliderHeight;
                    sliderParent.setLayoutParams(sliderParams);

                    // The task keeps the images list so it knows when to wrap back to the first
                    // banner.
                    sliderTimer = new Timer();
                    sliderTimer.schedule(new SliderTimerTask(this, images), 5000, 5000);

                    // Until the first onPageSelected, scroll callbacks leave autoSlide alone.
                    // After that, any onPageScrolled clears it, and selection or a state change
                    // sets it again.
                    bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        private boolean firstPage = true;
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            if (firstPage) {
                                firstPage = true;
                            } else {
                                autoSlide = false; // 사용자가 슬라이드 변경을 시도하면 자동 슬라이드 비활성화
                            }
                        }

                        @Override
                        public void onPageSelected(int position) {
                            autoSlide = true; // 자동 슬라이드 활성화
                            firstPage = false;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            autoSlide = true; // 자동 슬라이드 활성화
                        }
                    });
                } else {
                    RelativeLayout slider = rootView.findViewById(R.id.sliderParent);
                    slider.setVisibility(View.GONE);
                }

                // With grouping off, the inline sort bar is removed and the scroll listener is
                // swapped for one that no longer toggles the sort bars.
                if (groupUse.equals("N")){
                    LinearLayout landingAligns = rootView.findViewById(R.id.landingAligns);
                    landingAligns.setVisibility(View.GONE);
                    setupScrollListener(groupUse);
                }
            }

            // navi_set is a colour string and is required: getString throws if the key is absent.
            // A dark colour selects the "_w" icon variants.
            if (AppUtils.isDarkColor(landingData.getString("navi_set"))) iconSuffix = "_w";
            else iconSuffix = "";
            // 네비게이션 설정값 바인딩
            if (!landingData.getString("navi_set").equals("")) {
                naviHeader.setBackgroundColor(Color.parseColor(landingData.getString("navi_set")));
            }
            if (!landingData.getString("navi_left").equals("")) {
                ImageView navi_left = rootView.findViewById(R.id.navi_left);
                // The format is "type{}link", for example "settings" alone or a type followed by
                // "{}" and a URL. Pattern.quote makes the braces literal.
                String[] navi_left_text = landingData.getString("navi_left").split(Pattern.quote("{}"));
                leftNaviType = navi_left_text[0];
                // leftNaviType + iconSuffix picks one of the keys put into iconResIds during view
                // setup, e.g. "cart_w". A type without an icon there (news, push, coupon, viewed)
                // gets none.
                navi_left.setImageResource(iconResIds.getOrDefault(leftNaviType + iconSuffix, 0));
                // With no "{}" part, the link is "", so the button falls back to its type's
                // built-in action.
                bindNaviButton(navi_left, rootView, (navi_left_text.length > 1) ? navi_left_text[1] : "", leftNaviType);
            }
            if (!landingData.getString("navi_right").equals("")) {
                ImageView navi_right = rootView.findViewById(R.id.navi_right);
                String[] navi_right_text = landingData.getString("navi_right").split(Pattern.quote("{}"));
                rightNaviType = navi_right_text[0];
                navi_right.setImageResource(iconResIds.getOrDefault(rightNaviType + iconSuffix, 0));
                bindNaviButton(navi_right, rootView, (navi_right_text.length > 1) ? navi_right_text[1] : "", rightNaviType);
            }

            ImageView logoImage = rootView.findViewById(R.id.LogoImg);
            TextView  logoTxt = rootView.findViewById(R.id.logoTxt);
            // A logo URL loads through Glide on the application context and hides the text.
            // Otherwise the app name shows in white on a dark header or black on a light one.
            if(landingData.has("logo") && !landingData.getString("logo").equals("")) {
                Glide.with(context.getApplicationContext()).load(landingData.getString("logo")).into(logoImage);
                logoTxt.setVisibility(View.GONE);

            } else{
                Boolean logoScheme = AppUtils.isDarkColor(landingData.getString("navi_set"));

                logoTxt.setText(R.string.app_name);
                logoImage.setVisibility(View.GONE);

                if(logoScheme){
                    logoTxt.setTextColor(Color.WHITE);
                } else {
                    logoTxt.setTextColor(Color.BLACK);
                }
            }

            // Stored only after the header binds; a parse failure above keeps the previous token.
            nextPage = landingData.getString("next");


            // Only "Y" adds products, in reply order, then redraws the grid once. Any other value
            // hides the inline sort bar and adds nothing.
            if (groupUse.equals("Y")) {
                if (productItems.length() > 0) {
                    for (int i = 0; i < productItems.length(); i++) {
                        JSONObject productItem = productItems.getJSONObject(i);
                        HashMap<String, String> productMap = new HashMap<String, String>();
                        productMap.put("title", productItem.getString("title"));
                        productMap.put("price", productItem.getString("price"));
                        productMap.put("link", productItem.getString("link"));
                        productMap.put("thum", productItem.getString("img"));

                        productAdapter.addItem(productMap, i);
                    }
                }

                productAdapter.notifyDataSetChanged();
            } else {
                LinearLayout landingAligns = rootView.findViewById(R.id.landingAligns);
                landingAligns.setVisibility(View.GONE);
            }
            // Re-opens scroll loading only after a reply was fully applied.
            canLoadMore = true;

            // Runs after leftNaviType and rightNaviType are set from this reply, so badges follow
            // the current types.
            updateBadges();

        } catch (JSONException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The slider's timer goes with the view it advances.
        if (sliderTimer != null) sliderTimer.cancel();
        super.onDestroyView();
    }

    /**
     * run() executes on the Timer's own thread, so it only posts the advance to the pager, which
     * runs it on the UI thread.
     */
    class SliderTimerTask extends TimerTask {
        LandingFragment landing;
        ArrayList list;
        SliderTimerTask(LandingFragment landing, ArrayList list) {
            super();
            this.landing = landing;
            this.list = list;
        }
        @Override
        public void run() {
            landing.bannerPager.post(new SliderAdvanceTask(this));
        }

        class SliderAdvanceTask implements Runnable {
            SliderTimerTask timerTask;

            SliderAdvanceTask(SliderTimerTask sliderTask) {
                this.timerTask = sliderTask;
            }

            @Override
            public void run() {
                // No advance while the user is dragging the slider.
                if (timerTask.landing.autoSlide) {
                    // The index wraps at the list size. With 3 banners, page 2 gives 3, which
                    // equals the size, so it returns to 0.
                    timerTask.landing.currentSlide = timerTask.landing.bannerPager.getCurrentItem() + 1;
                    if (timerTask.landing.currentSlide == timerTask.list.size()) {
                        timerTask.landing.currentSlide = 0;
                    }
                    timerTask.landing.bannerPager.setCurrentItem(timerTask.landing.currentSlide);
                }
            }
        }
    }

    /**
     * Order matters here: the icon map, the adapter and swipeLayout must exist before
     * loadLanding("1"), because the reply handler uses all three.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        iconResIds.put("home", R.drawable.tab_default_1_home);
        iconResIds.put("home_w", R.drawable.tab_default_1_home_w);
        iconResIds.put("cart", R.drawable.tab_default_1_cart);
        iconResIds.put("cart_w", R.drawable.tab_default_1_cart_w);
        iconResIds.put("search", R.drawable.tab_default_1_search);
        iconResIds.put("search_w", R.drawable.tab_default_1_search_w);
        iconResIds.put("settings", R.drawable.tab_default_1_settings);
        iconResIds.put("settings_w", R.drawable.tab_default_1_settings_w);
        iconResIds.put("mypage", R.drawable.tab_default_1_my);
        iconResIds.put("mypage_w", R.drawable.tab_default_1_my_w);
        iconResIds.put("btnclose", R.drawable.tab_default_1_close);
        iconResIds.put("btnclose_w", R.drawable.tab_default_1_close_w);

        // An empty "guideyn" means first use. The overlay shows and the main activity's swiping is
        // off until the close button stores "Y", so the guide appears only once.
        String guideyn = Prefs.getString(context, "guideyn", "");
        if (guideyn.equals("")) {
            ((MainActivity) MainActivity.appContext).setSwipeEnabled(Boolean.FALSE);
            final RelativeLayout reGuide = rootView.findViewById(R.id.reGuide);
            reGuide.bringToFront();

            TextView txtGuide = rootView.findViewById(R.id.txtGuide);
            txtGuide.setText(getString(R.string.guide_notice));
            ImageView btnCloseGuide = rootView.findViewById(R.id.btnGuideClose);
            btnCloseGuide.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    reGuide.setVisibility(View.GONE);
                    Prefs.putString(context, "guideyn", "Y");
                    ((MainActivity) MainActivity.appContext).setSwipeEnabled(Boolean.TRUE);
                }
            });
            reGuide.setVisibility(View.VISIBLE);
        }
        swipeLayout = rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.refresh_col1, R.color.refresh_col2, R.color.refresh_col3);
        // 스와이프 콜백 구현
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFirstPage();
            }
        });
        // 상품목록 리사이클러뷰 어댑터 연결
        itemRecycler = rootView.findViewById(R.id.recylerItem);
        itemRecycler.setNestedScrollingEnabled(false);

        // Starts at two columns; the sort tabs later change this to 1, 2 or 3.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        itemRecycler.setLayoutManager(gridLayoutManager);

        productAdapter = new LandingProductAdapter(context);
        // PREVENT stops RecyclerView from applying saved scroll state to this adapter.
        productAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);

        itemRecycler.setAdapter(productAdapter);

        // The four arrays are parallel by index: a tab in the inline bar, its pinned copy, and its
        // gray and black backgrounds.
        int[] aligns = {
                R.id.landingAlign_1,
                R.id.landingAlign_2,
                R.id.landingAlign_3,
        };
        int[] aligns_h = {
                R.id.landingAlign_1_h,
                R.id.landingAlign_2_h,
                R.id.landingAlign_3_h,
        };
        int[] images_gray = {
                R.drawable.landing1_gray,
                R.drawable.landing2_gray,
                R.drawable.landing3_gray,
        };
        int[] images_black = {
                R.drawable.landing1_black,
                R.drawable.landing2_black,
                R.drawable.landing3_black,
        };

        // 정렬 버튼에 클릭이벤트 연결
        for (int i = 0; i < aligns.length; i++) {
            // A final copy of i for the click listeners to capture.
            final int index = i;
            rootView.findViewById(aligns_h[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    highlightAlignTab(rootView, index, aligns, aligns_h, images_gray, images_black);
                }
            });
            rootView.findViewById(aligns[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    highlightAlignTab(rootView, index, aligns, aligns_h, images_gray, images_black);
                }
            });
        }

        NestedScrollView scrollView = rootView.findViewById(R.id.landingScrollView);
        RelativeLayout landingAligns_h = rootView.findViewById(R.id.landingAligns_h);
        RelativeLayout naviHeader = rootView.findViewById(R.id.naviHeader);


        // Draws the pinned sort bar above its sibling views so it can sit over the scrolling
        // content.
        landingAligns_h.bringToFront();
        landingAligns_h.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 정렬탭 touch 시, swipe 방지용
                return true;
            }
        });
        naviHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 네비게이션 touch 시, swipe 방지용
                return true;
            }
        });

        // Shows and hides the sort bars on every scroll. A page-1 reply with grouping "N" replaces
        // it through setupScrollListener.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            // OnScrollChangeListener 구현
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = scrollView.getChildAt(0);
                int diff;
                try {
                    View productWrap = v.findViewById(R.id.productWrap);
                    diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + productWrap.getHeight() )); //diff가 0일 때 바닥
                    if(diff <= 0){
                        if (!nextPage.equals("0") && canLoadMore) {
                            canLoadMore = false;
                            loadLanding(nextPage);
                        }
                    }
                } catch (Exception e) {
                    loadLanding(nextPage);
                }

                LinearLayout landingAligns = rootView.findViewById(R.id.landingAligns);
                RelativeLayout landingAligns_h = rootView.findViewById(R.id.landingAligns_h);

                // 스크롤뷰 스크롤 위치 가져오기
                if (landingAligns.getTop() >= scrollY) {
                    landingAligns_h.setVisibility(View.INVISIBLE);
                    landingAligns.setVisibility(View.VISIBLE);

                } else {
                    landingAligns_h.setVisibility(View.VISIBLE);
                    landingAligns.setVisibility(View.INVISIBLE);
                }

            }
        });

        // recycler view 테두리 여백 할당
        itemRecycler.addItemDecoration(new GridSpacingDecoration(25));


        // Requested last, once every view the reply handler touches has been wired.
        loadLanding("1");
    }

    /**
     * Tab index 0, 1 or 2 sets 1, 2 or 3 grid columns. Every tab in both bars is reset to gray,
     * then the chosen one is set to black in both, so the two bars stay in sync.
     */
    public void highlightAlignTab(View rootView, int index, int[] aligns, int[] aligns_h, int[] images_gray, int[] images_black) {

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), (index + 1));

        for (int i = 0; i < aligns.length; i++) {
            rootView.findViewById(aligns[i]).setBackgroundResource(images_gray[i]);
            rootView.findViewById(aligns_h[i]).setBackgroundResource(images_gray[i]);
        }
        rootView.findViewById(aligns[index]).setBackgroundResource(images_black[index]);
        rootView.findViewById(aligns_h[index]).setBackgroundResource(images_black[index]);

        itemRecycler.setLayoutManager(gridLayoutManager);
    }

    /**
     * Public entry point for refreshing badges. Any exception from the view lookups or Prefs is
     * swallowed, so callers never see one.
     */
    public void  updateBadges() {
        try {
            updateBadge(rootView.findViewById(R.id.navi_left_badge), leftNaviType);
            updateBadge(rootView.findViewById(R.id.navi_right_badge), rightNaviType);
        } catch (Exception e){
        }
    }

    /**
     * "0" returns at once. Volley delivers the reply on the main thread; an empty reply or a
     * network error changes nothing.
     */
    public void loadLanding(final String next) {

        if (next.equals("0")) return;

        String url = Define.SERVER_URL + "/API6.1/app_landing.php";

        Log.d(logTag, "url:" + url);
        // The language is read when the request is built, not later when Volley asks for the
        // params.
        final String langCode = AppUtils.getLanguageCode(getContext());
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, response -> {
            if (!response.equals(""))
                applyLandingJson(response, next);
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 네트워크 에러
            }
        }) {
            // Delegates to StringRequest unchanged.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // Form fields: the page token, the stored device id and ad id, OS, app version,
            // language, member id and type, and a fixed core version.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("app_id", "your_app_id");
                paramMap.put("next", next);
                paramMap.put("app_uid", Prefs.getString(context, "app_uid", ""));
                paramMap.put("app_os", "android");
                paramMap.put("app_ver", AppUtils.getAppVersion(getContext()));
                paramMap.put("app_lang", langCode);
                paramMap.put("mem_id", AppUtils.userInfo.getValue("ID"));
                paramMap.put("mem_type", AppUtils.userInfo.getMemberType());

				String gaid = Prefs.getString(context, "app_gaid", "");
				paramMap.put("app_gaid", gaid);
                paramMap.put("byapps_core_ver", "6.1.2");
                Log.d(logTag, paramMap.toString());
                return paramMap;
            }
        };
		// Added to the shared queue from VolleyHelper.
		VolleyHelper.getInstance(context).getRequestQueueInstance().add(jsonRequest);
    }

    /**
     * In portrait the slider becomes a square of the window width, ignoring the banner ratio. In
     * landscape only its width changes. Before any banner is shown, sliderParent is null and the
     * try swallows the failure.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Assumes the host context is an Activity; getSize gives the window's usable size in
        // pixels.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        int sliderWidth = outPoint.x;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                ViewGroup.LayoutParams sliderParams = sliderParent.getLayoutParams();
                sliderParams.width = sliderWidth;
                sliderParams.height = sliderWidth;
                sliderParent.setLayoutParams(sliderParams);

            } catch (Exception e) {
            }

        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                ViewGroup.LayoutParams sliderParams = sliderParent.getLayoutParams();

                sliderParams.width = sliderWidth;
                sliderParent.setLayoutParams(sliderParams);

            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once for all later calls.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_landing, container, false);

        return rootView;
    }
}
