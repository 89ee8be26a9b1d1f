/*
 * One logged sport entry; value, energy and times are all strings.
 */
package cn.valrara.tangbang.model;

public class SportBean {
	
	public String id;
	public String user_id;
	public String name;
	public String value;
	public String tag;
	public String inspect_at;
	public String created_at;
	public String energy;
	public String sport_id;
}
