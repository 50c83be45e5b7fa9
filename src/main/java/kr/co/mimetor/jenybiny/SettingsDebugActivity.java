/*
 * Debug screen that lists RELEASE, ALPHA and DEV modes and marks Define.APP_DEV as on. Picking
 * another mode asks for confirmation, stores its code under "app_dev" and restarts the app. The
 * status bar and top bar take their colours from stored preferences, with light-colour variants
 * for text and icons. Row highlighting is set on tap and cleared after a short delay.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

public class SettingsDebugActivity extends AppCompatActivity {
    /**
     * Static and set to this activity in onCreate; the adapter and the confirm dialog are built
     * with it.
     */
    public static Context appContext;
    private ListView listView;
    private MenuAdapter adapter;
    private MessageDialog confirmDialog;

    /**
     * Yes stores the chosen code and restarts the app. No clears the tapped row's highlight after
     * a delay and dismisses the dialog.
     */
    private void showConfirmDialog(final String type) {
        confirmDialog = new MessageDialog(appContext, getString(R.string.app_name),
                getString(R.string.dev_app_confirm), Gravity.CENTER,
                getString(android.R.string.yes), getString(android.R.string.no),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Prefs.putString(ByappsApplication.getAppContext(), "app_dev", type);

                        confirmDialog.dismiss();
                        AppUtils.restartApp();
                    }
                },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        clearSelectionDelayed();
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog.show();
    }

    private void clearSelectionDelayed() {
        // Clears any highlighted row 300 ms later by selecting -1; onCreate also calls this once
        // the list is set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setSelected(-1);
            }
        }, 300);
    }

    public void closeSettings() {
        finish();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        closeSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String statusColor = Prefs.getString(this, "status_set", "");
        if (statusColor.equals("")) statusColor = "#000000";
        // Only the part before "|" is used as the status colour, e.g. "#ff0000|x" gives "#ff0000";
        // an empty preference becomes black.
        final String[] rgb = statusColor.split(Pattern.quote("|"));

        if (!Define.SENSOR_ROTATION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A window feature must be requested before setContentView, and setFeatureInt below only
        // works after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(rgb[0]));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!AppUtils.isDarkColor(rgb[0])) {
                    // A light status bar colour gets dark icons through the light-status-bar flag;
                    // dark colours keep the default light icons.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }

        setContentView(R.layout.activity_settingsdebug);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        appContext = SettingsDebugActivity.this;

        RelativeLayout topBar = findViewById(R.id.topBar);
        TextView topBarTitle = findViewById(R.id.topBartitle);
        topBarTitle.setText("DEBUG");

        listView = findViewById(R.id.listview);
        adapter = new MenuAdapter(appContext);
        String colorString = Prefs.getString(appContext, "navi_set", "");

        if (colorString.equals("")) {
            // With no navigation colour saved, the first part of tabstyle is used, defaulting to
            // "#ffffff".
            String[] tabstyle = Prefs.getString(appContext, "tabstyle", "#ffffff|default_1").split(Pattern.quote("|"));
            colorString = tabstyle[0];
        }

        ImageButton closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSettings();
            }
        });

        Boolean isDarkColor = AppUtils.isDarkColor(colorString);

        if (!isDarkColor) {
            topBarTitle.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
            closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
        }

        // "default" is mapped to white before the header tint and top bar background are derived.
        if (colorString.equals("default")) colorString = "#ffffff";
        // Turns "#RRGGBB" into "#1ARRGGBB", adding an alpha of 0x1A (about 10%), e.g. "#336699"
        // becomes "#1A336699".
        adapter.setHeaderColor(colorString.replace("#", "#1A"));

        if (colorString.equals("#ffffff")) {
            // A white bar gets a bottom-line drawable instead of a plain fill.
            topBar.setBackgroundResource(R.drawable.line_bg_bottom);
        } else {
            topBar.setBackgroundColor(Color.parseColor(colorString));
        }

        HashMap<String, String> head = new HashMap<String, String>();

        // Empty section rows come before and after the mode rows.
        head.put("type", "section");
        head.put("list", "");
        adapter.addItem(head);

        String appDev = Define.APP_DEV;
        final HashMap<String, String> devNames = new HashMap<String, String>();

        devNames.put("RELEASE", "RELEASE");
        devNames.put("ALPHA", "ALPHA");
        devNames.put("DEV", "DEV");

        Set<String> keys = devNames.keySet();
        // HashMap key order is not defined, so the three rows need not appear in insertion order.
        for (String row : keys) {
            String name = devNames.get(row);

            HashMap<String, String> item = new HashMap<String, String>();
            item.put("type", "list");
            item.put("list", name);
            item.put("code", row);
            // "1" marks the mode the app is currently running in.
            item.put("on", (appDev.equals(row)) ? "1" : "0");

            adapter.addItem(item);
        }

        HashMap<String, String> foot = new HashMap<String, String>();
        foot.put("type", "section");
        foot.put("list", "");
        adapter.addItem(foot);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String type = adapter.getItem(position).get("type");

                if (type.equals("list")) {
                    String isOn = adapter.getItem(position).get("on");

                    // Section rows and the current mode are ignored; only another mode highlights
                    // its row and asks for confirmation.
                    if (!isOn.equals("1")) {
                        String newDev = adapter.getItem(position).get("code");

                        adapter.setSelected(position);
                        showConfirmDialog(newDev);
                    }
                }
            }
        });

        clearSelectionDelayed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list on return so the adapter's selection state is shown.
        adapter.notifyDataSetChanged();
    }
}
