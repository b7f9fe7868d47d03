public class StringUtil {
	/**
	 * Takes a substring from the specified string.
	 * @param s
	 * @param begin
	 * @param end
	 * @param rel If true, the end index is relative to the begin index as zero point.
	 * @return
	 */
	public static String substring(String s, int begin, int end, boolean rel) {
		if (end < (rel ? 0 : begin)) throw new IllegalArgumentException("End index must be greater or equal to begin index: " + begin + " < " + end);
		return s.substring(begin, (rel ? begin : 0) + end);
	}
	public static String substring(String s, String from, int end, boolean rel) {
		return StringUtil.substring(s, s.indexOf(from) + from.length(), end, rel);
	}
	public static String substring(String s, int begin, String to, boolean rel) {
		return substring(s, begin, s.indexOf(to, rel ? begin : 0), false);
	}
	public static String substring(String s, String from, String to, boolean rel) {
		int i;
		return substring(s, i = s.indexOf(from) + from.length(), s.indexOf(to, rel ? i : 0), false);
	}
}
