/*
 * Builds its view in code: a FrameLayout that holds a WebView subclass, with a fullscreen custom
 * view laid over the page while one is shown. The WebView's own hooks and a WebChromeClient feed
 * four optional listeners, and each listener is null-checked when it fires. The URL comes from the
 * arguments that newInstance sets, and it is loaded on creation and again by goHome. reload and
 * goHome work only after onCreateView has built the WebView.
 */
package id.acip.aios.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Shows one site in a WebView and reports its icon, progress, scrolling, fullscreen video and a
 * back press with no history left. Listeners may be set before or after the view exists.
 */
public class WebFragment extends Fragment {
    private static final String ARG_URL = "url";

    private FrameLayout layout;
    private WebView webView;
    /**
     * The view passed to onShowCustomView, kept so that onHideCustomView can remove it. It is null
     * while no custom view is shown.
     */
    private View customView;
    /**
     * True from a touch's first event until its UP or CANCEL, so scrolling that continues after
     * release, such as a fling, reports manual as false.
     */
    private boolean touching = false;

    private OnLoadListener onLoadListener;
    private ScrollViewCallback scrollViewCallback;
    private OnBackPressed onBackPressed;
    private OnCustomViewChangedListener onCustomViewChangedListener;

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Only t, the new vertical offset, is reported, with top false because this is not
                // the start of a gesture.
                if (scrollViewCallback != null)
                    scrollViewCallback.onScrollChanged(t, false, touching);
            }

            // Back goes back in the page's history, and with none left is passed on.
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)
                    return super.dispatchKeyEvent(event);
                // Acting only on ACTION_UP, while returning true for both events, gives one step
                // back per press.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (canGoBack())
                        goBack();
                    else if (onBackPressed != null)
                        onBackPressed.onBackPressed();
                }
                // Back is consumed here in every case, so the press goes no further through the
                // view tree.
                return true;
            }
        };
        // Added first, so the WebView stays child 0 and a custom view added later sits above it.
        layout.addView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                if (onLoadListener != null)
                    onLoadListener.onReceivedIcon(icon);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (onLoadListener != null)
                    onLoadListener.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                // Added on top of the WebView in the same FrameLayout, so the video covers the
                // page.
                layout.addView(view);
                if (onCustomViewChangedListener != null)
                    onCustomViewChangedListener.onShow(view, callback);
            }

            @Override
            public void onHideCustomView() {
                layout.removeView(customView);
                customView = null;
                if (onCustomViewChangedListener != null)
                    onCustomViewChangedListener.onHide();
            }
        });
        // Each touch gesture re-anchors the scroll distance at the position where it starts.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Any event other than UP or CANCEL, including MOVE, keeps touching true.
                touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
                if (action == MotionEvent.ACTION_DOWN && scrollViewCallback != null)
                    scrollViewCallback.onScrollChanged(webView.getScrollY(), true, true);
                // Returning false lets the WebView handle the touch itself, so scrolling and taps
                // still work.
                return false;
            }
        });
        goHome();
        return layout;
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Loads the site's own URL again.
     */
    public void goHome() {
        // getArguments is non-null only for instances made by newInstance.
        webView.loadUrl(getArguments().getString(ARG_URL));
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setScrollViewCallback(ScrollViewCallback scrollViewCallback) {
        this.scrollViewCallback = scrollViewCallback;
    }

    public void setOnBackPressed(OnBackPressed onBackPressed) {
        this.onBackPressed = onBackPressed;
    }

    public void setOnCustomViewChangedListener(OnCustomViewChangedListener onCustomViewChangedListener) {
        this.onCustomViewChangedListener = onCustomViewChangedListener;
    }

    public interface OnLoadListener {
        void onReceivedIcon(Bitmap icon);

        /**
         * progress is the WebChromeClient value, from 0 to 100.
         */
        void onProgressChanged(WebView view, int progress);
    }

    /**
     * y is the page's scroll position. top is set once at the start of each touch gesture, and
     * manual while the user's finger is on the page.
     */
    public interface ScrollViewCallback {
        void onScrollChanged(int y, boolean top, boolean manual);
    }

    public interface OnBackPressed {
        void onBackPressed();
    }

    public interface OnCustomViewChangedListener {
        /**
         * Called after the view has already been added over the page.
         */
        void onShow(View view, WebChromeClient.CustomViewCallback callback);

        /**
         * Called after the custom view has been removed and the field cleared.
         */
        void onHide();
    }
}
