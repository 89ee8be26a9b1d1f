/*
 * One blood pressure reading; systolic, diastolic and times are strings.
 */
package cn.valrara.tangbang.model;

public class PressureBean {

	public String id;
	public String user_id;
	public String systolic;
	public String diastolic;
	public String tag;
	public String inspect_at;
	public String created_at;
	public String category;
}
