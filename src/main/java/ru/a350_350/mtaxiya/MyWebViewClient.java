/*
 * Routes links clicked in the app's WebView. Web addresses load in the same view, and a "cam:"
 * prefix opens the CameraManager screen with the rest of the link. Any other scheme goes to an
 * installed app through an ACTION_VIEW intent. When no app can take such a link, a store details
 * page opens for a few known schemes, and any other scheme gets an alert naming it. The legacy
 * string overload wraps the URL in a request object, so both callbacks share one decision path,
 * and appInstalled checks through the package manager whether any activity resolves an intent
 * before it is started.
 */
package ru.a350_350.mtaxiya;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

public class MyWebViewClient extends WebViewClient {

    /**
     * Android 5.0 to 6.0 call only this form. The URL is handed on as a request to the form below.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // The wrapped request reports a main-frame GET with a gesture and no headers; the overload
        // below reads only its URL.
        return shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /**
     * Returns true whenever this code has dealt with the link itself, so the WebView does not load
     * it. It returns false only when building or starting an intent throws in the final branch.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        String url;
        // Below API 21 the URL is taken from the request's string form instead of getUrl.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            url = request.getUrl().toString();
        } else {
            url = request.toString();
        }

        if (url.startsWith("http://") || url.startsWith("https://"))
        {
            // Loading in the same view and returning true keeps ordinary pages inside the app
            // instead of handing them to a browser.
            view.loadUrl(url);
            return true;
        }
        else if (url.startsWith("cam:")) {
            url = url.substring(4);
            Context context = view.getContext();
            Intent i = new Intent(context, CameraManager.class);
            i.putExtra("Url", url);
            context.startActivity(i);
            return true;
        }
        else if (url.startsWith("navitel:")) {
            // Strips the eight-character prefix and pins the intent to one package, so only that
            // app may handle the rest of the link.
            url = url.substring(8);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.navitel");
            if (appInstalled(view, intent)) {
                view.getContext().startActivity(intent);
            }
            else {
                // When that package is not installed, its store details page is opened instead.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.navitel"));
                try {
                    view.getContext().startActivity(intent);
                }
                catch (Exception ex)
                {
                    // No store either: the page stays as it is.
                }
            }
            return true;
        }
        else
        {
            try {
                // Any other scheme goes to whichever activity resolves it. Every exception below
                // falls to the catch and returns false, so the WebView handles the link itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (appInstalled(view, intent)) {
                    view.getContext().startActivity(intent);
                }
                else
                {
                    // Four known map and navigation schemes, matched by prefix on the whole URL,
                    // open the store listing named in their branch when no app handles them.
                    if (url.startsWith("yandexnavi://")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                        view.getContext().startActivity(intent);
                    }

                    else if (url.startsWith("yandexmaps://")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=ru.yandex.yandexmaps"));
                        view.getContext().startActivity(intent);
                    }

                    else if (url.startsWith("comgooglemaps://")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                        view.getContext().startActivity(intent);
                    }

                    else if (url.startsWith("dgis://")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
                        view.getContext().startActivity(intent);
                    }
                    else
                    {
                        // The text before the first colon becomes the scheme name in the alert,
                        // e.g. "tel:123" yields "tel". A URL with no colon gives n = -1, substring
                        // throws, and the method returns false from the catch.
                        int n = url.indexOf(":");
                        String sService = url.substring(0, n);
                        sService = "Приложение " + sService + " не найдено. Установите его и попробуйте ещё раз.";
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("Внимание")
                                .setMessage(sService)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
    }

    /**
     * True when at least one activity resolves the intent; a null or empty list from
     * queryIntentActivities counts as not installed.
     */
    private boolean appInstalled(WebView view, Intent intent) {
        List<ResolveInfo> activities = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
        if (activities == null) return false;
        if (activities.size() != 0) return true;
        return false;
    }

}
