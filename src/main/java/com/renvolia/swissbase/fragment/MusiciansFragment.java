/*
 * Shows a web page, taken from app config for the device language, in a WebView, and keeps its own
 * list of visited URLs so the back key steps through them. onCreateView wires the WebView and
 * keeps it hidden until loading reaches 100. onResume loads the start URL only when no track is
 * selected and nothing is loaded yet. MyWebViewClient appends each in-app navigation to
 * searchHistory and hands "_blank" links to an outside viewer. onBackPressed pops that list, and
 * each load clears the WebView's own history, so searchHistory is the only record of the path.
 */
package com.renvolia.swissbase.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvolia.framework.utils.Log;
import com.renvolia.swissbase.R;

import java.util.ArrayList;
import java.util.Locale;

public class MusiciansFragment extends SwissRadioFragment {

    private WebView webPage;
    /**
     * URLs in visiting order: the start URL is put first by onResume, shouldOverrideUrlLoading
     * appends to it and onBackPressed trims it.
     */
    private ArrayList<String> searchHistory = new ArrayList<String>();

    public static MusiciansFragment newInstance() {

        MusiciansFragment fragment = new MusiciansFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_musicians, container, false);
        // Without the application object nothing is wired, so webPage stays null.
        if (app == null) {
            return rootView;
        }

        webPage = rootView.findViewById(R.id.webPage);
        webPage.setVerticalScrollbarOverlay(true);
        // Kept hidden while loading so the progress bar shows, and revealed by the chrome client
        // once progress reaches 100.
        webPage.setVisibility(View.INVISIBLE);
        webPage.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    if (parentActivity != null) {
                        parentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The views are checked for null again here because the runnable
                                // may run after the view is gone.
                                if (rootView != null) {
                                    ProgressBar prgProgress = rootView.findViewById(R.id.prgProgress);
                                    if (prgProgress != null) {
                                        prgProgress.setVisibility(View.INVISIBLE);
                                    }
                                    if (webPage != null) {
                                        webPage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        webPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    // Touch down or up gives the WebView focus so page input fields can take
                    // typing; returning false leaves the touch itself to the WebView.
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                }
                return false;
            }
        });

        WebSettings settings = webPage.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webPage.setWebViewClient(new MyWebViewClient());

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("setUserVisibleHint(" + isVisibleToUser + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("onResume()");

        // The config key is looked up for the device language, for example "de", and falls back to
        // "en" when that gives null. A WebView that already has a URL is left alone, so coming
        // back to the tab keeps the current page.
        if (rootView != null && app.selectedTrack == null) {
            String musiciansUrl = app.config.getValue(Locale.getDefault().getLanguage(), "musiciansUrl");
            if (musiciansUrl == null) {
                musiciansUrl = app.config.getValue("en", "musiciansUrl");
            }
            if (webPage.getUrl() == null) {
                Log.d("musiciansUrl: " + musiciansUrl);
                // Starting over resets both histories, leaving searchHistory with only the start
                // URL.
                webPage.clearHistory();
                webPage.loadUrl(musiciansUrl);
                searchHistory.clear();
                searchHistory.add(musiciansUrl);

                Log.d("WEB webPage.loadUrl(" + musiciansUrl + ")");
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        Log.d("WEB onBackPressed()");
        // A single entry is the start page, so back is left to the caller. Example: [A, B, C]
        // drops C, loads B and leaves [A, B], as loadUrl does not record the page itself.
        if (searchHistory.size() > 1) {
            searchHistory.remove(searchHistory.size() - 1);
            String lastUrl = searchHistory.get(searchHistory.size() - 1);
            searchHistory.remove(searchHistory.size() - 1);
            webPage.clearHistory();
            webPage.loadUrl(lastUrl);
            searchHistory.add(lastUrl);

            Log.d("WEB webPage.loadUrl(" + lastUrl + ")");

            // True tells the caller the back press was used here.
            return true;
        }
        return false;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("WEB shouldOverrideUrlLoading(view, " + url + ")");
            // Any URL containing "_blank" is opened by an ACTION_VIEW intent, and returning true
            // cancels the WebView load, so it never enters searchHistory. Other URLs are recorded
            // before the default handling lets the WebView load them.
            if (url.contains("_blank")) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(launchBrowser);
                return true;
            } else {
                searchHistory.add(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("onPageFinished(view, " + url + ")");
        }

    }

}
