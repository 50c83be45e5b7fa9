/*
 * Lays out one child view per stored item in a horizontal row. addItem only queues a map, and
 * buildMenu inflates tab_menu_item for each, setting its name, its Volley-loaded icon and a tap
 * that passes the url to MainActivity's webPageHolder. refreshBadge maps each url to a badge count
 * from AppUtils and writes it both into the item's "bcnt" and onto the child's badge. Children and
 * items are matched by index, so buildMenu must run again after the items change.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The web page's bottom menu. Each item (name, url, img, bcnt) opens its url in the web page;
 * items that lead to the news, push or coupon feeds, or to the settings, show their badge.
 */
public class TabMenu extends LinearLayout {
    /**
     * "name", "url" and "img" must be Strings, because they are cast when the menu is built.
     * "bcnt" is overwritten with an Integer.
     */
    private final ArrayList<HashMap<String, Object>> items = new ArrayList<>();

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Clears items and children together, so child i keeps matching item i.
     */
    public void clearItems() {
        items.clear();
        removeAllViews();
    }

    public void addItem(HashMap<String, Object> item) {
        items.add(item);
    }

    public void buildMenu() {
        removeAllViews();
        for (HashMap<String, Object> item : items) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.tab_menu_item, this, false);
            ((TextView) itemView.findViewById(R.id.tabMenuName)).setText((String) item.get("name"));
            String img = (String) item.get("img");
            // An item without "img" throws NullPointerException here. An empty string keeps the
            // layout's own icon.
            if (!img.equals("")) {
                NetworkImageView icon = itemView.findViewById(R.id.tabMenuIcon);
                icon.setImageUrl(img, VolleyHelper.getInstance(getContext()).getImageLoader());
            }
            // The tap casts MainActivity.appContext, so it must hold the main activity by the time
            // any item is tapped.
            final String url = (String) item.get("url");
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) MainActivity.appContext).webPageHolder.handleLink(url, true);
                }
            });
            addView(itemView);
        }
        // Runs right after the children exist, so each badge shows the current counts at once.
        refreshBadge();
    }

    public void refreshBadge() {
        // Loops over the children rather than the items, so items added after buildMenu get no
        // badge until the menu is built again.
        for (int i = 0; i < getChildCount(); i++) {
            HashMap<String, Object> item = items.get(i);
            int count = getBadgeFor((String) item.get("url"));
            item.put("bcnt", count);
            TextView badge = getChildAt(i).findViewById(R.id.tabMenuBadge);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private int getBadgeFor(String url) {
        Context context = getContext();
        // Either the feed page's path anywhere in the url or the exact app scheme link selects a
        // counter.
        if (url.contains("/API6.1/news_feed.php") || url.equals("byapps://shopNews")) return AppUtils.getBadgeCount(context, "news");
        if (url.contains("/API6.1/push_feed.php") || url.equals("byapps://shopPush")) return AppUtils.getBadgeCount(context, "push");
        if (url.contains("/API6.1/app_coupon.php") || url.equals("byapps://shopCoupon")) return AppUtils.getBadgeCount(context, "coupon");
        // The settings item shows the sum of the three counters: news 2, push 1 and coupon 0 give
        // a badge of 3.
        if (url.equals("byapps://showSettings")) {
            return AppUtils.getBadgeCount(context, "news") + AppUtils.getBadgeCount(context, "push") + AppUtils.getBadgeCount(context, "coupon");
        }
        // Any other url gets 0, which hides its badge.
        return 0;
    }
}
