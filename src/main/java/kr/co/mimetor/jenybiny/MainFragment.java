/*
 * Hosts the app's main web view and bottom tab menu. onCreateView inflates the layout and, for the
 * "DEV" build type, shows a test panel. It then calls initMain, which reads display settings from
 * Prefs, builds the tab menu, ties keyboard visibility to scroll locking and menu hiding, sets up
 * the web view and hands the home URL to AppUtils.handleDeeplink. handleLink sends banner links as
 * a POST to the banner-point endpoint and all other links to AppUtils.openMainWebUrl. sendPopClick
 * reports a popup click using the static context stored in onAttach, so it needs the fragment to
 * have been attached.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MainFragment extends Fragment {
    /**
     * Static and set in onAttach, so it holds the context of whichever instance attached last;
     * sendPopClick posts with it.
     */
    public static Context appContext;
    public ByappsWebView webView;
    public TabMenu tabMenu;
    public RelativeLayout itemBody;
    public MessageDialog dialog;
    public LoadingView loadingView;
    private MessageDialog alertDialog;
    private String TAG = "*>FragmentMain";
    /**
     * Read and written only through getPendingUrl and setPendingUrl; starts as "".
     */
    private String pending_url = "";

    public String getPendingUrl() {
        return this.pending_url;
    }

    /**
     * Posts a form body to the banner-point endpoint, so the web view loads that server response.
     * The rid is whatever text followed "bannerLink?" in the link, "" when nothing did.
     */
    public void loadBannerLink(String result) {
        String url = Define.SERVER_URL + "/API6.1/check_banner_point.php";

        String app_ver = AppUtils.getAppVersion(getContext());
        String app_lang = AppUtils.getLanguageCode(getContext());
        String app_uid = Prefs.getString(getContext(), "app_uid", "");
        String mem_id = AppUtils.userInfo.getValue("ID");
        String mem_type = AppUtils.userInfo.getMemberType();

        // Values are appended as given, e.g. result "42" ends the body with "&rid=42".
        String post_data = "app_id=YOUR_APP_ID";
        post_data += "&app_os=android";
        post_data += "&app_ver=" + app_ver;
        post_data += "&app_uid=" + app_uid;
        post_data += "&app_lang=" + app_lang;
        post_data += "&mem_id=" + mem_id;
        post_data += "&mem_type=" + mem_type;
        post_data += "&rid=" + result;

        webView.postUrl(url, post_data.getBytes());
    }

    public void handleLink(String url, boolean isLoadingTitle) {
        if (!url.equals("") && url.contains("byapps://bannerLink")) {
            String[] splitArr = url.split(Pattern.quote("byapps://bannerLink?"));
            loadBannerLink(splitArr.length > 1 ? splitArr[1] : "");
            return;
        }
        // Every other link, including "", goes to AppUtils.openMainWebUrl.
        AppUtils.openMainWebUrl(url, null, isLoadingTitle);
    }

    /**
     * Must run after the layout is inflated, since every view it uses comes from the given root;
     * onCreateView calls it just before returning that root.
     */
    public void initMain(View view) {
        String txtencode = Prefs.getString(getContext(), "txtencode", "utf-8");
        final boolean showBottomMenu = Prefs.getBoolean(getContext(), "bottom_menu_show", Define.YES);
        String tabMenuSts = Prefs.getString(getContext(), "tab_menu_sets", "");
        String homeurl = Prefs.getString(getContext(), "homeurl", "");

        Log.d(TAG, "initMain:" + homeurl);

        // An unset "homeurl" falls back to the localized home URL, and that value is both stored
        // as webView.homeUrl and handed to setUrl.
        if (homeurl.equals("")) {
            homeurl = AppUtils.getLocalizedHomeUrl(getContext());
        }

        ProgressBar horizon = view.findViewById(R.id.progress_horizontal);
        itemBody = view.findViewById(R.id.itemBody);
        webView = view.findViewById(R.id.webview);
        tabMenu = view.findViewById(R.id.bottomMenu);
        tabMenu.clearItems();

        // Menu entries are separated by "{|}", their fields (name, url, img) by "{}"
        String[] menuEntries = tabMenuSts.split(Pattern.quote("{|}"));
        for (int i = 0; i < menuEntries.length; i++) {

            if(menuEntries[i].equals("") == false) {
                HashMap<String, Object> map = new HashMap<>();
                String[] fields = menuEntries[i].split(Pattern.quote("{}"));
                map.put("name", fields[0]);
                map.put("url", (fields.length >= 2 ? fields[1] : ""));
                map.put("img", (fields.length >= 3 ? fields[2] : ""));
                map.put("bcnt", 0);
                tabMenu.addItem(map);
            }
        }
        tabMenu.buildMenu();

        // Laid over the whole activity content to report keyboard changes. While the keyboard is
        // open the web view's scrolling is locked and, if the bottom menu is enabled, the tab menu
        // is hidden; both are undone when the keyboard closes.
        KeyboardStateView keyboardView = new KeyboardStateView(getActivity());
        getActivity().addContentView(keyboardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        keyboardView.setOnShownKeyboard(new KeyboardStateView.OnShownKeyboardListener() {
            @Override
            public void onShownKeyboard() {
                webView.scrollLocked = true;

                if (showBottomMenu) {
                    if (tabMenu.getVisibility() == View.VISIBLE) {
                        tabMenu.setVisibility(View.GONE);
                    }
                }
            }
        });

        keyboardView.setOnHiddenKeyboard(new KeyboardStateView.OnHiddenKeyboardListener() {
            @Override
            public void onHiddenKeyboard() {
                webView.scrollLocked = false;

                if (showBottomMenu) {
                    if (tabMenu.getVisibility() == View.GONE) {
                        tabMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        webView.setFragmentMain(this);

        webView.init("fragmentmain", txtencode,horizon, 0, Boolean.TRUE, tabMenu, showBottomMenu, null, null);

        webView.homeUrl = homeurl.equals("") ? AppUtils.getLocalizedHomeUrl(getContext()) : homeurl;

        setUrl(homeurl);

    }

    /**
     * Tags the application with "pop_" plus the index, e.g. idx "7" gives popupTag "pop_7", then
     * posts the click form to url; the reply is ignored.
     */
    public void sendPopClick(String idx, String url) {
        ((ByappsApplication) getActivity().getApplication()).popupTag = "pop_" + idx;
        Map<String, String> postData = new HashMap<>();

        postData.put("op", "click_pop");
        postData.put("app_id", "YOUR_APP_ID");
        postData.put("app_uid", Prefs.getString(getContext(), "app_uid", ""));
        postData.put("app_os", "android");
        postData.put("app_lang", AppUtils.getLanguageCode(getContext()));
        postData.put("idx", idx);
        postData.put("mem_id", AppUtils.userInfo.getValue("ID"));
        postData.put("mem_type", AppUtils.userInfo.getMemberType());
        AppUtils.postRequest(TAG, appContext, url, postData, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String response) {
            }
        });
    }

    public void setPendingUrl(String url) {
        this.pending_url = url;
    }

    /**
     * The host activity must be a MainActivity, or the cast throws ClassCastException.
     */
    public void setSwipeEnabled(boolean enabled) {
        ((MainActivity) getActivity()).setSwipeEnabled(enabled);
    }

    public void setUrl(String _url) {
        Log.d(TAG, "set_url>>" + _url);
        // getActivity() must be non-null here, so this only works while the fragment is attached.
        Intent intent = getActivity().getIntent();
        AppUtils.handleDeeplink(intent, _url);
    }

    /**
     * Keeps the dialog in a field so its button can dismiss it; each call replaces the previous
     * one.
     */
    public void showAlert(Context context, String message) {
        this.alertDialog = new MessageDialog(context, context.getString(R.string.app_name), message, "", Gravity.CENTER, context.getString(android.R.string.yes), new View.OnClickListener() {
            public void onClick(View view) {
                MainFragment.this.alertDialog.dismiss();
            }
        });
        this.alertDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(this.TAG, "onAttach");
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanteState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        this.itemBody = view.findViewById(R.id.itemBody);
        this.loadingView = view.findViewById(R.id.fragment_main_loadingView);

        // The test panel appears only when the stored build type is "DEV"; its script button calls
        // downloadInjectScript on MainActivity.appContext, which must then be a MainActivity.
        if (Define.APP_DEV.equals("DEV")) {
            LinearLayout fragment_main_testLayout = view.findViewById(R.id.fragment_main_testLayout);
            TextView showDeviceView = view.findViewById(R.id.fragment_main_test_show_deviceTextView);
            TextView downInjectScriptView = view.findViewById(R.id.fragment_main_test_down_scriptTextView);
            fragment_main_testLayout.setVisibility(View.VISIBLE);
            showDeviceView.setVisibility(View.GONE);

            downInjectScriptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "start download inject script");
                    ((MainActivity) (MainActivity.appContext)).downloadInjectScript();
                }
            });

            showDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both ids are read from Prefs at click time, so the alert shows the current
                    // values.
                    String app_uid  = Prefs.getString(getContext(),"app_uid", "");
                    String device_id = Prefs.getString(getContext(),"device_id", "");
                    showAlert(getContext(), "appUid:" + app_uid + "\n\ndeviceId: " + device_id);
                }
            });
        }

        initMain(view);
        return view;
    }
}
