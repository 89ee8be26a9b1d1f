/*
 * Hosts five record pages in one container and shows one at a time, chosen by posindex. In
 * position order, the pages are BloodSugarPage instances created with codes 200, 500, 400, 100 and
 * 300. posindex starts from the "recordId" argument and is changed by list item clicks and by
 * activity results. It picks the page shown, the entry activity the record image opens, the help
 * screen behind the popup's advice item and the page that gets a date chosen in the calendar
 * dialog. Entry activities report back through resultCode, which is mapped to a page position and
 * may trigger a refresh of that page.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.FoodCategoryActivity;
import cn.valrara.tangbang.activity.HelpBloodfoodActivity;
import cn.valrara.tangbang.activity.HelpBloodpressureActivity;
import cn.valrara.tangbang.activity.HelpBloodsportsActivity;
import cn.valrara.tangbang.activity.HelpBloodsugarActivity;
import cn.valrara.tangbang.activity.HelpBloodweightActivity;
import cn.valrara.tangbang.activity.NewBloodPressureActivity;
import cn.valrara.tangbang.activity.NewBloodSugarActivity;
import cn.valrara.tangbang.activity.NewWeightActivity;
import cn.valrara.tangbang.activity.SportGroupActivity;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.CalendarDialog;
import cn.valrara.tangbang.widget.SelfTestDialog;

import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的记录
 */

public class MyRecordFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ImageView mRecordImage;
    private PopupWindow mRecordPopupWindow;
    /**
     * Page index 0 to 4 in the order sugar, sport, food, weight, pressure; every switch in this
     * class relies on that order.
     */
    private int posindex;
    private BaseCursorListFragment mSugarFragment;
    private BaseCursorListFragment mSportFragment;
    private BaseCursorListFragment mFoodFragment;
    private BaseCursorListFragment mWeightFragment;
    private BaseCursorListFragment mPressureFragment;
    /**
     * Static and filled once, from the record_list string array, when the class is first loaded.
     */
    private static List<String> recordList = new ArrayList<String>();
    /**
     * Reads resources through TangApp.appContext during class initialization, so that context must
     * be set before this class is first used.
     */
    private static final String[] RECORD_NAME_TITLE = TangApp.appContext.getResources().getStringArray(
            R.array.record_list);

    static {
        for (String item : RECORD_NAME_TITLE) {
            recordList.add(item);
        }
    }

    /**
     * Each page is created at most once and kept in its field, and later calls reuse that
     * instance. transaction.add is called only when a page is created and transaction.show on every
     * call. A position outside 0 to 4 changes nothing but still reaches the commit.
     */
    private void loadFragment(int position, boolean isRefresh) {
        posindex = position;
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hiding only for valid positions means an out-of-range position leaves the visible page
        // as it is.
        if (posindex >= 0 && posindex <= 4) {
            hideFragments(transaction);
        }
        switch (posindex) {
            case 0: {
                if (mSugarFragment == null) {
                    // Each page differs only by the code passed to BloodSugarPage.newInstance;
                    // here, 200 for the sugar page.
                    mSugarFragment = BloodSugarPage.newInstance(
                            200, null);
                    transaction.add(R.id.fragment_container, mSugarFragment);
                }

                if (isRefresh) {
                    // The cast assumes BloodSugarPage.newInstance returns a BloodSugarPage; every
                    // page field is filled only from that factory.
                    BloodSugarPage bloodsuagr = (BloodSugarPage) mSugarFragment;
                    bloodsuagr.refresh();
                }
                // show is called even right after add, so a page that was created earlier and
                // hidden becomes visible again.
                transaction.show(mSugarFragment);

                break;
            }

            case 1: {
                if (mSportFragment == null) {
                    mSportFragment = BloodSugarPage.newInstance(
                            500,
                            null);
                    transaction.add(R.id.fragment_container, mSportFragment);
                }

                if (isRefresh) {
                    BloodSugarPage bloodsport = (BloodSugarPage) mSportFragment;
                    bloodsport.refresh();
                }
                transaction.show(mSportFragment);
                break;
            }

            case 2: {
                if (mFoodFragment == null) {
                    mFoodFragment = BloodSugarPage.newInstance(
                            400, null);
                    transaction.add(R.id.fragment_container, mFoodFragment);
                }

                if (isRefresh) {
                    BloodSugarPage bloodfood = (BloodSugarPage) mFoodFragment;
                    bloodfood.refresh();
                }
                transaction.show(mFoodFragment);

                break;
            }

            case 3: {
                if (mWeightFragment == null) {
                    mWeightFragment = BloodSugarPage.newInstance(
                            100,null);
                    transaction.add(R.id.fragment_container, mWeightFragment);
                }

                if (isRefresh) {
                    BloodSugarPage bloodweight = (BloodSugarPage) mWeightFragment;
                    bloodweight.refresh();
                }
                transaction.show(mWeightFragment);

                break;
            }

            case 4: {
                if (mPressureFragment == null) {
                    mPressureFragment = BloodSugarPage.newInstance(
                            300,
                            null);
                    transaction.add(R.id.fragment_container, mPressureFragment);
                }

                if (isRefresh) {
                    BloodSugarPage bloodSugarPage = (BloodSugarPage) mPressureFragment;
                    bloodSugarPage.refresh();
                }
                transaction.show(mPressureFragment);
                break;
            }
        }
        // Allows committing after the host has saved its state, as can happen when this runs from
        // onActivityResult, at the cost of that state possibly being lost.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pages not yet created are skipped; they were never added, so there is nothing to hide.
     */
    private void hideFragments(FragmentTransaction transaction) {
        for (BaseCursorListFragment f : new BaseCursorListFragment[]{mSugarFragment, mSportFragment,
                mFoodFragment, mWeightFragment, mPressureFragment}) {
            if (f != null) {
                transaction.hide(f);
            }
        }
    }

    /**
     * recordId becomes the first posindex in onCreate; 0 opens the sugar page.
     */
    public static MyRecordFragment newInstance(int recordId) {
        MyRecordFragment fragment = new MyRecordFragment();
        Bundle bundle = new Bundle(2);
        bundle.putInt("layoutResId", R.layout.activity_records_actionbar);
        bundle.putInt("recordId", recordId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void showRecordPopMenu(View v) {

        // The content view is inflated again on every show, and both items report to this
        // fragment's onClick. The window itself is built once and reused.
        View layout = View.inflate(mContext, R.layout.popu_record_layout, null);
        TextView textView = (TextView) layout.findViewById(R.id.record_advice);
        TextView location = (TextView) layout.findViewById(R.id.record_location);
        textView.setOnClickListener(this);
        location.setOnClickListener(this);
        if (mRecordPopupWindow == null) {
            mRecordPopupWindow = new PopupWindow(mContext);
            mRecordPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mRecordPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // An empty BitmapDrawable background together with setOutsideTouchable lets a touch
            // outside the popup dismiss it.
            mRecordPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mRecordPopupWindow.setOutsideTouchable(true);
        }
        mRecordPopupWindow.setContentView(layout);
        // Anchored top-right with a 14dp horizontal offset. The vertical offset is the anchor's
        // height, plus the status bar height when the status bar is not immersive.
        mRecordPopupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, CommonUtils.dpToPx(
                mContext, 14), IS_IMMERSIVE_STATUS_BAR ? v.getHeight() : v.getHeight()
                + StatusBarUtils.getStatusBarHeight(mContext));
        mRecordPopupWindow.update();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // The record image's click goes to onClick, which opens the entry activity for the current
        // page.
        mRecordImage = (ImageView) layout.findViewById(R.id.record_imageview);
        mRecordImage.setOnClickListener(this);
        return layout;
    }

    public String getTitle(int position) {
        // Throws IndexOutOfBoundsException for a position outside the string array.
        return recordList.get(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no data or no "isRefresh" extra, the page is refreshed.
        boolean isRefresh = true;
        if (data != null) {
            isRefresh = data.getBooleanExtra("isRefresh", true);
        }
        // resultCode, not requestCode, picks the page, and the mapping is not in position order: 1
        // goes to page 4 (pressure) and 4 goes to page 1 (sport). 0 is also the value of
        // Activity.RESULT_CANCELED, so a cancelled child with no data shows the sugar page and
        // refreshes it. RESULT_OK (-1) falls to the default and changes nothing.
        switch (resultCode) {
            case 0:
                loadFragment(0, isRefresh);
                posindex = 0;
                break;
            case 1:
                loadFragment(4, isRefresh);
                posindex = 4;
                break;
            case 2:
                loadFragment(3, isRefresh);
                posindex = 3;
                break;
            case 3:
                loadFragment(2, isRefresh);
                posindex = 2;
                break;
            case 4:
                loadFragment(1, isRefresh);
                posindex = 1;
                break;

            default:
                break;
        }
    }

    public void clickRightButton(View view) {
        try {
            // Any exception while building or showing the popup is swallowed, so the popup simply
            // does not appear.
            showRecordPopMenu(view);
        } catch (Exception e) {
        }

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The adapter position is taken as a page index directly; the page is shown without a
        // refresh.
        posindex = position;
        loadFragment(posindex, false);
    }

    @Override
    public void onClick(View v) {
        // The record_imageview case only calls setClass on this empty intent; the other cases
        // build their own intents.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.record_advice:
                if (mRecordPopupWindow != null) {
                    mRecordPopupWindow.dismiss();
                }

                // Page-specific help screens open only when TangApp.enableStrictMode is on;
                // otherwise the same SelfTestDialog is shown for every page.
                if (TangApp.enableStrictMode) {
                    switch (posindex) {
                        case 0:
                            intent = new Intent(getActivity(), HelpBloodsugarActivity.class);
                            getActivity().startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(getActivity(), HelpBloodsportsActivity.class);
                            getActivity().startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(getActivity(), HelpBloodfoodActivity.class);
                            getActivity().startActivity(intent);
                            break;
                        case 3:
                            intent = new Intent(getActivity(), HelpBloodweightActivity.class);
                            getActivity().startActivity(intent);
                            break;
                        case 4:
                            intent = new Intent(getActivity(), HelpBloodpressureActivity.class);
                            getActivity().startActivity(intent);
                            break;

                    }
                } else {
                    SelfTestDialog testDialog = new SelfTestDialog(mContext, cn.valrara.tangbang.R.style.Theme_NoTitle);
                    testDialog.show();
                }
                break;
            case R.id.record_imageview:
                // Every entry activity uses request code 100. Its reply reaches onActivityResult,
                // where resultCode alone decides the page.
                switch (posindex) {
                    case 0:
                        intent.setClass(getActivity(), NewBloodSugarActivity.class);
                        startActivityForResult(intent, 100);
                        break;

                    case 1:
                        intent.setClass(getActivity(), SportGroupActivity.class);
                        startActivityForResult(intent, 100);
                        break;
                    case 2:
                        intent.setClass(getActivity(), FoodCategoryActivity.class);
                        startActivityForResult(intent, 100);
                        break;
                    case 3:
                        intent.setClass(getActivity(), NewWeightActivity.class);
                        startActivityForResult(intent, 100);
                        break;
                    case 4:
                        intent.setClass(getActivity(), NewBloodPressureActivity.class);
                        startActivityForResult(intent, 100);
                        break;

                }
                break;

            case R.id.record_location: {
                if (mRecordPopupWindow != null) {
                    mRecordPopupWindow.dismiss();
                }
                // posindex is read when a date is chosen, not when the dialog opens. A page that
                // was never created is skipped; casting its null field first is harmless.
                CalendarDialog dialog = new CalendarDialog(mContext,
                        new CalendarDialog.OnClickListener() {
                            @Override
                            public void onDateSelect(String value) {
                                switch (posindex) {
                                    case 0:
                                        BloodSugarPage bloodSugarPage = (BloodSugarPage) mSugarFragment;
                                        if (mSugarFragment != null) {
                                            bloodSugarPage.quickSearch(value);
                                        }
                                        break;
                                    case 1:
                                        BloodSugarPage sprotPage = (BloodSugarPage) mSportFragment;
                                        if (mSportFragment != null) {
                                            sprotPage.quickSearch(value);
                                        }
                                        break;
                                    case 2:
                                        BloodSugarPage foodPage = (BloodSugarPage) mFoodFragment;
                                        if (mFoodFragment != null) {
                                            foodPage.quickSearch(value);
                                        }
                                        break;
                                    case 3:
                                        BloodSugarPage weightPage = (BloodSugarPage) mWeightFragment;
                                        if (mWeightFragment != null) {
                                            weightPage.quickSearch(value);
                                        }
                                        break;
                                    case 4:
                                        BloodSugarPage bloodPressurePage = (BloodSugarPage) mPressureFragment;
                                        if (mPressureFragment != null) {
                                            bloodPressurePage.quickSearch(value);
                                        }
                                        break;

                                }

                            }
                        });
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle without "recordId" gives 0. Arguments must have been set, as newInstance does.
        posindex = getArguments().getInt("recordId");
        // Runs before the view exists. The transaction is only queued by the commit, so the
        // container is looked up later.
        loadFragment(posindex,false);
    }
}
