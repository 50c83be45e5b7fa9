package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The landing page's banner slider: one image page per banner, a tap opening its link in the web
 * page.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> images;
    private final ArrayList<String> links;

    /**
     * bannerSize ("widthxheight") is the banners' shape; LandingFragment sizes the slider to it
     * and each page fills the slider.
     */
    public BannerPagerAdapter(Context context, ArrayList<String> images, ArrayList<String> links, String bannerSize) {
        this.context = context;
        this.images = images;
        this.links = links;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.landing_slider, container, false);
        Glide.with(context.getApplicationContext()).load(images.get(position)).into((ImageView) page.findViewById(R.id.sliderImage));
        final String link = links.get(position);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openMainWebUrl(link, "", true);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
