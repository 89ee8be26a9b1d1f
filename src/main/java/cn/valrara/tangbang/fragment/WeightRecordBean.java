/*
 * Holds one weight record's fields as text, plus a tag marking day-header entries.
 */
package cn.valrara.tangbang.fragment;

class WeightRecordBean {

	String created_at;
	String id;
	String inspect_at;
	String user_id;
	String value;
	String tag;

	final WeightRecordPage page;

	WeightRecordBean(WeightRecordPage page) {
		this.page = page;
	}
}
