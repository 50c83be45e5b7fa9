/*
 * Backs the settings ListViews. Activities append HashMap rows, and getView reuses one menu_row
 * layout for every type, switching the band, title, sub-text, icon, new mark, check mark and
 * switch on or off per row. Section rows are painted with headerColor and refuse clicks. When a
 * switch flips, the row is highlighted, the hosting SettingsActivity or NotiSettingsActivity
 * (chosen by the adapter's context) is called back, and the list is redrawn.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the settings screens, each a HashMap whose "type" says how it is drawn: "section" is a
 * band in the header colour, "list" a choice with a check mark when "on" is "1", "push" and the
 * notification settings' rows a switch, the rest a title ("list", may hold HTML) with an icon, a
 * sub-text ("subtxt" or "desc") and a "new" mark.
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * -1 highlights no row. Any row's switch change moves it through setSelected.
     */
    public int selectedPosition = -1;
    private int headerColor = Color.TRANSPARENT;

    public MenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Every add notifies the list, so filling it row by row triggers one redraw request per row.
     */
    public void addItem(HashMap<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * position must already exist, or ArrayList.set throws IndexOutOfBoundsException.
     */
    public void updateItem(HashMap<String, String> item, int position) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * An unparsable colour leaves the section bands as they are.
     */
    public void setHeaderColor(String color) {
        try {
            // Catching Exception covers both an unknown colour string and a null one.
            headerColor = Color.parseColor(color);
        } catch (Exception e) {
            return;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when rows are inserted.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row without a "type" throws NullPointerException here and in getView.
        return !items.get(position).get("type").equals("section");
    }

    private boolean isSwitchRow(String type) {
        // On the notification settings screen every non-section row gets a switch, whatever its
        // type. Elsewhere only "push" rows do.
        if (context instanceof NotiSettingsActivity) return !type.equals("section");
        return type.equals("push");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view keeps whatever the last row set, which is why each visibility and
        // background below is set both ways for every row.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.menu_row, parent, false);
        final HashMap<String, String> item = items.get(position);
        final String type = item.get("type");

        boolean isSection = type.equals("section");
        view.findViewById(R.id.menuSection).setVisibility(isSection ? View.VISIBLE : View.GONE);
        // The colour is reapplied on each bind, so a recycled band picks up a colour changed
        // through setHeaderColor.
        view.findViewById(R.id.menuSection).setBackgroundColor(headerColor);
        view.findViewById(R.id.menuRow).setVisibility(isSection ? View.GONE : View.VISIBLE);
        // Section rows return here, leaving the hidden row's views as the previous row set them.
        if (isSection) return view;

        // Only the row at selectedPosition gets the highlight colour; all others are reset to
        // transparent.
        view.findViewById(R.id.menuRow).setBackgroundResource(position == selectedPosition ? R.color.row_selected : android.R.color.transparent);
        ((TextView) view.findViewById(R.id.menuTitle)).setText(Html.fromHtml(item.get("list")));

        // "subtxt" wins whenever the key exists, even if it is empty: {"subtxt":"", "desc":"x"}
        // shows no sub-text.
        String sub = item.containsKey("subtxt") ? item.get("subtxt") : item.get("desc");
        TextView subView = view.findViewById(R.id.menuSub);
        subView.setText(sub);
        subView.setVisibility(sub == null || sub.equals("") ? View.GONE : View.VISIBLE);

        ImageView icon = view.findViewById(R.id.menuIcon);
        // Resolves the drawable by name: an icon of "push" looks up icon_push, and an unknown name
        // yields 0, which hides the icon.
        int iconId = item.containsKey("icon") ? context.getResources().getIdentifier("icon_" + item.get("icon"), "drawable", context.getPackageName()) : 0;
        icon.setVisibility(iconId != 0 ? View.VISIBLE : View.GONE);
        if (iconId != 0) icon.setImageResource(iconId);

        view.findViewById(R.id.menuNew).setVisibility("1".equals(item.get("new")) ? View.VISIBLE : View.GONE);
        boolean isOn = "1".equals(item.get("on"));
        // The check mark shows only on "list" rows. On other types, "on" only sets the switch.
        view.findViewById(R.id.menuCheck).setVisibility(type.equals("list") && isOn ? View.VISIBLE : View.GONE);

        Switch onSwitch = view.findViewById(R.id.menuSwitch);
        // The old listener is removed before setChecked, so restoring a recycled row's state does
        // not fire the callback captured for an earlier row.
        onSwitch.setOnCheckedChangeListener(null);
        onSwitch.setVisibility(isSwitchRow(type) ? View.VISIBLE : View.GONE);
        onSwitch.setChecked(isOn);
        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSelected(position);
                if (context instanceof SettingsActivity) {
                    ((SettingsActivity) context).setPushOn(position, isChecked);
                } else if (context instanceof NotiSettingsActivity) {
                    ((NotiSettingsActivity) context).setPushEnabled(position, type, isChecked);
                }
                // The row is drawn again from its stored state, which the callee may have kept.
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
