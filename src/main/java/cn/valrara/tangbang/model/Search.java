/*
 * Holds one search result row with fields for topics, users, asked and answered content, plus
 * flags for its place in a list.
 */
package cn.valrara.tangbang.model;

public class Search {

	public String name;
	public String content;
	public String title;
	public String time;
	public int hightLight;
	public boolean isBottom;
	public boolean isMidLine;
	public boolean isFirst;
	public String topicSee;
	public String topicTd;
	public String topicReplySize;
	public String topicTitle;
	public String topicImag1;
	public String topicImag2;
	public String topicImag3;

	public String userId;
	public String userHead;
	public int userSex;
	public String userTitle;

	public String askContent;
	public String answerContent;
	public String answerTime;

	public int order;
	public int type;
}
