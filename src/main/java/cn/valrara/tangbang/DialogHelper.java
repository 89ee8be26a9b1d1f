/*
 * Static factories for the app's dialogs. The loading dialog is inflated from a layout into a
 * transparent-themed Dialog and returned without being shown. The other dialogs are built with
 * CustomDialog.Builder, shown at once, and returned. In these dialogs one listener is given to
 * every button that has one, so the caller must tell the buttons apart from the click arguments.
 */
package cn.valrara.tangbang;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.valrara.tangbang.widget.CustomDialog;

public final class DialogHelper {
    
    public static Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_loading_layout, null);/*加载自定义布局*/
        Dialog dialog = new Dialog(context, R.style.Theme_TransparentDialog);
        // -2 is WRAP_CONTENT, so the loading view keeps its own size in both directions.
        dialog.setContentView(v, new LinearLayout.LayoutParams(-2, -2));/*设置布局*/
        return dialog;
    }
    
    /**
     * The negative button always uses the cancel string resource and gets the same listener as the
     * positive button.
     */
    public static Dialog createAlertDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener listener) {
    	CustomDialog.Builder builder = new CustomDialog.Builder(context);
		Dialog dialog = builder
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, listener)
				.setPositiveButton(positiveText, listener)
				.create();
		dialog.show();
		return dialog;
    }

    public static Dialog createAlertDialogWithButtons(Context context, String title, String message, String positiveText,
                                                      String negativeText, DialogInterface.OnClickListener listener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        Dialog dialog = builder
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeText, listener)
                .setPositiveButton(positiveText, listener)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Only the positive button gets text and a listener; the negative button is given null for
     * both.
     */
    public static Dialog createNoCancelDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener listener) {
    	CustomDialog.Builder builder = new CustomDialog.Builder(context);
		Dialog dialog = builder
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(null, null)
				.setPositiveButton(positiveText, listener)
				.create();
		dialog.show();
		return dialog;
    }
    
    

	/**
	 * Builds a dialog with no title and three buttons sharing one listener.
	 */
	public static Dialog createNeutralDialog(Context context, String message,
			String positiveButtonText, String neutralButtonText,
			String negetiveButtonText, DialogInterface.OnClickListener listener) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		Dialog dialog = builder.setMessage(message)
				.setNegativeButton(negetiveButtonText, listener)
				.setNeutralButton(neutralButtonText, listener)
				.setPositiveButton(positiveButtonText, listener).create();
		// The title view and the negative button's text colour are changed after create() and
		// before show(). This relies on the created dialog containing views with the ids title and
		// negativeButton.
		dialog.findViewById(R.id.title).setVisibility(View.GONE);
		ColorStateList colorStateList = context.getResources().getColorStateList(R.color.textcolor_gray_white);
		((Button) dialog.findViewById(R.id.negativeButton)).setTextColor(colorStateList);
		dialog.show();
		return dialog;
	}
    
    
}
