/*
 * Shows the site's mobile start page in a WebView with JavaScript on and intercepts every link the
 * page opens. A link whose file name gives a video or image type goes to the bound service's
 * newDownload, and the page stays where it is.
 */
package advent.downloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The feed: the mobile Facebook site in a WebView. A link it opens that leads to a video or picture
 * file is downloaded through the service instead of being opened.
 */
public class ActivityFeed extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webview = new WebView(getActivity());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String type = DownloadScheduleService.mediaType(url);
                DownloadScheduleService service = MainActivity.instance.getServiceDownload();
                // Returning false lets the WebView load the link itself, so a page link, a name
                // with no media type, or any link before the service is bound just navigates.
                if (service == null || type == null || !(type.startsWith("video/") || type.startsWith("image/")))
                    return false;
                service.newDownload(url);
                return true;
            }
        });
        webview.loadUrl("https://m.facebook.com/");
        return webview;
    }
}
