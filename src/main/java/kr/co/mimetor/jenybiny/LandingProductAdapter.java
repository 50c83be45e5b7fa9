/*
 * Binds a list of product maps into tiles inflated from landing_item. Each bind sets the title and
 * price text, loads the "thum" URL with Glide, and makes a tap pass "link" to
 * AppUtils.openMainWebUrl. The list is filled through clearItems and addItem, and neither of them
 * notifies the RecyclerView, so the caller must signal a data change after a batch.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The landing page's product tiles: image, title and price. A tap opens the product in the web
 * page, as the landing navi buttons do.
 */
public class LandingProductAdapter extends RecyclerView.Adapter<LandingProductAdapter.ProductHolder> {
    private final Context context;
    /**
     * Each map is one product, read by the keys "title", "price", "thum" and "link". The list's
     * order is the display order.
     */
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public LandingProductAdapter(Context context) {
        this.context = context;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Appends one product; indexInPage is its place in the page the server sent.
     */
    public void addItem(HashMap<String, String> item, int indexInPage) {
        // The item always goes to the end of the list, and no change notification is sent.
        items.add(item);
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductHolder(LayoutInflater.from(context).inflate(R.layout.landing_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        final HashMap<String, String> item = items.get(position);
        holder.title.setText(item.get("title"));
        holder.price.setText(item.get("price"));
        // With the application context, Glide ties the load to the application's lifecycle rather
        // than to an activity's or fragment's.
        Glide.with(context.getApplicationContext()).load(item.get("thum")).into(holder.image);
        // A fresh listener is set on every bind and captures this position's map, so a recycled
        // holder opens the link of the product it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openMainWebUrl(item.get("link"), "", true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three child views once per inflated tile, so binding does no findViewById
     * calls.
     */
    static class ProductHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView price;

        ProductHolder(View view) {
            super(view);
            image = view.findViewById(R.id.productImage);
            title = view.findViewById(R.id.productTitle);
            price = view.findViewById(R.id.productPrice);
        }
    }
}
