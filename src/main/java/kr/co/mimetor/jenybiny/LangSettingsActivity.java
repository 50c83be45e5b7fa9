/*
 * Builds a MenuAdapter list with one section band followed by a row for each language code found
 * in the "app_lang" preference, with the current language ticked. The codes are trimmed and looked
 * up in LANGUAGES, and unknown ones are skipped: "ko, en,xx" gives two rows, Korean then English.
 * A tap on an unticked row stores that row's locale and restarts the app.
 */
package kr.co.mimetor.jenybiny;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

/**
 * The app's languages ("app_lang", comma separated). A choice is stored under "set_lang" as
 * "language_COUNTRY" and the app restarts in it.
 */
public class LangSettingsActivity extends AppCompatActivity {
    /**
     * Maps a preference code to its display name and the locale value stored on selection. The
     * keys are not always a locale's language part: "tw" maps to zh_TW.
     */
    private static final HashMap<String, String[]> LANGUAGES = new HashMap<>();

    static {
        LANGUAGES.put("ko", new String[]{"한국어", "ko_KR"});
        LANGUAGES.put("en", new String[]{"English", "en_US"});
        LANGUAGES.put("ja", new String[]{"日本語", "ja_JP"});
        LANGUAGES.put("zh", new String[]{"简体中文", "zh_CN"});
        LANGUAGES.put("tw", new String[]{"繁體中文", "zh_TW"});
        LANGUAGES.put("vi", new String[]{"Tiếng Việt", "vi_VN"});
    }

    private MenuAdapter adapter;

    /**
     * Both the back key and the close button leave through here, so they share the same exit
     * animation.
     */
    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the title feature is requested and before any layout or string is loaded on
        // this screen.
        AppUtils.applyStoredLocale(this);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
        // custom title bar is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_settingsdebug);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        ((TextView) findViewById(R.id.topBartitle)).setText(getString(R.string.current_lang));
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        adapter = new MenuAdapter(this);
        // The section row comes first. MenuAdapter disables it, so the language rows start at
        // position 1.
        HashMap<String, String> section = new HashMap<>();
        section.put("type", "section");
        section.put("list", "");
        adapter.addItem(section);

        // A row is ticked only when this value exactly equals the row's trimmed code.
        String current = AppUtils.getLanguageCode(this);
        // A missing or empty preference splits into one empty string, which matches no entry, so
        // only the section row appears.
        for (String code : Prefs.getString(this, "app_lang", "").split(",")) {
            String[] language = LANGUAGES.get(code.trim());
            if (language == null) continue;
            HashMap<String, String> item = new HashMap<>();
            item.put("type", "list");
            item.put("list", language[0]);
            item.put("code", language[1]);
            item.put("on", code.trim().equals(current) ? "1" : "0");
            adapter.addItem(item);
        }

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> item = adapter.getItem(position);
                // The disabled section row never reaches this listener, so every clicked row has
                // an "on" value. Tapping the current language does nothing.
                if (item.get("on").equals("1")) return;
                Prefs.putString(LangSettingsActivity.this, "set_lang", item.get("code"));
                // The choice takes effect only through the restart, because nothing on this screen
                // is redrawn.
                AppUtils.restartApp();
            }
        });
    }
}
