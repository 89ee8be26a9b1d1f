/*
 * Mutable bean for a liked reply: the topic it belongs to, counts and content kept as strings, up
 * to three picture fields and the author as a User.
 */
package cn.valrara.tangbang.model;

/**
 * 我赞过的一条回复
 */
public class Reply {
    /**
     * Can be set but has no getter in this class, so callers cannot read it back.
     */
    private String id;
    private String topic_id;
    private String created_at;
    /**
     * Counts are strings, so any arithmetic on them needs parsing first.
     */
    private String comment_size;
    private String support_size;
    private String content;
    /**
     * Three fixed picture slots instead of a list; a slot that is never set stays null.
     */
    private String pic1;
    private String pic2;
    private String pic3;
    /**
     * The author; null until setUser is called.
     */
    private User user;

    public void setId(String id) {
        this.id = id;
    }

    public String getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(String topic_id) {
        this.topic_id = topic_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getComment_size() {
        return comment_size;
    }

    public void setComment_size(String comment_size) {
        this.comment_size = comment_size;
    }

    public String getSupport_size() {
        return support_size;
    }

    public void setSupport_size(String support_size) {
        this.support_size = support_size;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPic1() {
        return pic1;
    }

    public void setPic1(String pic1) {
        this.pic1 = pic1;
    }

    public String getPic2() {
        return pic2;
    }

    public void setPic2(String pic2) {
        this.pic2 = pic2;
    }

    public String getPic3() {
        return pic3;
    }

    public void setPic3(String pic3) {
        this.pic3 = pic3;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
