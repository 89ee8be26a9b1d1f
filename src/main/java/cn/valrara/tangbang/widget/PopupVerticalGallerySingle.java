/*
 * A single-wheel picker that shows an array of strings, optionally with a note per item, and
 * reports the chosen string on OK. setGalleryOne loads the data and initial selection;
 * showPopupVerticalGallery stores the notes, wires OK and shows the popup. The wheel's selection
 * listener keeps the note in step with the highlighted item.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.view.View;

import cn.valrara.tangbang.widget.wheel.ArrayWheelAdapter;
import cn.valrara.tangbang.widget.wheel.WheelView;

/**
 * 单列的滚轮选择框：选中一项后"确定"以该项文字回调
 */
public class PopupVerticalGallerySingle extends PopupVerticalGallery {

    public interface OnDataChoosedListener {
        void onDataChoosed(String data);
    }

    private String[] data = new String[0];
    private String[] notes;

    public PopupVerticalGallerySingle(Context context) {
        super(context);
        // Every selection change refreshes the note beneath the wheel.
        wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int index, String item) {
                showNote();
            }
        });
    }

    /** 只用第一列的数据，从第一项开始 */
    public void setGalleryData(String[] data, String[] data2, String[] data3) {
        // The second and third arrays are ignored and no item is preselected.
        setGalleryOne(data, null);
    }

    /** current是已选的文字或它的序号 */
    public void setGalleryOne(String[] data, String current) {
        this.data = data;
        wheel.setAdapter(new ArrayWheelAdapter<String>(data));
        // Matching by text is tried first; indexOf finds no match for a null current, giving -1.
        int index = java.util.Arrays.asList(data).indexOf(current);
        // The fallback treats a short all-digit string as an index; under 6 digits keeps parseInt
        // far from int overflow.
        if (index < 0 && current != null && current.matches("\\d+") && current.length() < 6) {
            index = Integer.parseInt(current);
        }
        // Anything unmatched ends up on item 0.
        wheel.setCurrentItem(Math.max(0, index));
    }

    /** notes不为空时，滚轮下显示选中项对应的说明 */
    public void showPopupVerticalGallery(View anchor, final OnDataChoosedListener listener, String[] notes) {
        this.notes = notes;
        showNote();
        // Replaced on every show, so the listener from the latest call is the one that fires.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // An empty data array closes the popup without a callback.
                if (listener != null && data.length > 0) {
                    listener.onDataChoosed(data[wheel.getCurrentItem()]);
                }
            }
        });
        show(anchor);
    }

    private void showNote() {
        int i = wheel.getCurrentItem();
        note.setVisibility(notes != null ? View.VISIBLE : View.GONE);
        // When the notes array is shorter than the data, items past its end show an empty note.
        note.setText(notes != null && i < notes.length ? notes[i] : "");
    }
}
