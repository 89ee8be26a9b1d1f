/*
 * Record of one logged food item; every field, numbers and timestamps included, is kept as a
 * string.
 */
package cn.valrara.tangbang.model;

public class FoodBean {
	
	public String id;
	public String user_id;
	public String food_name;
	public String weight;
	public String unit_name;
	public String energy;
	public String tag;
	public String inspect_at;
	public String created_at;
	public String category;
	public String diet_log_id;
	public String food_id;
	public String unit_id;
}
