/*
 * One blood sugar reading with its status; all fields are strings.
 */
package cn.valrara.tangbang.model;

public class SugarBean {
	
	public String id;
	public String user_id;
	public String value;
	public String status;
	public String tag;
	public String inspect_at;
	public String created_at;
	public String category;
}
