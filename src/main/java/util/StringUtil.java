/*
 * Copies s without any character listed in chars, so "a-b_c" with '-' and '_' gives "abc".
 */
package util;

public class StringUtil {
	public static String dropAll(String s, char[] chars) {
		String drop = new String(chars);
		StringBuilder result = new StringBuilder();
		for(char c: s.toCharArray()) {
			if(drop.indexOf(c) == -1) result.append(c);
		}
		return result.toString();
	}
}
