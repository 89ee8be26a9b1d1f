/*
 * Plain record of one label: numeric id, name and picture.
 */
package cn.valrara.tangbang.model;

public class Label {

	public int label_id;
	public String label_name;
	public String label_pic;
}
