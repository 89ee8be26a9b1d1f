/*
 * Lets the user tick any of seven event types and returns them as one comma-joined string.
 * onCreate binds each row layout and its checkbox, pre-ticks the boxes whose labels arrive in the
 * "mAddEventList" extra, and routes row taps to onClick, which flips the matching checkbox. The
 * right toolbar button reads the checkboxes in a fixed order, joins the ticked labels through
 * getResult, and returns the string under "result" with result code 1 before finishing.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cn.valrara.tangbang.R;

import java.util.ArrayList;

public class AddEventActivity extends BaseAlertActivity {
    private LinearLayout layout_bloodsugar;
    private LinearLayout layout_bloodpressure;
    private LinearLayout layout_eject;
    private LinearLayout layout_check;
    private LinearLayout layout_sport;
    private LinearLayout layout_eat;
    private LinearLayout layout_other;
    private CheckBox bloodsugar_event;
    private CheckBox bloodpressure_event;
    private CheckBox eject_event;
    private CheckBox check_event;
    private CheckBox sport_event;
    private CheckBox eat_event;
    private CheckBox other_event;
    private String result;
    /**
     * onCreate replaces this list with the intent extra, which is null when the caller sent none;
     * the initial empty list only exists until then.
     */
    private ArrayList<String> arraylist = new ArrayList<String>();


    @Override
    public int getLayoutResource() {
        return R.layout.add_event_activity;
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; this switch acts only on the seven row ids, and
        // any other id falls through unchanged.
        super.onClick(v);
        switch (v.getId()) {
            // A tap anywhere on a row flips that row's checkbox, so the whole row works as the
            // toggle target.
            case R.id.layout_bloodsugar:
                bloodsugar_event.setChecked(!bloodsugar_event.isChecked());
                break;
            case R.id.layout_bloodpressure:
                bloodpressure_event.setChecked(!bloodpressure_event.isChecked());
                break;
            case R.id.layout_eject:
                eject_event.setChecked(!eject_event.isChecked());
                break;
            case R.id.layout_check:
                check_event.setChecked(!check_event.isChecked());
                break;
            case R.id.layout_sport:
                sport_event .setChecked(!sport_event .isChecked());
                break;
            case R.id.layout_eat:
                eat_event.setChecked(!eat_event.isChecked());
                break;
            case R.id.layout_other:
                other_event.setChecked(!other_event.isChecked());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        bloodsugar_event = (CheckBox) findViewById(R.id.bloodsugar_event);
        bloodpressure_event = (CheckBox) findViewById(R.id.bloodpressure_event);
        eject_event = (CheckBox) findViewById(R.id.eject_event);
        check_event = (CheckBox) findViewById(R.id.check_event);
        sport_event = (CheckBox) findViewById(R.id.sport_event);
        eat_event = (CheckBox) findViewById(R.id.eat_event);
        other_event = (CheckBox) findViewById(R.id.other_event);
        layout_bloodsugar = (LinearLayout) findViewById(R.id.layout_bloodsugar);
        layout_bloodpressure = (LinearLayout) findViewById(R.id.layout_bloodpressure);
        layout_eject = (LinearLayout) findViewById(R.id.layout_eject);
        layout_check = (LinearLayout) findViewById(R.id.layout_check);
        layout_sport = (LinearLayout) findViewById(R.id.layout_sport);
        layout_eat = (LinearLayout) findViewById(R.id.layout_eat);
        layout_other = (LinearLayout) findViewById(R.id.layout_other);


        layout_bloodsugar.setOnClickListener(this);
        layout_bloodpressure.setOnClickListener(this);
        layout_eject.setOnClickListener(this);
        layout_check.setOnClickListener(this);
        layout_sport.setOnClickListener(this);
        layout_eat.setOnClickListener(this);
        layout_other.setOnClickListener(this);

        //set current selection
        arraylist = getIntent().getStringArrayListExtra("mAddEventList");
        // Each incoming label is matched exactly against the same seven strings that
        // clickRightButton writes, so a list built from those labels reopens with the same boxes
        // ticked. Unknown labels are skipped, and a repeated label just ticks the same box again.
        if (arraylist != null && arraylist.size() > 0) {
            for (String eventName : arraylist) {
                if (TextUtils.equals(eventName, "测血糖")) {
                    bloodsugar_event.setChecked(true);
                } else if (TextUtils.equals(eventName, "测血压")) {
                    bloodpressure_event.setChecked(true);
                } else if (TextUtils.equals(eventName, "打胰岛素")) {
                    eject_event.setChecked(true);
                } else if (TextUtils.equals(eventName, "检查")) {
                    check_event.setChecked(true);
                } else if (TextUtils.equals(eventName, "运动")) {
                    sport_event.setChecked(true);
                } else if (TextUtils.equals(eventName, "服药")) {
                    eat_event.setChecked(true);
                } else if (TextUtils.equals(eventName, "其他")) {
                    other_event.setChecked(true);
                }
            }
        }

        // The checkboxes also report to onClick, but the switch has no case for their ids, so a
        // direct tap on a box changes it only through the CheckBox's own toggle.
        bloodsugar_event.setOnClickListener(this);
        bloodpressure_event.setOnClickListener(this);
        eject_event.setOnClickListener(this);
        check_event.setOnClickListener(this);
        sport_event.setOnClickListener(this);
        eat_event.setOnClickListener(this);
        other_event.setOnClickListener(this);

    }

    /**
     * Appends newSelection to the labels gathered so far, with a comma between them, or returns it
     * alone when nothing is gathered yet (null counts as empty). For example, getResult("", "A")
     * gives "A", and then getResult("A", "B") gives "A,B".
     */
    public String getResult(String selected, String newSelection) {
        if (!TextUtils.isEmpty(selected)) {
            return selected + "," + newSelection;
        } else {
            return newSelection;
        }
    }


    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "确定";
    }

    @Override
    protected void clickRightButton() {
        //get checked item
        String selectedevent = "";
        // Starting from an empty string keeps a leading comma off the first label, and with
        // nothing ticked the returned extra is the empty string. The order of these checks fixes
        // the output order: ticking sport and then blood sugar still puts the blood sugar label
        // first.
        if (bloodsugar_event.isChecked()) {
            selectedevent = getResult(selectedevent, "测血糖");
        }
        if (bloodpressure_event.isChecked()) {
            selectedevent = getResult(selectedevent, "测血压");
        }
        if (eject_event.isChecked()) {
            selectedevent = getResult(selectedevent, "打胰岛素");
        }
        if (check_event.isChecked()) {
            selectedevent = getResult(selectedevent, "检查");
        }
        if (sport_event.isChecked()) {
            selectedevent = getResult(selectedevent, "运动");
        }
        if (eat_event.isChecked()) {
            selectedevent = getResult(selectedevent, "服药");
        }
        if (other_event.isChecked()) {
            selectedevent = getResult(selectedevent, "其他");
        }

        Intent data = new Intent();
        data.putExtra("result", selectedevent);
        // The code is 1, not RESULT_OK, so the caller has to test for 1 to read the "result"
        // extra.
        setResult(1, data);
        finish();
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Any activity result delivered here closes this screen, whatever its request or result
        // code.
        finish();
    }
}
