/*
 * One weight reading; value and both times are strings.
 */
package cn.valrara.tangbang.model;

public class WeightBean {
	
	public String id;
	public String user_id;
	public String value;
	public String inspect_at;
	public String tag;
	public String created_at;
}
