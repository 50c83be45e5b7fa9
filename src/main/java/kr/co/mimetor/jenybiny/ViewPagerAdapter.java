/*
 * Supplies the main pager's pages. With a count of 2, position 0 is the landing page and every
 * other position is the web page; with any other count, every position is the web page. Each
 * fragment is built once per adapter, so the getters return the instances the pager shows.
 */
package kr.co.mimetor.jenybiny;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main pager: the landing page and the web page, or the web page alone.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final int count;
    private final MainFragment webFragment = new MainFragment();
    private final LandingFragment landingFragment;

    public ViewPagerAdapter(FragmentManager fragmentManager, int count) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.count = count;
        // The landing fragment exists only when count is 2; otherwise getLandingFragment returns
        // null.
        this.landingFragment = (count == 2) ? new LandingFragment() : null;
    }

    @Override
    public Fragment getItem(int position) {
        if (count == 2 && position == 0) return landingFragment;
        return webFragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    public MainFragment getWebFragment() {
        return webFragment;
    }

    public LandingFragment getLandingFragment() {
        return landingFragment;
    }
}
