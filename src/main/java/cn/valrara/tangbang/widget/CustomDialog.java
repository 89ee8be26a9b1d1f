/*
 * Builds the app's standard dialog through a Builder that first stores texts and listeners, then
 * on create inflates a layout into a CustomDialog and wires them in. create(int) only inflates and
 * remembers the layout; create() uses the default layout, hides a null title, sets the message and
 * binds the three buttons. A button without a listener just dismisses the dialog; with a listener,
 * the listener must dismiss it itself.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;

/**
 * 应用统一样式的提示框：标题、内容和最多三个按钮；没有文字的按钮不显示
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.dialog_NoTitle);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText, neutralText, negativeText;
        private DialogInterface.OnClickListener positiveListener, neutralListener, negativeListener;
        /**
         * Null until create has run; create() reads its views from it.
         */
        private View layout;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Resolves the string resource with the Builder's context.
         */
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(textId), listener);
        }

        /** 最近一次create的布局 */
        public View getLayout() {
            return layout;
        }

        /** 用自己的布局建一个对话框，布局里的控件由调用者处理 */
        public Dialog create(int layoutId) {
            CustomDialog dialog = new CustomDialog(context);
            // Each create makes a new view tree, so one Builder can make several dialogs with its
            // current settings.
            layout = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.setContentView(layout);
            return dialog;
        }

        public Dialog create() {
            // The cast holds because create(int) always builds a CustomDialog.
            final CustomDialog dialog = (CustomDialog) create(R.layout.dialog_normal_layout);
            TextView titleView = (TextView) layout.findViewById(R.id.title);
            titleView.setText(title);
            titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            bind(dialog, R.id.positiveButton, R.id.positiveview, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.neutralButton, R.id.neutralview, neutralText, neutralListener, DialogInterface.BUTTON_NEUTRAL);
            // The negative button has no divider, hence id 0.
            bind(dialog, R.id.negativeButton, 0, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bind(final Dialog dialog, int buttonId, int dividerId, String text,
                          final DialogInterface.OnClickListener listener, final int which) {
            TextView button = (TextView) layout.findViewById(buttonId);
            // Visibility follows null only: an empty string still shows the button, just blank.
            int visibility = text == null ? View.GONE : View.VISIBLE;
            button.setVisibility(visibility);
            if (dividerId != 0) {
                layout.findViewById(dividerId).setVisibility(visibility);
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener the dialog stays open unless the listener dismisses it;
                    // without one, a click just closes it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
