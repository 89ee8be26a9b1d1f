/*
 * Holds one food entry with server fields kept as strings; select and favorite use -1 as their
 * not-set sentinel.
 */
package cn.valrara.tangbang.model;

public class Food {
	
	public String id;
	public String name;
	public String cal;
	public String weight;
	public String unit_id;
	public String image_url;
	public String record_id;
	public int unitIndex;
	public int select = -1;
	
	public String logId;
	public String realWeight;
	
	public int favorite = -1;//是否已经收藏 -1表示未知
}
