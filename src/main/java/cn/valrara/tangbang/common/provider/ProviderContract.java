/*
 * Declares the local SQLite schema behind the app's content provider: one root content URI, then
 * one nested holder per table carrying that table's content URI, its column-name constants and a
 * createTable method that runs the table's DDL on a caller-supplied SQLiteDatabase. Every
 * createTable uses CREATE TABLE IF NOT EXISTS, and the unique indexes that some tables add sit in
 * catch blocks, so running a method again on a database where its table and index already exist
 * returns without an exception from those statements. Two methods also insert a seed row, and
 * those inserts run on every call. No state is held beyond the public constants, so any code that
 * names columns through them stays in step with the DDL.
 */
package cn.valrara.tangbang.common.provider;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs, column names and table definitions of the app's content provider.
 */
public final class ProviderContract {
    public static final Uri baseUri = Uri.parse("content://cn.valrara.tangbang");

    /**
     * Columns of the exchange table. As in every nested class here, implementing BaseColumns
     * supplies the _ID constant "_id", which matches the literal "_id INTEGER PRIMARY KEY" in the
     * DDL; in SQLite such a column aliases the rowid, so an insert that leaves it out gets the
     * next free integer key.
     */
    public static final class Exchange implements BaseColumns {
        /**
         * Uri.withAppendedPath encodes the segment and joins it with a slash. In every class of
         * this contract the segment is spelled exactly like the table name its createTable uses, a
         * pairing to keep when a table is added.
         */
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "exchange");
        /**
         * The constant called id holds "point_id", not "id"; this column is separate from the
         * BaseColumns _id key and carries no uniqueness, so queries should go through the constant
         * rather than assume the field name is the column name.
         */
        public static final String id = "point_id";
        public static final String userId = "user_id";
        public static final String itemId = "item_id";
        public static final String name = "name";
        public static final String seq = "seq";
        public static final String status = "status";
        public static final String createdAt = "created_at";
        public static final String amount = "amount";
        public static final String surplus = "surplus";
        public static final String deleted = "deleted";
        public static final String pic = "pic";
        public static final String point = "point";

        /**
         * All thirteen columns, including amount, surplus and point, are TEXT, so SQLite's text
         * affinity stores numbers written into them as strings. Comparing or sorting them in SQL
         * is therefore lexical: "10" sorts before "9" unless the query casts the column.
         */
        public static final void createTable(SQLiteDatabase db) {
            // IF NOT EXISTS makes a second call a no-op, but it also means an existing table keeps
            // its old column list: a column added to this string reaches only databases where the
            // table does not yet exist.
            db.execSQL("CREATE TABLE if NOT EXISTS exchange (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    userId + " TEXT, " +
                    itemId + " TEXT, " +
                    name + " TEXT, " +
                    seq + " TEXT, " +
                    status + " TEXT, " +
                    createdAt + " TEXT, " +
                    amount + " TEXT, " +
                    surplus + " TEXT, " +
                    deleted + " TEXT, " +
                    pic + " TEXT, " +
                    point + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the SugarMsg table, whose mixed-case name appears identically in the URI path and
     * in the DDL, so a rename has to change both strings together.
     */
    public static final class SugarMsg implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "SugarMsg");
        /**
         * Names a plain column called id, separate from the _id primary key; nothing makes it
         * unique, so several rows may hold the same id value.
         */
        public static final String id = "id";
        public static final String friendId = "friend_id";
        public static final String content = "content";
        public static final String nickName = "nick_name";
        public static final String headIcon = "head_icon";
        public static final String gender = "gender";
        public static final String other = "other";
        public static final String name = "name";

        /**
         * gender is the only INTEGER column and has no DEFAULT, so a row inserted without it reads
         * back NULL there, not 0; the other columns are TEXT and likewise NULL when omitted.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS SugarMsg (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    friendId + " TEXT, " +
                    content + " TEXT, " +
                    nickName + " TEXT, " +
                    headIcon + " TEXT, " +
                    gender + " INTEGER, " +
                    other + " TEXT, " +
                    name + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the foodDetail table; weight and calory are TEXT while selected is an INTEGER
     * with no default.
     */
    public static final class FoodDetail implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "foodDetail");
        public static final String id = "id";
        public static final String imageUrl = "image_url";
        public static final String weight = "weight";
        public static final String calory = "calory";
        public static final String selected = "selected";
        public static final String name = "name";

        /**
         * Because selected has no DEFAULT, rows inserted without it hold NULL, and a filter such
         * as selected = 0 does not match them; only selected IS NULL or a COALESCE finds those
         * rows.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS foodDetail (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    imageUrl + " TEXT, " +
                    weight + " TEXT, " +
                    calory + " TEXT, " +
                    selected + " INTEGER, " +
                    name + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the sportsDetail table, with two image columns (image_url and image_url_circle)
     * beside the calory and name values.
     */
    public static final class SportsDetail implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "sportsDetail");
        public static final String id = "id";
        public static final String imageUrl = "image_url";
        public static final String imageUrlCircle = "image_url_circle";
        public static final String calory = "calory";
        public static final String name = "name";

        /**
         * calory is TEXT like every column here except _id, so numeric totals over it rely on
         * SQLite converting the stored strings when arithmetic is applied.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS sportsDetail (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    imageUrl + " TEXT, " +
                    imageUrlCircle + " TEXT, " +
                    calory + " TEXT, " +
                    name + " TEXT " +
                    ")");
        }
    }

    /**
     * Same five column constants as SportsDetail, with identical string values, but stored in the
     * separate sportsGroup table; the shared names let either class's constants address either
     * table, while each contentUri targets only its own.
     */
    public static final class SportsGroup implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "sportsGroup");
        public static final String id = "id";
        public static final String imageUrl = "image_url";
        public static final String imageUrlCircle = "image_url_circle";
        public static final String calory = "calory";
        public static final String name = "name";

        /**
         * Creates the table first, because the seed insert that follows needs it to exist;
         * reversing the two statements would make the insert fail on a new database.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS sportsGroup (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    imageUrl + " TEXT, " +
                    imageUrlCircle + " TEXT, " +
                    calory + " TEXT, " +
                    name + " TEXT " +
                    ")");

            // Inserts one row with id '0' and a fixed name, leaving the image and calory columns
            // NULL and letting SQLite assign _id. Unlike the CREATE, this INSERT has no existence
            // check and no unique index on id behind it, so each call adds one more such row: one
            // call on a new database leaves exactly one row, two calls leave two rows with id '0'.
            db.execSQL("INSERT INTO sportsGroup" +
                    " (" + id + ", " + name + ") VALUES ('0', '收藏') ");
        }
    }

    /**
     * Columns of the medalrules table, pairing a user and a badge with the rule text, a rule image
     * and an extra rule field, all stored as TEXT.
     */
    public static final class MedalRules implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "medalrules");
        public static final String userId = "user_id";
        public static final String badgeId = "badge_id";
        public static final String name = "name";
        public static final String ruleImage = "rule_image";
        public static final String ruleOther = "rule_other";
        public static final String rule = "rule";

        /**
         * No uniqueness covers user_id and badge_id, so the same pair can appear in several rows;
         * replacing a rule needs an update or delete matching both columns.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS medalrules (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    badgeId + " TEXT, " +
                    name + " TEXT, " +
                    ruleImage + " TEXT, " +
                    ruleOther + " TEXT, " +
                    rule + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the medal table: group, level and image values for a medal plus the user's
     * current value and level, all TEXT.
     */
    public static final class Medal implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "medal");
        public static final String medalGroupName = "medal_group_name";
        public static final String medalGroupId = "medal_group_id";
        public static final String medalLevel = "medal_level";
        public static final String maxLevel = "max_level";
        public static final String medalImage = "medal_image";
        public static final String medalImageGet = "medal_image_get";
        public static final String medalName = "medal_name";
        public static final String currentValue = "current_value";
        public static final String userCurrentLevel = "user_current_level";
        public static final String description = "description";
        public static final String targetValue = "target_value";
        public static final String groupImage = "group_image";
        /**
         * The field is named uId but holds "user_id", the same column spelling used by the other
         * per-user tables such as exchange and medalrules.
         */
        public static final String uId = "user_id";

        /**
         * Levels and values such as medal_level, max_level, current_value and target_value are
         * TEXT, so a comparison like current_value >= target_value in SQL compares strings: "9" >=
         * "10" is true. Numeric checks need a cast or must happen after reading.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS medal (" +
                    "_id INTEGER PRIMARY KEY, " +
                    medalGroupName + " TEXT, " +
                    medalGroupId + " TEXT, " +
                    medalLevel + " TEXT, " +
                    maxLevel + " TEXT, " +
                    medalImage + " TEXT, " +
                    medalImageGet + " TEXT, " +
                    medalName + " TEXT, " +
                    currentValue + " TEXT, " +
                    userCurrentLevel + " TEXT, " +
                    description + " TEXT, " +
                    targetValue + " TEXT, " +
                    groupImage + " TEXT, " +
                    uId + " TEXT " + // userId
                    ")");
        }
    }

    /**
     * Columns of the feedback table; msg_id carries a unique index, and the status, deleted and
     * time columns have numeric defaults.
     */
    public static final class Feedback implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "feedback");
        public static final String msgId = "msg_id";
        public static final String feedbackContent = "feedback_content";
        public static final String image = "image";
        public static final String userId = "user_id";
        public static final String deleted = "deleted";
        public static final String userAgent = "user_agent";
        public static final String replyContent = "reply_content";
        public static final String feedbackTime = "feedback_time";
        public static final String replyStatus = "reply_status";

        public static final void createTable(SQLiteDatabase db) {
            // Defaults fill omitted values: an insert that sets only feedback_content reads back
            // with msg_id 0, deleted 0, feedback_time 0 and reply_status 1, while image, user_id,
            // user_agent and reply_content stay NULL.
            db.execSQL("CREATE TABLE if NOT EXISTS feedback (" +
                    "_id INTEGER PRIMARY KEY, " +
                    msgId + " INTEGER DEFAULT 0, " +
                    feedbackContent + " TEXT, " +
                    image + " TEXT, " +
                    deleted + " INTEGER DEFAULT 0, " +
                    userId + " TEXT, " +
                    userAgent + " TEXT, " +
                    replyContent + " TEXT, " +
                    feedbackTime + " INTEGER DEFAULT 0, " +
                    replyStatus + " INTEGER DEFAULT 1 " +
                    ")");

            // CREATE UNIQUE INDEX has no IF NOT EXISTS here, so once feedback_msg_id exists the
            // statement throws on every later call; the catch absorbs that so createTable still
            // returns normally, and it absorbs any other failure of this statement in the same
            // way. This block catches Exception, wider than the SQLException caught for most other
            // tables.
            try {
                // Because msg_id defaults to 0, the index admits only one row whose msg_id was
                // left out: a second such insert also gets 0 and conflicts with the first. Whether
                // the new row is then rejected or replaces the old one depends on the conflict
                // mode of the insert call.
                db.execSQL("CREATE UNIQUE INDEX feedback_" + Feedback.msgId + " ON feedback (" + Feedback.msgId + ")");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Columns of the user_ids table, which files an id list under a user, a list type and a
     * category type. list_ids is a single TEXT column, so any list written there is held as one
     * string in whatever format the writer uses.
     */
    public static final class UserIds implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "user_ids");
        public static final String userId = "user_id";
        public static final String listType = "list_type";
        public static final String categoryType = "category_type";
        public static final String listIds = "list_ids";

        /**
         * No index or uniqueness covers user_id, list_type and category_type together, so two rows
         * with the same three values can coexist; keeping one row per combination is up to the
         * code that writes the table.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS user_ids (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    listType + " TEXT, " +
                    categoryType + " TEXT, " +
                    listIds + " TEXT " +
                    ")");
        }
    }

    /**
     * Same four columns and constant values as UserIds, stored in the group_ids table and reached
     * through its own URI.
     */
    public static final class GroupIds implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "group_ids");
        public static final String userId = "user_id";
        public static final String listType = "list_type";
        public static final String categoryType = "category_type";
        public static final String listIds = "list_ids";

        /**
         * Like user_ids, nothing keeps one row per user, list type and category type, so writers
         * must update or delete the existing row before adding a new one for the same key.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS group_ids (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    listType + " TEXT, " +
                    categoryType + " TEXT, " +
                    listIds + " TEXT " +
                    ")");
        }
    }

    /**
     * Same four-column layout as UserIds, stored in the article_ids table.
     */
    public static final class ArticleIds implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "article_ids");
        public static final String userId = "user_id";
        public static final String listType = "list_type";
        public static final String categoryType = "category_type";
        public static final String listIds = "list_ids";

        /**
         * No uniqueness on any column; rows differ only by their _id when all four values repeat.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS article_ids (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    listType + " TEXT, " +
                    categoryType + " TEXT, " +
                    listIds + " TEXT " +
                    ")");
        }
    }

    /**
     * Same four-column layout as UserIds, stored in the comment_ids table.
     */
    public static final class CommentIds implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "comment_ids");
        public static final String userId = "user_id";
        public static final String listType = "list_type";
        public static final String categoryType = "category_type";
        public static final String listIds = "list_ids";

        /**
         * Same unenforced key as the other id-list tables: repeated inserts for one user, list
         * type and category type add rows instead of replacing one.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS comment_ids (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    listType + " TEXT, " +
                    categoryType + " TEXT, " +
                    listIds + " TEXT " +
                    ")");
        }
    }

    /**
     * Same four-column layout as UserIds, stored in the reply_ids table.
     */
    public static final class ReplyIds implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "reply_ids");
        public static final String userId = "user_id";
        public static final String listType = "list_type";
        public static final String categoryType = "category_type";
        public static final String listIds = "list_ids";

        /**
         * As with the other id-list tables, the DDL defines no index, so lookups by user_id scan
         * the table.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS reply_ids (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    listType + " TEXT, " +
                    categoryType + " TEXT, " +
                    listIds + " TEXT " +
                    ")");
        }
    }

    /**
     * Extends the id-list layout of UserIds with a topic image URL and its width and height,
     * stored in the topic_ids table.
     */
    public static final class TopicIds implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "topic_ids");
        public static final String userId = "user_id";
        public static final String listType = "list_type";
        public static final String categoryType = "category_type";
        public static final String topicImage = "topic_image";
        public static final String imageWidth = "image_width";
        public static final String imageHeight = "image_height";
        public static final String listIds = "list_ids";

        public static final void createTable(SQLiteDatabase db) {
            // image_width and image_height default to 0, so a row inserted without them reads back
            // as 0 rather than NULL. The topic_image fragment ends in a comma with no space, which
            // still parses because the comma alone separates the column definitions.
            db.execSQL("CREATE TABLE if NOT EXISTS topic_ids (" +
                    "_id INTEGER PRIMARY KEY, " +
                    userId + " TEXT, " +
                    listType + " TEXT, " +
                    categoryType + " TEXT, " +
                    topicImage + " TEXT," +
                    imageWidth  +" INTEGER DEFAULT 0, " +
                    imageHeight + " INTEGER DEFAULT 0, " +
                    listIds + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the banner table: numeric banner and topic ids, a placement string, an image, a
     * numeric type and two free TEXT fields.
     */
    public static final class Banner implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "banner");
        public static final String bannerId = "banner_id";
        public static final String topicId = "topic_id";
        public static final String place = "place";
        public static final String image = "image";
        public static final String type = "type";
        public static final String data = "data";
        public static final String other = "other";

        public static final void createTable(SQLiteDatabase db) {
            // banner_id, topic_id and type default to 0; with the unique index below, only one
            // banner row can leave banner_id unset, since a second would also get 0.
            db.execSQL("CREATE TABLE if NOT EXISTS banner (" +
                    "_id INTEGER PRIMARY KEY, " +
                    bannerId + " INTEGER DEFAULT 0, " +
                    topicId + " INTEGER DEFAULT 0, " +
                    place + " TEXT, " +
                    image + " TEXT, " +
                    type + " INTEGER DEFAULT 0, " +
                    data + " TEXT, " +
                    other + " TEXT " +
                    ")");

            // Same pattern as feedback: the index is created on the first call and the
            // SQLException of later calls is dropped. Index names share one namespace across the
            // whole database, which is why each table's index here has its own name (Banner_id,
            // Alarm_id, Tag_id and so on); reusing a name for a new table would make its CREATE
            // fail silently inside the catch.
            try {
                db.execSQL("CREATE UNIQUE INDEX Banner_id ON banner (" + Banner.bannerId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the alarm table: a numeric id under a unique index, title, date and weeks
     * strings, content, an availability flag, a request code and a one-shot flag, plus the owning
     * user.
     */
    public static final class Alarm implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "alarm");
        public static final String id = "id";
        public static final String title = "title";
        public static final String date = "date";
        public static final String weeks = "weeks";
        public static final String content = "content";
        public static final String available = "available";
        /**
         * request_code is TEXT, so a numeric code written here comes back as a string and must be
         * parsed by readers that need an int.
         */
        public static final String requestCode = "request_code";
        public static final String alarmOnce = "alarm_once";
        /**
         * The column is spelled userId, not the user_id used by most other tables, so SQL that
         * joins or copies between tables has to map the two names.
         */
        public static final String userId = "userId";

        public static final void createTable(SQLiteDatabase db) {
            // available and alarm_once default to 0, so an alarm inserted without them reads back
            // unavailable and not one-shot; weeks and date are TEXT with no default and stay NULL
            // when omitted.
            db.execSQL("CREATE TABLE if NOT EXISTS alarm (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " INTEGER DEFAULT 0, " +
                    title + " TEXT, " +
                    date + " TEXT, " +
                    weeks + " TEXT, "+
                    content + " TEXT, " +
                    available + " INTEGER DEFAULT 0, " +
                    requestCode + " TEXT, " +
                    alarmOnce + " INTEGER DEFAULT 0, " +
                    userId + " TEXT " +
                    ")");
            // Unique index on id: since id defaults to 0, only one alarm may omit it, and every
            // other alarm needs its own id value to be stored.
            try {
                db.execSQL("CREATE UNIQUE INDEX Alarm_id ON alarm (" + Alarm.id + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the message_notify table; id, type and update_time are INTEGER with default 0,
     * the user and content fields are TEXT.
     */
    public static final class MessageNotify implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "message_notify");
        public static final String id = "id";
        public static final String type = "type";
        public static final String updateTime = "update_time";
        public static final String userHead = "user_head";
        public static final String title = "title";
        public static final String imageUrl = "image_url";
        /**
         * Spelled userId like the alarm and message tables, not user_id.
         */
        public static final String userId = "userId";
        public static final String userName = "user_name";
        public static final String content = "content";
        public static final String userSex = "user_sex";

        public static final void createTable(SQLiteDatabase db) {
            // No unique index is created, so the same notification id can be stored more than
            // once; de-duplication has to happen in the code that inserts.
            db.execSQL("CREATE TABLE if NOT EXISTS message_notify (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " INTEGER DEFAULT 0, " +
                    type + " INTEGER DEFAULT 0, " +
                    updateTime + " INTEGER DEFAULT 0, " +
                    userHead + " TEXT, " +
                    title + " TEXT, "+
                    imageUrl + " TEXT, " +
                    userId + " TEXT, " +
                    userName + " TEXT, " +
                    content + " TEXT, " +
                    userSex + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the message table, reached through the path segment "message" to match the table
     * name.
     */
    public static final class Message2 implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "message");
        public static final String id = "id";
        public static final String type = "type";
        public static final String updateTime = "update_time";
        /**
         * The field is isNew but the column is new; stored as INTEGER defaulting to 0, so a
         * message inserted without it reads back as 0.
         */
        public static final String isNew = "new";
        public static final String data = "data";
        public static final String nickname = "nickname";
        public static final String headIcon = "head_icon";
        public static final String userId = "userId";
        public static final String content = "content";
        public static final String sex = "sex";

        public static final void createTable(SQLiteDatabase db) {
            // id, type, update_time and new default to 0; sex is TEXT here, unlike the INTEGER sex
            // column of the user table.
            db.execSQL("CREATE TABLE if NOT EXISTS message (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " INTEGER DEFAULT 0, " +
                    type + " INTEGER DEFAULT 0, " +
                    updateTime + " INTEGER DEFAULT 0, " +
                    isNew + " INTEGER DEFAULT 0, " +
                    data + " TEXT, "+
                    nickname + " TEXT, " +
                    headIcon + " TEXT, " +
                    userId + " TEXT, " +
                    content + " TEXT, " +
                    sex + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the user_tag table; the TEXT id column carries a unique index and focus defaults
     * to 0.
     */
    public static final class UserTag implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "user_tag");
        public static final String id = "id";
        public static final String groupId = "group_id";
        public static final String groupIcon = "group_icon";
        public static final String name = "name";
        public static final String focus = "focus";

        public static final void createTable(SQLiteDatabase db) {
            // focus is the only numeric column; an insert that omits it reads back 0.
            db.execSQL("CREATE TABLE if NOT EXISTS user_tag (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    groupId + " TEXT, " +
                    groupIcon + " TEXT, " +
                    name + " TEXT, " +
                    focus + " INTEGER DEFAULT 0 " +
                    ")");

            // id is TEXT with no default, and SQLite lets a unique index hold any number of NULLs,
            // so rows inserted without id are all accepted, while two rows with the same non-null
            // id, say "7", conflict.
            try {
                db.execSQL("CREATE UNIQUE INDEX Tag_id ON user_tag (" + UserTag.id + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the cash table: a numeric id under a unique index, a code, an integer price, a
     * scope and an expiry date string.
     */
    public static final class Cash implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "cash");
        public static final String cashId = "cash_id";
        /**
         * The value is upper case while every other column name here is lower case; SQLite matches
         * column names without regard to case, so "code" in hand-written SQL names the same
         * column.
         */
        public static final String code = "CODE";
        public static final String price = "price";
        public static final String scope = "scope";
        public static final String expiryDate = "expiry_date";

        public static final void createTable(SQLiteDatabase db) {
            // price is INTEGER defaulting to 0, while expiry_date is TEXT, so date comparisons in
            // SQL are string comparisons and work in order only if the stored format sorts that
            // way.
            db.execSQL("CREATE TABLE if NOT EXISTS cash (" +
                    "_id INTEGER PRIMARY KEY, " +
                    cashId + " INTEGER DEFAULT 0, " +
                    code + " TEXT, " +
                    price + " INTEGER DEFAULT 0, " +
                    scope + " TEXT, "+
                    expiryDate + " TEXT " +
                    ")");

            // Unique on cash_id, which defaults to 0, so at most one row can omit it.
            try {
                db.execSQL("CREATE UNIQUE INDEX Cash_id ON cash (" + Cash.cashId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the user_group table, which keeps three different id columns (group_id,
     * hx_group_id and id) beside name, icon and numeric counters.
     */
    public static final class UserGroup implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "user_group");
        public static final String groupId = "group_id";
        public static final String groupIcon = "group_icon";
        public static final String name = "name";
        public static final String groupName = "group_name";
        public static final String hxGroupId = "hx_group_id";
        public static final String id = "id";
        public static final String focus = "focus";
        public static final String alarm = "alarm";
        public static final String maxSize = "max_size";
        public static final String memberSize = "member_size";

        public static final void createTable(SQLiteDatabase db) {
            // focus, alarm, max_size and member_size default to 0, so a group inserted with only
            // its ids reads back as unfocused with zero size limits.
            db.execSQL("CREATE TABLE if NOT EXISTS user_group (" +
                    "_id INTEGER PRIMARY KEY, " +
                    groupId + " TEXT, " +
                    groupIcon + " TEXT, " +
                    name + " TEXT, " +
                    groupName + " TEXT, " +
                    hxGroupId + " TEXT, " +
                    id + " TEXT, " +
                    focus + " INTEGER DEFAULT 0, " +
                    alarm + " INTEGER DEFAULT 0, " +
                    maxSize + " INTEGER DEFAULT 0, " +
                    memberSize + " INTEGER DEFAULT 0 " +
                    ")");
            // Uniqueness is on group_id only, so rows may share id or hx_group_id but not a
            // non-null group_id; group_id is TEXT with no default, so rows without it hold NULL
            // and never conflict with each other.
            try {
                db.execSQL("CREATE UNIQUE INDEX Group_id ON user_group (" + groupId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the user table, reached through the path segment "user"; user_id carries a unique
     * index.
     */
    public static final class User2 implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "user");
        /**
         * id maps to column user_id, which the unique index User_id covers; _id stays the SQLite
         * row key and is unrelated to this value.
         */
        public static final String id = "user_id";
        /**
         * Spelled numId in camel case, unlike the underscored names around it.
         */
        public static final String numId = "numId";
        public static final String role = "role";
        public static final String roleName = "role_name";
        public static final String title = "title";
        public static final String nickName = "nick_name";
        public static final String phone = "phone";
        public static final String relativePhone = "relative_phone";
        public static final String medalImage = "medal_image";
        public static final String medalLevel = "medal_level";
        public static final String medalId = "medal_id";
        public static final String headIcon = "head_icon";
        public static final String points = "points";
        public static final String sex = "sex";
        public static final String location = "location";
        public static final String symptomsOfOnset = "symptoms_of_onset";
        public static final String bgImage = "bg_image";
        public static final String modeOfOnset = "mode_of_onset";
        public static final String complications = "complications";
        public static final String areasOfExpertise = "areas_of_expertise";
        public static final String professional = "professional";
        public static final String diseaseType = "disease_type";
        public static final String fansSize = "fans_size";
        public static final String followSize = "follow_size";
        public static final String requestTime = "request_time";
        public static final String confirmTime = "confirm_time";
        public static final String description = "description";
        public static final String hobby = "hobby";
        public static final String distance = "distance";
        public static final String lastLoginAt = "last_login_at";
        public static final String birthday = "birthday";
        public static final String sugarTip = "sugar_tip";
        public static final String pressureTip = "pressure_tip";
        public static final String weightTip = "weight_tip";
        public static final String foodTip = "food_tip";
        public static final String sportTip = "sport_tip";
        public static final String voice = "voice";
        public static final String vibrate = "vibrate";

        public static final void createTable(SQLiteDatabase db) {
            // Numeric-looking values such as points and medal_level are TEXT, while sex,
            // professional, disease_type, fans_size, follow_size and request_time are INTEGER
            // defaulting to 0 and voice and vibrate default to 1. An insert that sets only user_id
            // therefore reads back with sex 0, fans_size 0, voice 1 and vibrate 1, and NULL in
            // every TEXT column.
            db.execSQL("CREATE TABLE if NOT EXISTS user (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    numId + " TEXT, " +
                    role + " TEXT, " +
                    roleName + " TEXT, " +
                    title + " TEXT, " +
                    nickName + " TEXT, " +
                    phone + " TEXT, " +
                    relativePhone + " TEXT, " +
                    medalImage + " TEXT, " +
                    medalLevel + " TEXT, " +
                    medalId + " TEXT, " +
                    headIcon + " TEXT, " +
                    points + " TEXT, " +
                    sex + " INTEGER DEFAULT 0, " +
                    location + " TEXT, " +
                    symptomsOfOnset + " TEXT, " +
                    bgImage + " TEXT, " +
                    modeOfOnset + " TEXT, " +
                    complications + " TEXT, " +
                    areasOfExpertise + " TEXT, " +
                    professional + " INTEGER DEFAULT 0, " +
                    diseaseType + " INTEGER DEFAULT 0, " +
                    fansSize + " INTEGER DEFAULT 0, " +
                    followSize + " INTEGER DEFAULT 0, " +
                    requestTime + " INTEGER DEFAULT 0, " +
                    confirmTime + " TEXT, " +
                    description + " TEXT, " +
                    hobby + " TEXT, " +
                    distance + " TEXT, " +
                    lastLoginAt + " TEXT, " +
                    birthday + " TEXT, " +
                    sugarTip + " TEXT, " +
                    pressureTip + " TEXT, " +
                    weightTip + " TEXT, " +
                    foodTip + " TEXT, " +
                    sportTip + " TEXT, " +
                    voice + " INTEGER DEFAULT 1, " +
                    vibrate + " INTEGER DEFAULT 1 " +
                    ")");

            // user_id is TEXT with no default, so the index allows many rows without a user_id but
            // rejects, or replaces under a replace conflict mode, a second row carrying an
            // existing user_id.
            try {
                db.execSQL("CREATE UNIQUE INDEX User_id ON user (" + User2.id + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the sport table: one activity record with its times, value, sort key and energy,
     * all TEXT.
     */
    public static final class Sport implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "sport");
        /**
         * The id, userId, sportId and name constants carry a sport_ prefix in their values, while
         * createdAt, inspectAt, value, sort and energy do not; the prefixed names differ from the
         * food_, sugar_, pressure_ and weight_ columns of the other record tables, whereas
         * created_at, inspect_at and sort are spelled alike in all of them.
         */
        public static final String id = "sport_id";
        public static final String userId = "sport_user_id";
        public static final String sportId = "sport_sport_id";
        public static final String name = "sport_name";
        public static final String createdAt = "created_at";
        public static final String inspectAt = "inspect_at";
        public static final String value = "value";
        public static final String sort = "sort";
        public static final String energy = "energy";

        public static final void createTable(SQLiteDatabase db) {
            // energy, value and sort are TEXT, so ORDER BY sort places "10" before "2"; a numeric
            // order needs CAST(sort AS INTEGER) in the query.
            db.execSQL("CREATE TABLE if NOT EXISTS sport (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    userId + " TEXT, " +
                    sportId + " TEXT, " +
                    name + " TEXT, " +
                    createdAt + " TEXT, " +
                    inspectAt + " TEXT, " +
                    value + " TEXT, " +
                    sort + " TEXT, " +
                    energy + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the food table, reached through the path segment "food"; the record ids and name
     * use a food_ prefix, the unit and log columns do not.
     */
    public static final class Food2 implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "food");
        public static final String id = "food_id";
        public static final String userId = "food_user_id";
        public static final String foodId = "food_food_id";
        public static final String name = "food_name";
        public static final String category = "food_category";
        public static final String unitId = "unit_id";
        public static final String unitName = "unit_name";
        public static final String dietLogId = "diet_log_id";
        public static final String energy = "energy";
        public static final String createdAt = "created_at";
        public static final String inspectAt = "inspect_at";
        public static final String sort = "sort";
        /**
         * today is TEXT like the other columns, so a flag or date written here is compared as a
         * string in SQL.
         */
        public static final String today = "today";
        public static final String weight = "weight";

        public static final void createTable(SQLiteDatabase db) {
            // No uniqueness on food_id or diet_log_id, so the same food entry can be stored more
            // than once; de-duplication is left to writers.
            db.execSQL("CREATE TABLE if NOT EXISTS food (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    userId + " TEXT, " +
                    foodId + " TEXT, " +
                    name + " TEXT, " +
                    category + " TEXT, " +
                    unitId + " TEXT, " +
                    unitName + " TEXT, " +
                    dietLogId + " TEXT, " +
                    energy + " TEXT, " +
                    createdAt + " TEXT, " +
                    inspectAt + " TEXT, " +
                    sort + " TEXT, " +
                    today + " TEXT, " +
                    weight + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the sugar table: one reading with its times, status, sort key, category and
     * value.
     */
    public static final class Sugar implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "sugar");
        public static final String id = "sugar_id";
        public static final String userId = "sugar_user_id";
        public static final String createdAt = "created_at";
        public static final String inspectAt = "inspect_at";
        public static final String status = "status";
        public static final String sort = "sort";
        public static final String category = "category";
        public static final String value = "value";

        public static final void createTable(SQLiteDatabase db) {
            // value is TEXT, so ORDER BY value on readings 5.6, 12.1 and 7.0 yields 12.1, 5.6, 7.0
            // because the strings compare character by character; a numeric order needs CAST(value
            // AS REAL).
            db.execSQL("CREATE TABLE if NOT EXISTS sugar (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    userId + " TEXT, " +
                    createdAt + " TEXT, " +
                    inspectAt + " TEXT, " +
                    status + " TEXT, " +
                    sort + " TEXT, " +
                    category + " TEXT, " +
                    value + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the pressure table, which keeps diastolic and systolic as two separate TEXT
     * columns in one row.
     */
    public static final class Pressure implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "pressure");
        public static final String id = "pressure_id";
        public static final String userId = "pressure_user_id";
        public static final String createdAt = "created_at";
        public static final String inspectAt = "inspect_at";
        public static final String diastolic = "diastolic";
        public static final String sort = "sort";
        public static final String category = "category";
        public static final String systolic = "systolic";

        public static final void createTable(SQLiteDatabase db) {
            // Both pressure values are TEXT, so a filter like systolic > 140 in SQL compares
            // against a number using SQLite's mixed-type rules rather than the stored strings'
            // numeric meaning; casting the column gives a plain numeric comparison.
            db.execSQL("CREATE TABLE if NOT EXISTS pressure (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    userId + " TEXT, " +
                    createdAt + " TEXT, " +
                    inspectAt + " TEXT, " +
                    diastolic + " TEXT, " +
                    sort + " TEXT, " +
                    category + " TEXT, " +
                    systolic + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the weight table: one weight reading with its ids, times, sort key and value.
     */
    public static final class Weight implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "weight");
        public static final String id = "weight_id";
        public static final String sort = "sort";
        public static final String userId = "weight_user_id";
        public static final String createdAt = "created_at";
        public static final String inspectAt = "inspect_at";
        public static final String value = "value";
        /**
         * Same text-affinity rule as the sugar table: value and sort are TEXT, so numeric ordering
         * needs a cast in the query.
         */
        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS weight (" +
                    "_id INTEGER PRIMARY KEY, " +
                    id + " TEXT, " +
                    sort + " TEXT, " +
                    userId + " TEXT, " +
                    createdAt + " TEXT, " +
                    inspectAt + " TEXT, " +
                    value + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the back_ground table, holding an id and a picture string per row.
     */
    public static final class BackGround implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "back_ground");
        public static final String id = "bg_id";
        public static final String pic = "pic";

        public static final void createTable(SQLiteDatabase db) {
            // The DDL lists pic before bg_id; column order only matters for SQL that inserts or
            // selects by position rather than by name.
            db.execSQL("CREATE TABLE if NOT EXISTS back_ground (" +
                    "_id INTEGER PRIMARY KEY, " +
                    pic + " TEXT, " +
                    id + " TEXT " +
                    ")");

            // After the table exists, one row with bg_id "default" and an empty pic is built for
            // insertion. This insert is unguarded, so each call adds another "default" row, and
            // lookups by bg_id can then match more than one.
            ContentValues values = new ContentValues();
            values.put(id, "default");
            values.put(pic, "");
            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, and the
            // result is not checked; a null nullColumnHack is fine because the values are not
            // empty.
            db.insert("back_ground", null, values);
        }
    }

    /**
     * Columns of the mission_history table: a creation time, a delta and a description, all TEXT.
     */
    public static final class MissionHistory implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "mission_history");
        public static final String createTime = "create_time";
        public static final String delta = "delta";
        /**
         * The column is called desc, which is also an SQL keyword; SQLite accepts it as a column
         * name here, but quoting it as "desc" in hand-written SQL keeps it from being read as a
         * sort direction.
         */
        public static final String desc = "desc";

        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS mission_history (" +
                    "_id INTEGER PRIMARY KEY, " +
                    createTime + " TEXT, " +
                    delta + " TEXT, " +
                    desc + " TEXT " +
                    ")");
        }
    }

    /**
     * Columns of the mission table: numeric id, progress counters, status, name, points and type.
     */
    public static final class Mission implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "mission");
        /**
         * The field is missionId but the column is plain id, which the unique index Mission_id
         * covers.
         */
        public static final String missionId = "id";
        public static final String currentTimes = "current_times";
        public static final String maxTimes = "max_times";
        public static final String status = "status";
        public static final String name = "name";
        public static final String points = "points";
        public static final String type = "type";

        public static final void createTable(SQLiteDatabase db) {
            // Every column except name is INTEGER defaulting to 0, so a mission inserted with only
            // a name reads back with current_times 0, max_times 0, status 0, points 0 and type 0.
            // The closing parenthesis is part of the last column's literal.
            db.execSQL("CREATE TABLE if NOT EXISTS mission (" +
                    "_id INTEGER PRIMARY KEY, " +
                    missionId + " INTEGER DEFAULT 0, " +
                    currentTimes + " INTEGER DEFAULT 0, " +
                    maxTimes + " INTEGER DEFAULT 0, " +
                    status + " INTEGER DEFAULT 0, " +
                    name + " TEXT, " +
                    points + " INTEGER DEFAULT 0, " +
                    type + " INTEGER DEFAULT 0)");

            // Because id defaults to 0, only one mission may be stored without an explicit id.
            try {
                db.execSQL("CREATE UNIQUE INDEX Mission_id ON mission (" + Mission.missionId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the shopitem table: item id, sort key, name, picture, surplus and point cost.
     */
    public static final class ShopItem implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "shopitem");
        public static final String itemId = "item_id";
        public static final String sort = "sort";
        public static final String itemName = "item_name";
        public static final String itemPic = "item_pic";
        public static final String itemSurplus = "item_surplus";
        public static final String itemPoint = "item_point";
        public static final void createTable(SQLiteDatabase db) {
            // Every column, including item_surplus and item_point, is TEXT, so sorting or
            // comparing stock and cost in SQL is lexical unless the query casts them.
            db.execSQL("CREATE TABLE if NOT EXISTS shopitem (" +
                    "_id INTEGER PRIMARY KEY, " +
                    itemId + " TEXT, " +
                    sort + " TEXT, " +
                    itemName + " TEXT, " +
                    itemPic + " TEXT, " +
                    itemSurplus + " TEXT, " +
                    itemPoint + " TEXT" +
                    ")");
        }
    }

    /**
     * Columns of the label table: id, name, picture and three integer columns for type, selection
     * and sort order.
     */
    public static final class Label implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "label");
        public static final String labelId = "label_id";
        public static final String labelName = "label_name";
        public static final String labelPic = "label_pic";
        public static final String type = "type";
        public static final String selected = "selected";
        public static final String sort = "sort";

        public static final void createTable(SQLiteDatabase db) {
            // type defaults to 1 while selected and sort default to 0; sort is INTEGER here, so
            // unlike the TEXT sort columns of the record tables, ORDER BY sort orders labels
            // numerically.
            db.execSQL("CREATE TABLE if NOT EXISTS label (" +
                    "_id INTEGER PRIMARY KEY, " +
                    labelId + " TEXT, " +
                    labelName + " TEXT, " +
                    labelPic + " TEXT, " +
                    type + " INTEGER DEFAULT 1, " +
                    selected + " INTEGER DEFAULT 0, " +
                    sort + " INTEGER DEFAULT 0 " +
                    ")");
        }
    }

    /**
     * Columns of the article table; article_id is an INTEGER under a unique index, and category_id
     * stays TEXT.
     */
    public static final class Article implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "article");
        public static final String articleId = "article_id";
        public static final String categoryId = "category_id";
        public static final String orderNum = "order_num";
        public static final String createTime = "create_time";
        public static final String requestTime = "request_time";
        public static final String title = "title";
        public static final String url = "url";
        public static final String icon = "icon";
        public static final String viewSize = "view_size";

        public static final void createTable(SQLiteDatabase db) {
            // order_num, create_time, request_time and view_size default to 0, so an article
            // stored without them sorts first under ascending order on those columns.
            db.execSQL("CREATE TABLE if NOT EXISTS article (" +
                    "_id INTEGER PRIMARY KEY, " +
                    articleId + " INTEGER DEFAULT 0, " +
                    categoryId + " TEXT, " +
                    orderNum + " INTEGER DEFAULT 0, " +
                    createTime + " INTEGER DEFAULT 0, " +
                    requestTime + " INTEGER DEFAULT 0, " +
                    title + " TEXT, "+
                    url + " TEXT, " +
                    icon + " TEXT, " +
                    viewSize + " INTEGER DEFAULT 0 " +
                    ")");

            // Unique on article_id, which defaults to 0, so two articles stored without an id
            // conflict.
            try {
                db.execSQL("CREATE UNIQUE INDEX Article_id ON article (" + Article.articleId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the comment table: counters, reply link, content, author fields, an optional
     * voice clip and up to two image URLs.
     */
    public static final class Comment implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "comment");
        public static final String commentId = "comment_id";
        public static final String createTime = "create_time";
        public static final String commentSize = "comment_size";
        public static final String supportSize = "support_size";
        public static final String replyId = "reply_id";
        public static final String content = "content";
        public static final String userId = "user_id";
        public static final String nickname = "user_nickname";
        public static final String userHead = "user_head";
        public static final String userLocation = "user_location";
        public static final String userTitle = "user_title";
        public static final String voiceUrl = "voice_url";
        public static final String voiceLength = "voice_length";
        public static final String imageUrl1 = "image_url_1";
        public static final String imageUrl2 = "image_url_2";
        public static final String praised = "praised";

        public static final void createTable(SQLiteDatabase db) {
            // praised and voice_length are INTEGER with no DEFAULT, so they stay NULL when
            // omitted, while comment_id, create_time, comment_size and support_size fall back to
            // 0.
            db.execSQL("CREATE TABLE if NOT EXISTS comment (" +
                    "_id INTEGER PRIMARY KEY, " +
                    commentId + " INTEGER DEFAULT 0, " +
                    createTime + " INTEGER DEFAULT 0, " +
                    commentSize + " INTEGER DEFAULT 0, " +
                    supportSize + " INTEGER DEFAULT 0, " +
                    replyId + " TEXT, "+
                    content + " TEXT, " +
                    userId + " TEXT, " +
                    nickname + " TEXT, " +
                    userHead + " TEXT, " +
                    userLocation + " TEXT, " +
                    userTitle + " TEXT, " +
                    voiceUrl + " TEXT, " +
                    voiceLength + " INTEGER, " +
                    imageUrl1 + " TEXT, " +
                    imageUrl2 + " TEXT, " +
                    praised + " INTEGER " +
                    ")");

            // Unique on comment_id; since it defaults to 0, a second comment stored without an id
            // conflicts with the first.
            try {
                db.execSQL("CREATE UNIQUE INDEX Comment_id ON comment (" + Comment.commentId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the reply table: the reply itself with its author and images, a floor number, and
     * a second set of quote_ columns copying the reply it quotes.
     */
    public static final class Reply implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "reply");
        public static final String replyId = "reply_id";
        public static final String createTime = "create_time";
        public static final String commentSize = "comment_size";
        public static final String supportSize = "support_size";
        public static final String topicId = "topic_id";
        public static final String content = "content";
        public static final String userId = "user_id";
        public static final String userNickname = "user_nickname";
        public static final String userHead = "user_head";
        public static final String userRole = "user_role";
        public static final String userMedal = "user_medal";
        public static final String userLocation = "user_location";
        public static final String userTitle = "user_title";
        public static final String imageUrl1 = "image_url_1";
        public static final String imageUrl2 = "image_url_2";
        public static final String praised = "praised";
        public static final String floor = "floor";
        public static final String quoteReplyId = "quote_reply_id";
        public static final String quoteUserId = "quote_user_id";
        public static final String quoteUserRole = "quote_user_role";
        public static final String quoteNickname = "quote_user_nickname";
        /**
         * The field is quoteContent but the column is quote_text; the neighbouring quote columns
         * keep names closer to their fields.
         */
        public static final String quoteContent = "quote_text";
        public static final String quoteImageUrl1 = "quote_image_url_1";
        public static final String quoteImageUrl2 = "quote_image_url_2";

        public static final void createTable(SQLiteDatabase db) {
            // floor defaults to 0 and praised has no default, so a reply stored without them reads
            // back with floor 0 and praised NULL; all quote_ columns are TEXT and stay NULL for
            // replies that quote nothing.
            db.execSQL("CREATE TABLE if NOT EXISTS reply (" +
                    "_id INTEGER PRIMARY KEY, " +
                    replyId + " INTEGER DEFAULT 0, " +
                    createTime + " INTEGER DEFAULT 0, " +
                    commentSize + " INTEGER DEFAULT 0, " +
                    supportSize + " INTEGER DEFAULT 0, " +
                    topicId + " TEXT, "+
                    content + " TEXT, " +
                    userId + " TEXT, " +
                    userNickname + " TEXT, " +
                    userHead + " TEXT, " +
                    userRole + " TEXT, " +
                    userMedal + " TEXT, " +
                    userLocation + " TEXT, " +
                    userTitle + " TEXT, " +
                    imageUrl1 + " TEXT, " +
                    imageUrl2 + " TEXT, " +
                    praised + " INTEGER, " +
                    floor + " INTEGER DEFAULT 0, "+
                    quoteReplyId + " TEXT, " +
                    quoteUserId + " TEXT, "+
                    quoteUserRole + " TEXT, " +
                    quoteNickname + " TEXT, " +
                    quoteContent + " TEXT, " +
                    quoteImageUrl1 + " TEXT, " +
                    quoteImageUrl2 + " TEXT " +
                    ")");

            // Unique on reply_id, which defaults to 0, so only one reply may omit it.
            try {
                db.execSQL("CREATE UNIQUE INDEX Reply_id ON reply (" + Reply.replyId + ")");
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Columns of the topic table: identity and text, numeric counters and flags, author fields,
     * voice and image references, ordering fields and a copy of the latest reply.
     */
    public static final class Topic implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "topic");
        public static final String topicId = "topic_id";
        public static final String title = "title";
        public static final String summary = "summary";
        public static final String content = "content";
        public static final String category = "category";
        public static final String categoryId = "category_id";
        public static final String channel = "channel";
        public static final String type = "type";
        public static final String createTime = "create_time";
        public static final String draftId = "draft_id";
        public static final String updateTime = "update_time";
        public static final String requestTime = "request_time";
        public static final String replySize = "reply_size";
        public static final String viewSize = "view_size";
        public static final String praiseSize = "praise_size";
        public static final String shareSize = "share_size";
        public static final String praised = "praised";
        public static final String collected = "collected";
        public static final String userId = "user_id";
        public static final String userNickname = "user_nickname";
        public static final String userHead = "user_head";
        public static final String userLocation = "user_location";
        public static final String userTitle = "user_title";
        public static final String userMedalImage = "user_medal_image";
        public static final String voiceUrl = "voice_url";
        public static final String voiceLength = "voice_length";
        public static final String images = "images";
        public static final String imageUrl1 = "image_url_1";
        public static final String imageUrl2 = "image_url_2";
        public static final String imageUrl3 = "image_url_3";
        public static final String url = "url";
        public static final String orderNum = "order_num";
        /**
         * The field is highlight but the column is high_light.
         */
        public static final String highlight = "high_light";
        public static final String replyHead = "reply_head";
        /**
         * The field is replyText but the column is reply_content, which is also the name of a
         * feedback column, though in a different table.
         */
        public static final String replyText = "reply_content";
        public static final String replyTime = "reply_time";
        public static final String replyImage1 = "reply_image_1";
        public static final String replyImage2 = "reply_image_2";
        public static final String other = "other";

        public static final void createTable(SQLiteDatabase db) {
            // Time columns differ in type: create_time, update_time and request_time are INTEGER
            // defaulting to 0, but reply_time is TEXT with no default, so comparing reply_time
            // with the others in SQL mixes numbers and strings. images is a single TEXT column
            // beside the three fixed image_url columns.
            db.execSQL("CREATE TABLE if NOT EXISTS topic (" +
                    "_id INTEGER PRIMARY KEY, " +
                    topicId + " INTEGER DEFAULT 0, " +
                    title + " TEXT, " +
                    summary + " TEXT, " +
                    content + " TEXT, " +
                    category + " TEXT, " +
                    categoryId + " TEXT, " +
                    channel + " TEXT, " +
                    type + " TEXT, " +
                    createTime + " INTEGER DEFAULT 0, " +
                    draftId + " TEXT, " +
                    updateTime + " INTEGER DEFAULT 0, " +
                    requestTime + " INTEGER DEFAULT 0, " +
                    replySize + " INTEGER DEFAULT 0, " +
                    viewSize + " INTEGER DEFAULT 0, " +
                    praiseSize + " INTEGER DEFAULT 0, " +
                    shareSize + " INTEGER DEFAULT 0, " +
                    praised + " INTEGER DEFAULT 0, " +
                    collected + " INTEGER DEFAULT 0, " +
                    userId + " TEXT, " +
                    userNickname + " TEXT, " +
                    userHead + " TEXT, " +
                    userLocation + " TEXT, " +
                    userTitle + " TEXT, " +
                    userMedalImage + " TEXT, " +
                    voiceUrl + " TEXT, " +
                    voiceLength + " INTEGER, " +
                    images + " TEXT, " +
                    imageUrl1 + " TEXT, " +
                    imageUrl2 + " TEXT, " +
                    imageUrl3 + " TEXT, " +
                    url + " TEXT, " +
                    orderNum + " INTEGER DEFAULT 0, " +
                    highlight + " INTEGER DEFAULT 0, " +
                    replyHead + " TEXT, " +
                    replyText + " TEXT, " +
                    replyTime + " TEXT, " +
                    replyImage1 + " TEXT, " +
                    replyImage2 + " TEXT, " +
                    other + " TEXT " +
                    ")");

            // As in feedback, this index block catches Exception rather than SQLException, so any
            // failure creating Topic_id is absorbed; topic_id defaults to 0, so only one topic may
            // be stored without an id.
            try {
                db.execSQL("CREATE UNIQUE INDEX Topic_id ON topic (" + Topic.topicId + ")");
            } catch (Exception ignored) {
            }
        }
    }

}
