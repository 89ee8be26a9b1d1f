/*
 * Groups a list of FoodBean entries under month, day and inspect_at strings. The list is public
 * and setTwoList adds to it, so callers share one mutable list.
 */
package cn.valrara.tangbang.model;

import java.util.ArrayList;
import java.util.List;

public class FoodBeanTag {

    public List<FoodBean> twoList = new ArrayList<FoodBean>();
    private String moonth;
    private String day;
    private String inspect_at;

    /**
     * Appends each element to the existing list rather than replacing it, so calling this twice
     * keeps both batches. A null argument throws.
     */
    public void setTwoList(List<FoodBean> twoList) {
        for (FoodBean foodBean : twoList) {
            this.twoList.add(foodBean);
        }
    }

    public List<FoodBean> getTwoList() {
        return twoList;
    }

    public String getMoonth() {
        return moonth;
    }

    public void setMoonth(String moonth) {
        this.moonth = moonth;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getinspect_at() {
        return inspect_at;
    }

    public void setinspect_at(String inspect_at) {
        this.inspect_at = inspect_at;
    }


}
