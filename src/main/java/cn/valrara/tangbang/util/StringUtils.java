package cn.valrara.tangbang.util;

public class StringUtils {

	/** 空字符串判断 */
	public static boolean isEmpty(final CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Two nulls count as equal; otherwise String.equals decides through ObjectUtils.
	 */
	public static boolean isEqual(final String a, final String b) {
		return ObjectUtils.equal(a, b);
	}

}
