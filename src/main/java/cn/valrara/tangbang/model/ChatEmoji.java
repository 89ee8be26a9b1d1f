/*
 * Immutable emoji entry; FaceAdapter draws its image id, and an id of 0 leaves that grid cell
 * empty.
 */
package cn.valrara.tangbang.model;

/**
 * 一个表情：图片资源id和它在文字中的代码，如"[微笑]"
 */
public class ChatEmoji {
    private final int id;
    private final String character;

    public ChatEmoji(int id, String character) {
        this.id = id;
        this.character = character;
    }

    public int getId() {
        return id;
    }

    public String getCharacter() {
        return character;
    }
}
