/*
 * Fragment that only inflates the fragment_text layout into its container, without attaching it,
 * and adds no behaviour of its own.
 */
package cn.valrara.tangbang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valrara.tangbang.R;

public class TextFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_text, container, false);

        return rootView;
    }

}
