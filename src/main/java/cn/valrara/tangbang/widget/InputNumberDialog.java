/*
 * Shows a bottom-anchored page-jump prompt with a number field, current and maximum page labels,
 * and cancel and confirm buttons. Callers must use the setters before the dialog is first shown,
 * because onCreate reads those values only once, in initValues. After that the field takes focus
 * and the soft keyboard is requested. The confirm button checks the entered page against mMaxPage
 * and only then passes the trimmed text to the OnClickListener.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ToastUtils;

public class InputNumberDialog extends Dialog implements android.view.View.OnClickListener {
	private EditText mEditText;
	private TextView mCurrentPageTv;
	private TextView mMaxPageTv;

	protected Context mContext;
	protected OnClickListener mOnClickListener;
	private int mLength;
	private String mContent;
	/**
	 * A zero in mLength, mCurrentPage or mMaxPage means the value was never set, and initValues
	 * then leaves the matching view as the layout defines it.
	 */
	private int mCurrentPage = 0, mMaxPage = 0;

	public InputNumberDialog(Context ctx, OnClickListener l) {
		super(ctx, R.style.Theme_Dialog_From_Bottom);
		this.mContext = ctx;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		this.mOnClickListener = l;
	}

	private void initLayoutParams() {
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = mContext.getResources().getDisplayMetrics(); // 获取屏幕尺寸
		lp.width = d.widthPixels; // 宽度
		// Height is one ninth of the screen by integer division, e.g. 213 pixels on a display 1920
		// pixels high.
		lp.height = d.heightPixels / 9;
		lp.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(lp);
	}

	private void initValues() {
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.et_page_number);
		mCurrentPageTv = (TextView) findViewById(R.id.tv_current_page);
		mMaxPageTv = (TextView) findViewById(R.id.tv_max_page);
		if (mLength != 0) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mLength) });
		}
		if (!TextUtils.isEmpty(mContent)) {
			mEditText.setText(mContent);
		}
		if (mCurrentPage != 0) {
			mCurrentPageTv.setText(String.valueOf(mCurrentPage));
		}
		if (mMaxPage != 0) {
			mMaxPageTv.setText(String.valueOf(mMaxPage));
		}
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		try {
			InputMethodManager inputManager = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEditText, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Protected so a subclass can supply another layout, which must still contain every id looked
	 * up in initValues.
	 */
	protected int getLayoutResource() {
		return R.layout.number_dialog_input_layout;
	}

	@Override
	public void onClick(View v) {
		// Dismisses first, so both buttons close the dialog even when validation then shows a
		// toast.
		this.dismiss();
		switch (v.getId()) {
		case R.id.btn_right:
			int tempMaxPage = 0;
			String temp = mEditText.getText().toString().trim();
			if (!TextUtils.isEmpty(temp))
				tempMaxPage = Integer.parseInt(temp);
			// With a max page of 10, input "12" is rejected here. An empty field or "0" becomes 0
			// and is rejected by the next branch, and "5" reaches the listener. If setMaxPage was
			// never called, mMaxPage is 0 and every positive entry fails this check.
			if (mMaxPage < tempMaxPage) {
				ToastUtils.show2(mContext, "跳转页数不能超过最大页数！");
			} else if (tempMaxPage == 0) {
				ToastUtils.show2(mContext, "页数不能为0或者空！");
			} else if (mOnClickListener != null) {
				mOnClickListener.onClick(this, mEditText.getText().toString().trim());
			}
			break;
		case R.id.btn_left:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		initLayoutParams();
		initValues();
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public void setEditTextLength(int length) {
		this.mLength = length;
	}

	public void setCurrentPage(int currentPage) {
		this.mCurrentPage = currentPage;
	}

	public void setMaxPage(int maxPage) {
		this.mMaxPage = maxPage;
	}

	public interface OnClickListener {

		/**
		 * Receives the dialog and the entered page as trimmed text, not as a parsed number.
		 */
		public void onClick(DialogInterface dialog, String text);

	}

}
