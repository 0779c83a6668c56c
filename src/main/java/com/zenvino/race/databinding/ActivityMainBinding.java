/*
 * Binds the activity_main layout's views to typed fields. Both inflate overloads load the layout
 * unattached, optionally add it to the parent, then pass the root to bind. bind looks up the
 * status text and web view children by ID; if either is missing, it throws a NullPointerException
 * naming that ID's resource. The root must be a FrameLayout, because bind casts it to one.
 */
package com.zenvino.race.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvino.race.R;

public final class ActivityMainBinding implements ViewBinding
{
    @NonNull private final FrameLayout rootView;
    @NonNull public final TextView statusText;
    @NonNull public final WebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView,
                                @NonNull TextView statusText,
                                @NonNull WebView webView)
    {
        this.rootView = rootView;
        this.statusText = statusText;
        this.webView = webView;
    }

    @Override public @NonNull FrameLayout getRoot()
    {
        return rootView;
    }

    public static @NonNull ActivityMainBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    public static @NonNull ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent)
    {
        // Inflating against parent without attaching still lets it supply layout params; when
        // attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull ActivityMainBinding bind(@NonNull View rootView)
    {
        int id;
        // id is set before each lookup, so after a break it holds the ID of the view that was not
        // found.
        missingId:
        {
            id = R.id.status_text;
            TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.web_view;
            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityMainBinding((FrameLayout) rootView, statusText, webView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
