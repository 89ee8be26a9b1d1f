/*
 * Stores the app's cached data in one SQLite database and serves it through a ContentProvider on
 * the authority cn.valrara.tangbang. A bare table path matches a code equal to that table's index
 * in tableNames. A path with one extra segment matches that index plus the table count, and the
 * segment is matched against _id. Every public method first turns the URI into a code with
 * validateUri, then uses the shared DatabaseHelper. bulkInsert and insert apply per-table replace
 * and upsert rules, writing entity rows through upsertByType and linking them to list rows in the
 * *_ids tables, which query reads back with buildJoinQuery. Each write notifies observers of the
 * URI it changed, and some writes also notify related ProviderContract URIs.
 */
package cn.valrara.tangbang.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

/**
 * 内容提供者 负责数据的存储和获取
 * 
 */
public final class DataProvider extends ContentProvider {

	/**
	 * 数据库表名集合
	 */
	private static final String[] tableNames = new String[] {

	"user", // 0
			"topic", // 1
			"article", // 2
			"label", // 3
			"user_group", // 4
			"user_tag", // 5
			"reply", // 6
			"comment", // 7
			"message", // 8
			"message_notify", // 9
			"topic_ids", // 10
			"reply_ids", // 11
			"comment_ids", // 12
			"article_ids", // 13
			"group_ids", // 14
			"user_ids", // 15
			"weight", // 16
			"sport", // 17
			"sugar", // 18
			"pressure", // 19
			"alarm", // 20
			"banner", // 21
			"shopitem", // 22
			"mission", // 23
			"mission_history", // 24
			"back_ground", // 25
			"cash",// 26
			"food",// 27
			"feedback", // 28
			"medal", // 29
			"medalrules", // 30
			"sportsGroup", // 31
			"sportsDetail", // 32
			"SugarMsg", // 33
			"foodDetail", // 34
			"exchange",// 35
	};

	/**
	 * 注册URI地址
	 */
	private static final UriMatcher uriMatcher;
	static {
		// Paths that were never registered make match return NO_MATCH (-1), which validateUri
		// rejects.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// 注册表的查询地址
		uriMatcher.addURI("cn.valrara.tangbang", "user",
				0);
		uriMatcher.addURI("cn.valrara.tangbang", "topic",
				1);
		uriMatcher.addURI("cn.valrara.tangbang", "article",
				2);
		uriMatcher.addURI("cn.valrara.tangbang", "label",
				3);
		uriMatcher.addURI("cn.valrara.tangbang", "user_group",
				4);
		uriMatcher.addURI("cn.valrara.tangbang", "user_tag",
				5);
		uriMatcher.addURI("cn.valrara.tangbang", "reply",
				6);
		uriMatcher.addURI("cn.valrara.tangbang",
				"comment", 7);
		uriMatcher.addURI("cn.valrara.tangbang", "message",
				8);
		uriMatcher.addURI("cn.valrara.tangbang",
				"message_notify", 9);
		uriMatcher.addURI("cn.valrara.tangbang", "topic_ids",
				10);
		uriMatcher.addURI("cn.valrara.tangbang", "reply_ids",
				11);
		uriMatcher.addURI("cn.valrara.tangbang",
				"comment_ids", 12);
		uriMatcher.addURI("cn.valrara.tangbang",
				"article_ids", 13);
		uriMatcher.addURI("cn.valrara.tangbang", "group_ids",
				14);
		uriMatcher.addURI("cn.valrara.tangbang", "user_ids",
				15);
		uriMatcher.addURI("cn.valrara.tangbang", "weight",
				16);
		uriMatcher.addURI("cn.valrara.tangbang", "sport",
				17);
		uriMatcher.addURI("cn.valrara.tangbang", "sugar",
				18);
		uriMatcher.addURI("cn.valrara.tangbang", "pressure",
				19);
		uriMatcher.addURI("cn.valrara.tangbang", "alarm",
				20);
		uriMatcher.addURI("cn.valrara.tangbang", "banner",
				21);
		uriMatcher.addURI("cn.valrara.tangbang", "shopitem",
				22);
		uriMatcher.addURI("cn.valrara.tangbang", "mission",
				23);
		uriMatcher.addURI("cn.valrara.tangbang",
				"mission_history", 24);
		uriMatcher.addURI("cn.valrara.tangbang",
				"back_ground", 25);
		uriMatcher.addURI("cn.valrara.tangbang", "cash", 26);
		uriMatcher.addURI("cn.valrara.tangbang", "food", 27);
		uriMatcher.addURI("cn.valrara.tangbang",
				"feedback", 28); // 反馈记录表
		uriMatcher.addURI("cn.valrara.tangbang",
				"medal", 29); // 我的勋章
		uriMatcher.addURI("cn.valrara.tangbang",
				"medalrules", 30); // 勋章规则
		uriMatcher.addURI("cn.valrara.tangbang",
				"sportsGroup", 31); // 运动
		uriMatcher.addURI("cn.valrara.tangbang",
				"sportsDetail", 32); // 运动列表
		uriMatcher.addURI("cn.valrara.tangbang",
				"SugarMsg", 33); // 血糖
		uriMatcher.addURI("cn.valrara.tangbang",
				"foodDetail", 34); // 今日饮食
		uriMatcher.addURI("cn.valrara.tangbang",
				"exchange", 35);

		// 注册表的ID查询地址
		uriMatcher.addURI("cn.valrara.tangbang", "user"
				+ "/*", 36);
		uriMatcher.addURI("cn.valrara.tangbang", "topic"
				+ "/*", 37);
		uriMatcher.addURI("cn.valrara.tangbang", "article"
				+ "/*", 38);
		uriMatcher.addURI("cn.valrara.tangbang", "label"
				+ "/*", 39);
		uriMatcher.addURI("cn.valrara.tangbang", "user_group"
				+ "/*", 40);
		uriMatcher.addURI("cn.valrara.tangbang", "user_tag"
				+ "/*", 41);
		uriMatcher.addURI("cn.valrara.tangbang", "reply"
				+ "/*", 42);
		uriMatcher.addURI("cn.valrara.tangbang", "comment"
				+ "/*", 43);
		uriMatcher.addURI("cn.valrara.tangbang", "message"
				+ "/*", 44);
		uriMatcher.addURI("cn.valrara.tangbang",
				"message_notify" + "/*", 45);
		uriMatcher.addURI("cn.valrara.tangbang",
				"topic_ids" + "/*", 46);
		uriMatcher.addURI("cn.valrara.tangbang",
				"reply_ids" + "/*", 47);
		uriMatcher.addURI("cn.valrara.tangbang",
				"comment_ids" + "/*", 48);
		uriMatcher.addURI("cn.valrara.tangbang",
				"article_ids" + "/*", 49);
		uriMatcher.addURI("cn.valrara.tangbang",
				"group_ids" + "/*", 50);
		uriMatcher.addURI("cn.valrara.tangbang",
				"user_ids" + "/*", 51);
		uriMatcher.addURI("cn.valrara.tangbang", "weight"
				+ "/*", 52);
		uriMatcher.addURI("cn.valrara.tangbang", "sport"
				+ "/*", 53);
		uriMatcher.addURI("cn.valrara.tangbang", "sugar"
				+ "/*", 54);
		uriMatcher.addURI("cn.valrara.tangbang", "pressure"
				+ "/*", 55);
		uriMatcher.addURI("cn.valrara.tangbang", "alarm"
				+ "/*", 56);
		uriMatcher.addURI("cn.valrara.tangbang", "banner"
				+ "/*", 57);
		uriMatcher.addURI("cn.valrara.tangbang", "shopitem"
				+ "/*", 58);
		uriMatcher.addURI("cn.valrara.tangbang", "mission"
				+ "/*", 59);
		uriMatcher.addURI("cn.valrara.tangbang",
				"mission_history" + "/*", 60);
		uriMatcher.addURI("cn.valrara.tangbang",
				"back_ground" + "/*", 61);
		uriMatcher.addURI("cn.valrara.tangbang", "cash"
				+ "/*", 62);
		uriMatcher.addURI("cn.valrara.tangbang", "food"
				+ "/*", 63);
		uriMatcher.addURI("cn.valrara.tangbang",
				"feedback" + "/*", 64); // 反馈记录表
		uriMatcher.addURI("cn.valrara.tangbang",
				"medal" + "/*", 65); // 我的勋章
		uriMatcher.addURI("cn.valrara.tangbang",
				"medalrules" + "/*", 66); // 勋章规则
		uriMatcher.addURI("cn.valrara.tangbang",
				"sportsGroup" + "/*", 67); // 运动
		uriMatcher.addURI("cn.valrara.tangbang",
				"sportsDetail" + "/*", 68); // 运动列表
		uriMatcher.addURI("cn.valrara.tangbang",
				"SugarMsg" + "/*", 69); // 血糖
		uriMatcher.addURI("cn.valrara.tangbang",
				"foodDetail" + "/*", 70); // 今日饮食
		uriMatcher.addURI("cn.valrara.tangbang",
				"exchange" + "/*", 71); // 兑换
	}
	/**
	 * 验证URI地址并返回匹配码
	 * 
	 * @param uri
	 * @return
	 */
	private int validateUri(Uri uri) {
		// Accepts only codes 0..71 (twice the table count), the bare and id paths registered
		// above. A no-match code or any Throwable raised while matching is logged and becomes -1,
		// so callers only need to check for a negative result.
		try {
			int code = uriMatcher.match(uri);
			if (code >= 0 && code < 2 * tableNames.length) {
				return code;
			}
			Log.w("TB.wjy", "Unknown URI: " + uri);
		} catch (Throwable ex) {
			Log.w("TB.wjy", "validateUrl failed", ex);
		}
		return -1;
	}

	/**
	 * Returns a new array with arg placed last. A null array gives {arg}, and {"a"} plus "5" gives
	 * {"a","5"}. The id-URI paths need the extra argument to be last, because they append "_id =
	 * ?" at the end of the selection.
	 */
	private static String[] appendSelectionArg(String[] args, String arg) {
		if (args == null) {
			return new String[] { arg };
		}
		String[] result = new String[args.length + 1];
		System.arraycopy(args, 0, result, 0, args.length);
		result[args.length] = arg;
		return result;
	}

	/**
	 * Maps an entity type code, given as a string, to the content URI of that entity's table,
	 * using the same codes as getJoinColumns and upsertByType. For example, "4000" maps to the
	 * Article URI. Non-numeric or unknown codes print the stack trace where parsing fails and
	 * return null.
	 */
	private Uri getContentUri(String entityType) {
		try {
			int type = Integer.parseInt(entityType);
			switch (type) {
			case 1000:
				return ProviderContract.Topic.contentUri;
			case 2000:
				return ProviderContract.User2.contentUri;
			case 3000:
				return ProviderContract.UserGroup.contentUri;
			case 4000:
				return ProviderContract.Article.contentUri;
			case 5000:
				return ProviderContract.Reply.contentUri;
			case 6000:
				return ProviderContract.Comment.contentUri;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 构建联合查询的SQL语句
	 * 
	 * @param tableName
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	private String buildJoinQuery(String tableName, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The entity type code comes from selectionArgs[0], while tableName is the ids table named
		// by the URI. The built SQL has no placeholders of its own, and query binds the same
		// selectionArgs to it. The caller's selection therefore needs one placeholder per
		// argument, and the first one receives the type code. An unknown code returns null, and
		// query's catch turns that into a logged failure and a null cursor.
		String[] cols = getJoinColumns(selectionArgs);
		if (cols == null || cols.length != 2) {
			return null;
		}

		String sql;
		// An empty projection selects every entity column (A.*) joined to the ids rows through
		// B.list_ids. For type 4000 on article_ids this gives "SELECT A.*, B._ID AS B_ID FROM
		// article AS A, article_ids AS B WHERE B.list_ids=A.article_id AND B.user_id=<uid>". Topic
		// rows also pull the image columns stored on topic_ids, and B._ID is not aliased for them.
		if (projection == null || projection.length == 0) {
			StringBuilder sb = new StringBuilder();
			String addition = "";
			if (TextUtils.equals(cols[0], "topic")) {
				addition = "B._ID, B.topic_image, B.image_width, B.image_height";
			} else {
				addition = "B._ID AS B_ID";
			}
			sb.append("SELECT A.*, ").append(addition).append(" FROM ").append(cols[0])
					.append(" AS A, ").append(tableName)
					.append(" AS B WHERE B.list_ids=A.").append(cols[1])
					.append(" AND B.user_id=");
			// The user filter must match the user_id that bulkInsert stored. Topic lists are
			// always stored under "0", and other lists are stored under the logged-in user's id,
			// or "0" when getUserId returns null.
			if (!TextUtils.equals(cols[0], "topic")) {
				String uid = UserManager.getUserId();
				sb.append(uid != null ? UserManager.getUserId() : "0");
			} else {
				sb.append("0");
			}

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(")");
			}
			if (!TextUtils.isEmpty(sortOrder)) {
				// The sort key is prefixed with "A.", so it must start with an entity column. For
				// example, "update_time DESC" becomes "ORDER BY A.update_time DESC". Without a
				// sort order, rows come back in ids-table insertion order (B._ID ascending), which
				// is the list order that bulkInsert wrote.
				sb.append(" ORDER BY A.").append(sortOrder);
			} else {
				sb.append(" ORDER BY B._ID ASC");
			}
			sql = sb.toString();
		} else {
			// With a non-empty projection, the requested columns are not selected. Only the
			// presence of the "LEFT_JOIN" marker matters, and the result is always B_ID and
			// B_LIST_IDS. This branch joins on the entity id column by name in both tables and
			// applies no user_id filter.
			boolean joinNews = false;
			for (String col : projection) {
				if (!joinNews && col.equals("LEFT_JOIN")) {
					joinNews = true;
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			sb.append(" B._ID AS B_ID, B.list_ids");
			sb.append(" AS B_LIST_IDS FROM ");
			sb.append(tableName);

			// A LEFT JOIN keeps ids rows that have no matching entity row, so the caller's
			// selection becomes a WHERE clause. The inner join already has a WHERE, so the
			// selection is ANDed onto it instead.
			if (joinNews) {
				sb.append(" AS B LEFT JOIN ").append(cols[0]);
				sb.append(" AS A ON B.").append(cols[1]).append("=A.").append(cols[1]);
				if (!TextUtils.isEmpty(selection)) {
					sb.append(" WHERE (").append(selection).append(')');
				}
			} else {
				sb.append(" AS B, ").append(cols[0]);
				sb.append(" AS A WHERE B.").append(cols[1]).append("=A.").append(cols[1]);
				if (!TextUtils.isEmpty(selection)) {
					sb.append(" AND (").append(selection).append(')');
				}
			}

			if (!TextUtils.isEmpty(sortOrder)) {
				// A sortOrder starting with "limit" or "," is appended after the default order.
				// For example, "limit 20" gives "ORDER BY B._ID ASC limit 20", and ", B_LIST_IDS"
				// adds a second key. Any other sortOrder is used as the whole ORDER BY clause,
				// without the "A." prefix used in the other branch.
				if (sortOrder.startsWith("limit") || sortOrder.startsWith(",")) {
					sb.append(" ORDER BY B._ID ASC ").append(sortOrder);
				} else {
					sb.append(" ORDER BY " + sortOrder);
				}
			}
			sql = sb.toString();
		}

		return sql;
	}

	/**
	 * Copies the embedded author fields of a topic, reply or comment into a separate user row.
	 * user_title is renamed to title, and numId is copied only when present. The row is inserted,
	 * and if the insert throws, the existing row with the same user_id is updated instead. The
	 * callers in upsertByType do not check the result, so the entity write alone decides their
	 * success.
	 */
	private boolean upsertUser(SQLiteDatabase db, ContentValues values) {
		ContentValues user = new ContentValues();
		user.put("areas_of_expertise",
				values.getAsString("areas_of_expertise"));
		user.put("head_icon",
				values.getAsString("head_icon"));
		user.put("hobby",
				values.getAsString("hobby"));
		if (values.containsKey("numId")) {
			user.put("numId",
					values.getAsString("numId"));
		}
		user.put("user_id",
				values.getAsString("user_id"));
		user.put("location",
				values.getAsString("location"));
		user.put("nick_name",
				values.getAsString("nick_name"));
		user.put("title",
				values.getAsString("user_title"));
		boolean succeed = true;
		try {
			// A returned row id of 0 or less counts as failure without trying the update. Only a
			// thrown error leads to the update by user_id.
			if (0 >= db.insertOrThrow("user", "_id", user)) {
				succeed = false;
			}
		} catch (Exception e) {
			// update user
			String userId = user.getAsString("user_id");
			succeed = db.update("user", user,
					"user_id" + "=?", new String[] { userId }) > 0;
		}
		return succeed;
	}

	/**
	 * 根据类型进行插入和更新
	 * 
	 * @param db
	 * @param values
	 * @param entityType
	 * @return
	 */
	private boolean upsertByType(SQLiteDatabase db, ContentValues values, String entityType) {
		// Writes one entity row chosen by a type code (1000 topic, 2000 user, 3000 user_group,
		// 4000 article, 5000 reply, 6000 comment). Each case inserts first and updates by the
		// entity's id column if the insert throws. A non-numeric code returns false, and an
		// unknown numeric code returns true with nothing written. The caller's ContentValues is
		// changed in place.
		boolean succeed = true;
		try {
			int type = Integer.parseInt(entityType);
			switch (type) {
			case 1000:
				// The author is written to the user table first. The author's fields are then
				// copied into the topic's user_* columns, and the keys the topic table does not
				// take are removed, so the topic insert carries only topic columns.
				upsertUser(db, values);
				values.put("user_head",
						values.getAsString("head_icon"));
				values.put("user_id",
						values.getAsString("user_id"));
				values.put("user_location",
						values.getAsString("location"));
				values.put("user_nickname",
						values.getAsString("nick_name"));
				values.remove("areas_of_expertise");
				values.remove("head_icon");
				values.remove("numId");
				values.remove("hobby");
				values.remove("location");
				values.remove("nick_name");
				values.remove("medal_image");
				// The topic id is read after the keys are stripped, and it is the key the fallback
				// update matches on.
				String topicId = values.getAsString("topic_id");
				try {
					if (0 >= db.insertOrThrow("topic", "_id",
							values)) {
						succeed = false;
					}
				} catch (Exception e) {
					// update topic
					succeed = db.update("topic", values,
							"topic_id" + "=?",
							new String[] { topicId }) > 0;
				}
				break;

			case 2000:
				// Users need no reshaping: the values go to the user table as they are, and the
				// fallback update matches on user_id.
				String userId = values.getAsString("user_id");
				try {
					if (0 >= db.insertOrThrow("user", "_id",
							values)) {
						succeed = false;
					}
				} catch (Exception e) {
					// update user
					succeed = db.update("user", values,
							"user_id" + "=?",
							new String[] { userId }) > 0;
				}
				break;

			case 3000:
				// Groups and articles follow the same insert-then-update pattern, keyed by
				// group_id and article_id.
				String groupId = values.getAsString("group_id");
				try {
					if (0 >= db.insertOrThrow("user_group", "_id",
							values)) {
						succeed = false;
					}
				} catch (Exception e) {
					// update userGroup
					succeed = db.update("user_group", values,
							"group_id" + "=?",
							new String[] { groupId }) > 0;
				}
				break;

			case 4000:
				String articleId = values.getAsString("article_id");
				try {
					if (0 >= db.insertOrThrow("article", "_id",
							values)) {
						succeed = false;
					}
				} catch (Exception e) {
					// update article
					succeed = db.update("article", values,
							"article_id" + "=?",
							new String[] { articleId }) > 0;
				}
				break;

			case 5000:
				// Replies repeat the topic steps: the author is written to the user table, its
				// fields are moved into user_* columns, and the fallback update matches on
				// reply_id.
				upsertUser(db, values);
				values.put("user_head",
						values.getAsString("head_icon"));
				values.put("user_id",
						values.getAsString("user_id"));
				values.put("user_location",
						values.getAsString("location"));
				values.put("user_nickname",
						values.getAsString("nick_name"));
				values.remove("areas_of_expertise");
				values.remove("head_icon");
				values.remove("hobby");
				values.remove("location");
				values.remove("nick_name");
				values.remove("medal_image");
				String replyId = values.getAsString("reply_id");
				try {
					if (0 >= db.insertOrThrow("reply", "_id",
							values)) {
						succeed = false;
					}
				} catch (Exception e) {
					// update reply
					succeed = db.update("reply", values,
							"reply_id" + "=?",
							new String[] { replyId }) > 0;
				}
				break;

			case 6000:
				// Comments repeat the same author handling, and the fallback update matches on
				// comment_id.
				upsertUser(db, values);
				values.put("user_head",
						values.getAsString("head_icon"));
				values.put("user_id",
						values.getAsString("user_id"));
				values.put("user_location",
						values.getAsString("location"));
				values.put("user_nickname",
						values.getAsString("nick_name"));
				values.remove("areas_of_expertise");
				values.remove("head_icon");
				values.remove("hobby");
				values.remove("location");
				values.remove("nick_name");
				String commentId = values.getAsString("comment_id");
				try {
					if (0 >= db.insertOrThrow("comment", "_id",
							values)) {
						succeed = false;
					}
				} catch (Exception e) {
					// update comment
					succeed = db.update("comment", values,
							"comment_id" + "=?",
							new String[] { commentId }) > 0;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			succeed = false;
		}

		return succeed;
	}

	/**
	 * Maps selectionArgs[0] to {entity table, id column}. For example, "5000" gives {"reply",
	 * "reply_id"}. A null or empty array, a non-numeric value or an unknown code all give null,
	 * because every exception is swallowed.
	 */
	private String[] getJoinColumns(String[] selectionArgs) {
		// Find table and join columns
		String[] cols = null;
		try {
			switch (Integer.parseInt(selectionArgs[0])) {
			case 1000:
				cols = new String[] { "topic",
						"topic_id" };
				break;
			case 2000:
				cols = new String[] { "user",
						"user_id" };
				break;
			case 3000:
				cols = new String[] { "user_group",
						"group_id" };
				break;
			case 4000:
				cols = new String[] { "article",
						"article_id" };
				break;
			case 5000:
				cols = new String[] { "reply",
						"reply_id" };
				break;
			case 6000:
				cols = new String[] { "comment",
						"comment_id" };
				break;
			}
		} catch (Exception e) {
		}

		return cols;
	}

	/**
	 * <h2>bulk insert to support atomic operations based on entity type</h2>
	 * <ol>
	 * <li>TABLE_LABEL: Delete the rows of the given type and then insert
	 * <li>TABLE_TOPIC_IDS/REPLY_IDS/COMMENT_IDS/ARTICLE_IDS/GROUP_IDS/USER_IDS:
	 * Delete by list type, category and user on the first page, then upsert the
	 * entities and their ids
	 * <li>TABLE_MESSGE_NOTIFY: Update by id, type and user, else insert
	 * <li>Default: bias to _id
	 * </ol>
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// An empty batch returns 0 without touching the database.
		int insertCount = 0;
		if (values.length <= 0) {
			return insertCount;
		}

		// Only bare table URIs are accepted. Id URIs (codes 36 and up) and unknown URIs return 0.
		int idx = validateUri(uri);
		if (idx < 0) {
			return insertCount;
		}
		if (idx >= tableNames.length) {
			return insertCount;
		}

		Log.d("TB.wjy", "bulk insert into " + tableNames[idx]);
		SQLiteDatabase db;
		switch (idx) {
		// Labels are replaced per type: rows whose type matches values[0] are deleted, and then
		// the batch is inserted. The whole batch is therefore assumed to share one type. The
		// delete is not in a transaction with the inserts, and if it fails the inserts still run.
		case 3: // label
			try {
				db = databaseHelper.getWritableDatabase();
				String labelType = values[0].getAsString("type");
				db.delete(tableNames[idx], "type =? ", new String[] { labelType });
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
			}
			// ContentProvider's default bulkInsert calls insert once per value and counts the
			// non-null URIs it gets back. For this table, insert's default branch returns the new
			// row URI, so the count equals the number of rows inserted.
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			if (insertCount > 0) {
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(uri, null);
			}
			break;
		// A first_page marker on values[0] first clears focus on every group. Each incoming group
		// is then written with focus 1, so after a first page only groups from the current pages
		// keep focus. The marker is removed so it is not written as a column.
		case 4: // user_group
			db = databaseHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				if (values[0].containsKey("first_page")) {
					// first page, reset focus
					ContentValues focus = new ContentValues(1);
					focus.put("focus", 0);
					db.update("user_group", focus, null, null);
					values[0].remove("first_page");
				}
				// A batch that is a single empty value (for example, [{first_page}] after the
				// marker is removed) is a refresh with no rows. It counts as 1 so observers are
				// still notified.
				if (values.length == 1 && values[0].size() == 0) {
					insertCount = 1;
				} else {
					for (ContentValues value : values) {
						value.put("focus", 1);
						// The || short-circuits, so a group is inserted only when no row with its
						// group_id was updated.
						if (db.update("user_group", value, "group_id =? ",
								new String[] { value.getAsString("group_id") }) > 0
								|| 0 < db.insert(tableNames[idx], "_id", value)) {
							insertCount++;
						}
					}
				}
				// The transaction is marked successful only after the whole loop. Any exception
				// rolls back the batch and sets the count to 0, so no notification is sent.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
				insertCount = 0;
			} finally {
				db.endTransaction();
			}

			if (insertCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		// These tables are replaced as a whole on every batch: all rows are deleted, then the new
		// ones are inserted. The two steps are separate, so a failed delete still lets the inserts
		// add to the old rows.
		case 5: // userTag
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 22:
		case 26:
		case 27:
		case 28:
		case 30:
			try {
				db = databaseHelper.getWritableDatabase();
				db.delete(tableNames[idx], null, null); // 清空表中的数据
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
			}
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			if (insertCount > 0) {
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(uri, null);
			}
			break;
		// Each notification row matches on id, type and userId. A matching row is updated, and
		// otherwise a new row is inserted, so the same notification arriving twice does not
		// duplicate.
		case 9: // message_notify
			db = databaseHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				for (ContentValues value : values) {
					if (db.update(
							tableNames[idx],
							value,
							"id=? AND type=? AND userId=?",
							new String[] {
									value.getAsString("id"),
									value.getAsString("type"),
									value.getAsString("userId") }) > 0) {
						insertCount++;
					} else if (0 < db.insertOrThrow(
							"message_notify", "_id", value)) {
						insertCount++;
					}
					// When another thread is waiting, this call commits the rows written so far
					// and starts a new transaction. A later exception then rolls back only the
					// rows written since the last yield, even though the count is reset to 0.
					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d("TB.wjy", "bulkInsert " + tableNames[idx] + " failed: ", e);
				insertCount = 0;
			} finally {
				db.endTransaction();
			}

			if (insertCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;

		// list_type and category_type are read from values[0] and apply to the whole batch.
		// list_type is also the entity type code passed to upsertByType and getContentUri, for
		// example "1000" for topics.
		case 10: // .topic.ids
		case 11: // .reply.ids
		case 12: // .comment.ids
		case 13: // .article.ids
		case 14: // .group.ids
		case 15: // .user.ids
			db = databaseHelper.getWritableDatabase();
			String listType = values[0].getAsString("list_type");
			String catType = values[0].getAsString("category_type");
			String uuid;
			// Topic lists are stored under user "0" for everyone, and other lists under the
			// logged-in user when there is one. buildJoinQuery filters by the same rule, so the
			// two must change together.
			if (idx != 10 && UserManager.getUserId() != null) {
				uuid = UserManager.getUserId();
			} else {
				uuid = "0";
			}
			insertCount = 0;
			int dataCount = 0;
			try {
				db.beginTransaction();
				// 删除全部或者指定分类数据
				values[0].remove("list_type");
				values[0].remove("category_type");
				// On a first page, only this user's rows for this list_type and category are
				// deleted. Other lists in the same ids table are kept.
				if (values[0].containsKey("first_page")) {
					values[0].remove("first_page");
					// first page, delete first
					db.delete(
							tableNames[idx],
							"list_type=? AND category_type=? AND user_id=? ",
							new String[] { listType, catType, uuid });
				}

				// A single empty value is a refresh with no data. Both counts are set to 1 so both
				// the ids URI and the entity URI are notified.
				if (values.length == 1 && values[0].size() == 0) { // 假刷新, 只更新
					insertCount = 1;
					dataCount = 1;
				} else {
					for (ContentValues value : values) {

						// list_ids is the link stored in the ids row. It is taken out so the
						// entity upsert does not receive it.
						String listIds = value.getAsString("list_ids");
						value.remove("list_ids");

						String topicImage = null;
						int imageWidth = 0;
						int imageHeight = 0;

						// getAsInteger returns null for a missing key, and unboxing it throws
						// NullPointerException, which is caught here. If only topic_image is
						// present, the values end up as (image, 0, 0). With no image fields, they
						// stay (null, 0, 0).
						try {
							topicImage = value.getAsString("topic_image");
							imageWidth = value.getAsInteger("image_width");
							imageHeight = value.getAsInteger("image_height");
						} catch (NullPointerException e) {
						}

						// The image fields are stored on topic_ids rows, not on the topic row, so
						// they are removed before the entity write.
						if (idx == 10) {
							// 去除多余字段
							value.remove("topic_image");
							value.remove("image_width");
							value.remove("image_height");
						}
						// dataCount counts entity rows written successfully, and only it decides
						// whether the entity URI is notified.
						if (upsertByType(db, value, listType)) {
							dataCount++;
						}
						// 存在更新, 不存在则插入
						value.clear();
						value.put("list_ids", listIds);
						value.put("user_id", uuid);
						value.put("list_type", listType);
						value.put("category_type", catType);
						if (idx == 10 && topicImage != null) {
							value.put("topic_image",
									topicImage);
							value.put("image_width",
									imageWidth);
							value.put("image_height",
									imageHeight);
						}
						// Matching on all four link columns means an item already in the list is
						// updated and keeps its original _ID, and so its position in the B._ID
						// ordering. A new item is inserted at the end.
						if (db.update(tableNames[idx], value,
								"list_type =? AND category_type =? AND list_ids =? AND user_id =? ",
								new String[] { listType, catType, listIds, uuid }) > 0
								|| 0 < db.insert(tableNames[idx], "_id", value)) {
							insertCount++;
						}
						db.yieldIfContendedSafely();
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d("TB.wjy", "bulkInsert " + tableNames[idx] + " failed: ", e);
				insertCount = 0;
				dataCount = 0;
			} finally {
				db.endTransaction();
			}

			// Two separate notifications are sent: one for list observers on this ids URI, and one
			// for observers of the entity table named by list_type.
			if (insertCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}

			// Notify content changed
			if (dataCount > 0) {
				getContext().getContentResolver().notifyChange(getContentUri(listType),
						null);
			}
			break;

		// Banners are replaced per place: rows whose place matches values[0] are deleted, and then
		// the batch is inserted.
		case 21: // BANNER表
			if (values == null)
				return insertCount;
			try {
				db = databaseHelper.getWritableDatabase();
				String place = values[0].getAsString("place");
				db.delete(tableNames[idx], "place =? ",
						new String[] { place });
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
			}
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			if (insertCount > 0) {
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(uri, null);
			}
			break;
		// Without an "update" marker on values[0], the table is emptied before the batch is
		// written. With the marker, existing missions are kept and merged by id, and the marker is
		// removed so it is not written as a column.
		case 23: // MISSION表
			db = databaseHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				// 删除全部
				if (values[0].containsKey("update")) {
					values[0].remove("update");
				} else {
					db.delete(tableNames[idx], null, null);
				}
				for (ContentValues value : values) {
					if (db.update(
							"mission",
							value,
							"id=?",
							new String[] { value.getAsString("id") }) > 0) {
						insertCount++;
					} else if (0 < db.insertOrThrow("mission",
							"_id", value)) {
						insertCount++;
					}
					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
				insertCount = 0;
			} finally {
				db.endTransaction();
			}

			if (insertCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;

		// With the "update" marker, medal_level is removed from each value before writing. An
		// updated row keeps its stored level, and an inserted row has none. Level 0 matches the
		// user's row for the group. A positive level matches every row of that group at or below
		// it: level "3" updates levels 1 to 3. A negative level writes nothing.
		case 29: // 我的勋章
			db = databaseHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				if (values[0].containsKey("update")) { // 我的勋章
					values[0].remove("update");
					for (ContentValues value : values) {
						String medalLevel = value
								.getAsString("medal_level");
						value.remove("medal_level");
						if (CommonUtils.toInt(medalLevel) == 0) {
							if (db.update(
									"medal",
									value,
									"medal_group_id=? AND user_id=?",
									new String[] {
											value.getAsString("medal_group_id"),
											value.getAsString("user_id") }) > 0) {
								insertCount++;
							} else if (0 < db.insertOrThrow("medal", "_id",
									value)) {
								insertCount++;

							}
						} else if (CommonUtils.toInt(medalLevel) > 0) {
							if (db.update(
									"medal",
									value,
									"medal_group_id=? AND medal_level<=? AND user_id=?",
									new String[] {
											value.getAsString("medal_group_id"),
											medalLevel,
											value.getAsString("user_id") }) > 0) {
								insertCount++;
							} else if (0 < db.insertOrThrow("medal", "_id",
									value)) {
								insertCount++;
							}
						}

						db.yieldIfContendedSafely();
					}
				} else { // 新头衔 我的
					db.delete(tableNames[idx], null, null);
					for (ContentValues value : values) {
						if (db.update(
								"medal",
								value,
								"medal_group_id=? AND medal_level=? AND user_id=?",
								new String[] {
										value.getAsString("medal_group_id"),
										value.getAsString("medal_level"),
										value.getAsString("user_id") }) > 0) {
							insertCount++;
						} else if (0 < db.insertOrThrow("medal", "_id", value)) {
							insertCount++;
						}
						db.yieldIfContendedSafely();
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
				insertCount = 0;
			} finally {
				db.endTransaction();
			}
			if (insertCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;

		// A first page deletes every background except the row whose bg_id is "default", so that
		// entry survives every refresh.
		case 25: // BACKGROUND
			db = databaseHelper.getWritableDatabase();
			try {
				if (values[0].containsKey("first_page")) {
					values[0].remove("first_page");
					// first page, delete first
					db.delete(tableNames[idx], "bg_id <>? ",
							new String[] { "default" });
				}
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
			}
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			if (insertCount > 0) {
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(uri, null);
			}
			break;
		// A first page deletes every group except the one with id "0", then inserts the batch.
		case 31: // 运动
			db = databaseHelper.getWritableDatabase();
			try {
				if (values[0].containsKey("first_page")) {
					values[0].remove("first_page");
					// first page, delete first
					db.delete(tableNames[idx], "id <>? ",
							new String[] { "0" });
				}
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
			}
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			if (insertCount > 0) {
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(uri, null);
			}
			break;
		// These tables are emptied on a first page, and later pages are appended. The delete and
		// the inserts do not share a transaction.
		case 24:
		case 32: // 运动详情
		case 33: // 血糖
		case 34: // 今日饮食
		case 35: // 兑换
			db = databaseHelper.getWritableDatabase();
			try {
				if (values[0].containsKey("first_page")) {
					values[0].remove("first_page");
					// first page, delete first
					db.delete(tableNames[idx], null, null);
				}
			} catch (Exception e) {
				Log.d("TB.wjy", "delete from " + tableNames[idx] + " failed: ", e);
			}
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			if (insertCount > 0) {
				ContentResolver cr = getContext().getContentResolver();
				cr.notifyChange(uri, null);
			}
			break;
		// Covers user, topic, article, reply, comment and message. Each row goes through insert.
		// insert returns a URI only from its default branch or from update-on-failure, so rows
		// written by the topic, reply and message branches are not counted here. Those branches
		// send their own notifications.
		default:
			insertCount = super.bulkInsert(uri, values); // Bias to _ID
			break;
		}

		return insertCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A bare table URI deletes by the caller's selection. An id URI deletes a single row by
		// _id. Failures are logged and 0 is returned.
		int affected = 0;
		int idx = validateUri(uri);
		if (idx >= 0) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (idx < tableNames.length) {
					try {
						int deleted = db.delete(tableNames[idx], selection, selectionArgs);
						if (deleted > 0) {
							ContentResolver cr = getContext().getContentResolver();
							cr.notifyChange(uri, null);
							// Also notifies
							if (7 == idx) {
								cr.notifyChange(ProviderContract.CommentIds.contentUri, null);
							} else if (6 == idx) {
								cr.notifyChange(ProviderContract.ReplyIds.contentUri, null);
							}
						}
						affected = deleted;
					} catch (Exception ex) {
						Log.d("TB.wjy", "delete from " + tableNames[idx] + " where "
								+ selection + " " + selectionArgs + " failed: " + ex);
					}
				} else {
					// The table index is the code minus the table count. For example, code 38
					// gives index 2, "article". This path sends no change notification.
					String tb = tableNames[idx - tableNames.length];
					if (TextUtils.isEmpty(selection)) {
						selection = "_id = ?";
					} else {
						selection += " AND _id = ?";
					}
					selectionArgs = appendSelectionArg(selectionArgs, uri.getLastPathSegment());

					try {
						affected = db.delete(tb, selection, selectionArgs);
					} catch (Exception ex) {
						Log.d("TB.wjy", "delete from " + tb + " where " + selection + " "
								+ selectionArgs + " failed: " + ex);
					}
				}
			}
		}
		return affected;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;

		// Only bare table URIs can be inserted into. Id URIs and unknown URIs return null.
		int idx = validateUri(uri);
		if (idx < 0 || idx >= tableNames.length) {
			return result;
		}

		// Handle insert failure
		boolean updateOnFailure = false;
		String updateOnFailureKey = null;
		String updateOnFailureId = null;
		// Optional protocol: when the flag is set, update_on_insert_failure_key names a column,
		// and its value in values identifies the row. For example, {update_on_insert_failure:
		// true, update_on_insert_failure_key: "id", id: "42", ...} updates the row with id 42 and
		// returns uri/42. The control keys are removed, but the id itself stays in values.
		if (values.containsKey("update_on_insert_failure")) {
			updateOnFailure = values.getAsBoolean("update_on_insert_failure");
			values.remove("update_on_insert_failure");
			updateOnFailureKey = values.getAsString("update_on_insert_failure_key");
			updateOnFailureId = values.getAsString(updateOnFailureKey);
			values.remove("update_on_insert_failure_key");

			Log.d("TB.wjy", "Update the row [" + updateOnFailureKey + "="
					+ updateOnFailureId + "] if insert fails");
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db == null) {
			return result;
		}

		try {
			long id;
			ContentResolver cr = getContext().getContentResolver();

			switch (idx) {
			// Topics are upserted together with their author. Topic lists are joined from topic
			// rows, so topic_ids observers are notified too. This branch leaves the result null.
			case 1: // topic
				if (upsertByType(db, values, String.valueOf(1000))) {
					cr.notifyChange(uri, null);
					cr.notifyChange(ProviderContract.TopicIds.contentUri, null);

				}
				break;
			case 4: // user_group
				// A plain insert that notifies on success but returns null rather than a row URI.
				id = db.insert(tableNames[idx], "_id", values);
				if (id > 0) {
					cr.notifyChange(uri, null);
				}
				break;
			case 6: // reply
				if (upsertByType(db, values, String.valueOf(5000))) {
					cr.notifyChange(uri, null);
					cr.notifyChange(ProviderContract.ReplyIds.contentUri, null);
				}
				break;

			// Messages keep one row per type and userId: an existing row is updated, and otherwise
			// a new one is inserted. The notify_* keys are removed before writing. notify_text
			// falls back to content when it is empty.
			case 8: // message
				boolean succeed = false;
				// Unboxing a missing type throws here, and the outer catch then logs the insert as
				// failed.
				int type = values.getAsInteger("type");
				String usrId = values
						.getAsString("userId");

				String notifyTitle = values
						.getAsString("notify_title");
				values.remove("notify_title");
				String notifyText = values
						.getAsString("notify_text");
				if (TextUtils.isEmpty(notifyText)) {
					notifyText = values
							.getAsString("content");
				}
				values.remove("notify_text");
				String notifyImage = values
						.getAsString("notify_image");
				values.remove("notify_image");
				values.put("type", type);
				values.getAsString("id");
				if (db.update(tableNames[idx], values,
						"type =? AND userId =?",
						new String[] { String.valueOf(type), usrId }) > 0) {
					succeed = true;
				} else if (0 < db.insert(tableNames[idx], "_id", values)) {
					succeed = true;
				}
				// Types 1, 3 and 4 also produce a message_notify row built from the message.
				// nickname becomes user_name, head_icon becomes user_head and sex becomes
				// user_sex. Only type 3 carries an image.
				if (3 == type
						|| 4 == type
						|| 1 == type) {
					ContentValues value = new ContentValues();
					value.put("content", notifyText);
					value.put("userId",
							values.getAsString("userId"));
					value.put("update_time",
							values.getAsString("update_time"));
					value.put("type", type);
					value.put("user_name",
							values.getAsString("nickname"));
					value.put("user_head",
							values.getAsString("head_icon"));
					value.put("user_sex",
							values.getAsString("sex"));
					value.put("title", notifyTitle);
					if (3 == type) {
						value.put("image_url",
								notifyImage);
					}
					// Type 1 notifications match on type, id and userId, so they are updated in
					// place instead of piling up.
					if (1 == type) { // 关注
						value.put("id", values
								.getAsString("id"));
						if (db.update(
								"message_notify",
								value,
								"type =? AND id =? AND userId =?",
								new String[] {
										String.valueOf(type),
										values.getAsString("id"),
										usrId }) > 0) {
							cr.notifyChange(ProviderContract.MessageNotify.contentUri, null);
						} else if (0 < db.insert("message_notify", "_id", value)) {
							cr.notifyChange(ProviderContract.MessageNotify.contentUri, null);
						}
					} else { // 系统
						// For types 3 and 4, the data value becomes the row's id. When data is 12,
						// the title is replaced by the message's id. These rows are always
						// inserted, never merged.
						int fromId = values
								.getAsInteger("data");
						if (fromId == 12) {
							value.put("title", values
									.getAsString("id"));
						}
						value.put("id", fromId);
						if (0 < db.insert("message_notify", "_id", value)) {
							cr.notifyChange(ProviderContract.MessageNotify.contentUri, null);
						}
					}
				}

				if (succeed) {
					cr.notifyChange(uri, null);
				}
				break;

			default:
				// The only branch that returns the new row URI. For example, a row id of 15 on
				// .../weight gives .../weight/15. A failed insert returns -1 here and falls
				// through with a null result.
				id = db.insert(tableNames[idx], "_id", values);
				if (id > 0) {
					return uri.buildUpon().appendPath(String.valueOf(id)).build();
				}
				break;
			}
		} catch (Exception ex) {
			// When the caller asked for update-on-failure, an insert error is expected and is not
			// logged as a warning.
			if (!updateOnFailure) {
				Log.w("TB.wjy", "insert into " + tableNames[idx] + " failed: " + ex);
			}
		}

		// Runs whenever the flag was set and no earlier return happened, not only after an
		// exception. For the topic, reply, message and user_group branches, the update is also
		// tried after a successful write, using values as those branches left them.
		if (updateOnFailure) {
			if (!TextUtils.isEmpty(updateOnFailureKey)
					&& !TextUtils.isEmpty(updateOnFailureId)) {
				Log.d("TB.wjy",
						"Update the row [" + updateOnFailureKey + "=" + updateOnFailureId
								+ "] as insert failed");
				// Insert failed, try to update if necessary
				try {
					if (0 < db.update(tableNames[idx], values, updateOnFailureKey + "=?",
							new String[] { updateOnFailureId })) {
						result = uri.buildUpon().appendPath(updateOnFailureId).build();
					}
				} catch (Exception ex) {
					Log.d("TB.wjy", "update " + tableNames[idx] + " failed: " + ex);
				}
			}
		}

		return result;
	}

	/**
	 * Created once in onCreate and shared by every method. SQLiteOpenHelper caches the opened
	 * database, so repeated getWritableDatabase calls reuse it.
	 */
	private DatabaseHelper databaseHelper;

	@Override
	public boolean onCreate() {
		// Only constructs the helper. The database file is opened, and created if missing, on the
		// first get*Database call.
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor resultCursor = null;

		int idx = validateUri(uri);
		// The readable database is opened before the URI is checked, so even an unknown URI opens
		// the database.
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		if (db != null && idx >= 0) {
			String sql = null;
			if (idx < tableNames.length) {
				try {
					switch (idx) {
					// List queries on the ids tables go through the raw join. The same
					// selectionArgs array is bound to the built SQL, so its first element is both
					// the type code and the first bound value.
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						sql = buildJoinQuery(tableNames[idx], projection, selection,
								selectionArgs, sortOrder);
						Log.d("TB.wjy", "Query: [" + sql + "]" + selectionArgs);
						resultCursor = db.rawQuery(sql, selectionArgs);
						break;

					default:
						Log.d("TB.wjy", "Query: [" + tableNames[idx] + "]");
						resultCursor = db.query(tableNames[idx], projection, selection,
								selectionArgs, null, null, sortOrder);
						break;
					}
				} catch (Exception ex) {
					Log.e("TB.wjy", "select from " + tableNames[idx] + " where " + selection
							+ " " + selectionArgs + " failed: ", ex);
				}
			} else {
				// The id segment is bound last, for example "article/9" becomes "... AND _id = ?"
				// with "9" appended to the arguments.
				String tb = tableNames[idx - tableNames.length];
				if (TextUtils.isEmpty(selection)) {
					selection = "_id = ?";
				} else {
					selection += " AND _id = ?";
				}
				selectionArgs = appendSelectionArg(selectionArgs, uri.getLastPathSegment());

				try {
					resultCursor = db.query(tb, projection, selection, selectionArgs,
							null, null, sortOrder);
				} catch (Exception ex) {
					Log.d("TB.wjy", "update " + tb + " where " + selection + " "
							+ selectionArgs + " failed: " + ex);
				}
			}
			// Registering the URI lets the cursor's observers react to the notifyChange calls the
			// write methods make on that URI.
			if (resultCursor != null) {
				// 注册内容观察者
				resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		} else {
			// An unknown URI or a missing database gives an empty cursor, with the caller's
			// projection or just "_id", instead of null. It has no notification URI.
			resultCursor = new MatrixCursor(projection == null ? new String[] { "_id" }
					: projection, 1);
		}

		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// A bare table URI updates by the caller's selection and notifies related list URIs. An id
		// URI updates a single row by _id and sends no notification.
		int idx = validateUri(uri);
		int affectedRowNum = 0;

		if (idx >= 0) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			if (db != null) {

				if (idx < tableNames.length) {
					try {
						int updated = db.update(tableNames[idx], values, selection,
								selectionArgs);
						if (updated > 0) {
							ContentResolver cr = getContext().getContentResolver();
							cr.notifyChange(uri, null);
							// Also notifies
							if (1 == idx) {
								cr.notifyChange(ProviderContract.TopicIds.contentUri, null);
								// Topic changes also refresh reply observers unless the change is
								// only a collected or praised toggle. {praised: 1} has one key and
								// no collected key but does have praised, so no reply notification
								// is sent. {title: x} has neither key, so replies are notified.
								// Any change with three or more keys always notifies.
								if (values.size() >= 3
										|| (!values
												.containsKey("collected") && !values
												.containsKey("praised"))) {
									cr.notifyChange(ProviderContract.Reply.contentUri, null);
									cr.notifyChange(ProviderContract.ReplyIds.contentUri,
											null);
								}
							} else if (6 == idx) {
								// Reply list observers are skipped only when the values are
								// exactly praised and support_size. For example, {praised: 1,
								// support_size: 5} skips, and adding a third key notifies. Comment
								// observers are always notified.
								if (values.size() != 2
										|| (!values.containsKey("praised") || !values
												.containsKey("support_size"))) {
									cr.notifyChange(ProviderContract.ReplyIds.contentUri,
											null);
								}
								cr.notifyChange(ProviderContract.Comment.contentUri, null);
								cr.notifyChange(ProviderContract.CommentIds.contentUri, null);
							} else if (7 == idx) {
								cr.notifyChange(ProviderContract.CommentIds.contentUri, null);
							} else if (idx == 0) {
								cr.notifyChange(ProviderContract.UserIds.contentUri, null);
							} else if (4 == idx) {
								cr.notifyChange(ProviderContract.GroupIds.contentUri, null);
							} else if (2 == idx) {
								cr.notifyChange(ProviderContract.ArticleIds.contentUri, null);
							}

						}
						affectedRowNum = updated;
					} catch (Exception ex) {
						Log.d("TB.wjy", "update " + tableNames[idx] + " where " + selection
								+ " " + selectionArgs + " failed: " + ex);
					}
				} else {
					String tb = tableNames[idx - tableNames.length];
					if (TextUtils.isEmpty(selection)) {
						selection = "_id = ?";
					} else {
						selection += " AND _id = ?";
					}
					selectionArgs = appendSelectionArg(selectionArgs, uri.getLastPathSegment());

					try {
						affectedRowNum = db.update(tb, values, selection, selectionArgs);
					} catch (Exception ex) {
						Log.d("TB.wjy", "update " + tb + " where " + selection + " "
								+ selectionArgs + " failed: " + ex);
					}
				}
			}
		}
		return affectedRowNum;
	}

	/**
	 * Holds the Context so a downgrade can clear request preferences along with the tables.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		public DatabaseHelper(Context context) {
			// The database file is "tang.db" at version 1. Raising the version calls onUpgrade,
			// and installing a lower version than the one on disk calls onDowngrade.
			super(context, "tang.db", null, 1);
			this.context = context;
		}

		/**
		 * Drops every table except "message", clears the request preferences
		 * and recreates the tables
		 */
		private void dropAllTables(SQLiteDatabase db) {
			for (String name : tableNames) {
				if (!TextUtils.equals("message", name)) {
					try {
						// DROP TABLE without IF EXISTS throws for a table that is absent. The
						// catch lets the loop go on to the remaining tables.
						db.execSQL("DROP TABLE " + name);
					} catch (Exception ex) {
						// ignored
					}
				}
			}
			PrefHelper.clearRequestPrefs(context);
			createAllTables(db);
		}

		/**
		 * One call per tableNames entry, in the same order. Each createTable must use the exact
		 * table name the array holds, because every method addresses tables by those strings.
		 */
		private void createAllTables(SQLiteDatabase db) {
			ProviderContract.User2.createTable(db);
			ProviderContract.Topic.createTable(db);
			ProviderContract.Article.createTable(db);
			ProviderContract.Label.createTable(db);
			ProviderContract.UserGroup.createTable(db);
			ProviderContract.UserTag.createTable(db);
			ProviderContract.Reply.createTable(db);
			ProviderContract.Comment.createTable(db);
			ProviderContract.Message2.createTable(db);
			ProviderContract.MessageNotify.createTable(db);

			ProviderContract.TopicIds.createTable(db);
			ProviderContract.ReplyIds.createTable(db);
			ProviderContract.CommentIds.createTable(db);
			ProviderContract.ArticleIds.createTable(db);
			ProviderContract.GroupIds.createTable(db);
			ProviderContract.UserIds.createTable(db);

			ProviderContract.Weight.createTable(db);
			ProviderContract.Sport.createTable(db);
			ProviderContract.Sugar.createTable(db);
			ProviderContract.Pressure.createTable(db);
			ProviderContract.Alarm.createTable(db);
			ProviderContract.Banner.createTable(db);

			ProviderContract.ShopItem.createTable(db);
			ProviderContract.Mission.createTable(db);
			ProviderContract.MissionHistory.createTable(db);
			ProviderContract.BackGround.createTable(db);
			ProviderContract.Cash.createTable(db);
			ProviderContract.Food2.createTable(db);
			ProviderContract.Feedback.createTable(db);
			ProviderContract.Medal.createTable(db);
			ProviderContract.MedalRules.createTable(db);
			ProviderContract.SportsGroup.createTable(db);
			ProviderContract.SportsDetail.createTable(db);
			ProviderContract.SugarMsg.createTable(db);
			ProviderContract.FoodDetail.createTable(db);
			ProviderContract.Exchange.createTable(db);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("TB.wjy", "Creating database ...");
			createAllTables(db);
		}

		/**
		 * Overrides SQLiteOpenHelper's default, which throws on a downgrade. Opening with a lower
		 * version therefore wipes the cached tables instead of failing.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Downgrade drops the tables and recreates them
			dropAllTables(db);
		}

		/**
		 * Only the oldVersion < 1 case does anything. A move from version 1 or later leaves the
		 * tables untouched, so any schema change under a new version number has to be handled in
		 * this method.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("TB.wjy", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + " ...");
			if (oldVersion < 1) {
				createAllTables(db);
			}
		}
	}
}
