// Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare): show() lists the custom entries the app
// added (a tap runs its listener) and one entry that hands the share to Android's ACTION_SEND chooser; that
// hand-over counts as the share's completion for the callback.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnekeyShare {
    private String title, text, url, imageUrl;
    private final List<String> customLabels = new ArrayList<String>();
    private final List<View.OnClickListener> customListeners = new ArrayList<View.OnClickListener>();
    private PlatformActionListener callback;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Ignores the title link, which ShareSDK keeps; so do the image path, site, site URL and venue
     * setters.
     */
    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setVenueName(String venueName) {
    }

    public void disableSSOWhenAuthorize() {
    }

    /**
     * The logo goes unused, unlike ShareSDK, which shows it.
     */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customLabels.add(label);
        customListeners.add(listener);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        final List<String> labels = new ArrayList<String>(customLabels);
        labels.add("其他应用");
        new AlertDialog.Builder(context).setTitle("分享到").setItems(labels.toArray(new String[0]), (dialog, which) -> {
            if (which < customListeners.size()) {
                customListeners.get(which).onClick(null);
                return;
            }
            StringBuilder body = new StringBuilder(TextUtils.isEmpty(text) ? "" : text);
            for (String part : new String[]{url, imageUrl}) {
                if (!TextUtils.isEmpty(part)) body.append(body.length() > 0 ? "\n" : "").append(part);
            }
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, body.toString());
            context.startActivity(Intent.createChooser(send, "分享到"));
            // Reports completion with a null platform once the chooser opens; ShareSDK reports the
            // platform's own result.
            if (callback != null) callback.onComplete(null, 0, new HashMap<String, Object>());
        }).show();
    }
}
