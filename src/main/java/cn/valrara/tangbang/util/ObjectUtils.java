package cn.valrara.tangbang.util;

public class ObjectUtils {
	
	/** 对象相同判断 */
	public static boolean equal(Object a, Object b) {
		// Two nulls match, a null and a non-null do not, and otherwise a.equals(b) decides.
		return a == b || (a == null ? b == null : a.equals(b));
	}

}
