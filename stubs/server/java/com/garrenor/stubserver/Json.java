/*
 * Part of the stand-in for the app's backend (see StubServer): a tiny JSON writer and reader, so
 * the server needs neither a library nor Android's org.json.
 */
package com.garrenor.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns maps, lists and plain values into JSON text and reads such text back. write walks the
 * value recursively; map keys and any value that is not null, a map, a list, a number or a boolean
 * are written as escaped strings of their toString. read drives one Reader whose position only
 * moves forward, each value() call taking exactly one value. Any text other than whitespace left
 * after that value throws IllegalArgumentException.
 */
final class Json {

	private Json() {
	}

	/** Writes maps, lists, strings, numbers, booleans and null. */
	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				writeString(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(out, item);
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			writeString(out, value.toString());
		}
	}

	private static void writeString(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c == '\n') {
				out.append("\\n");
			} else if (c == '\r') {
				out.append("\\r");
			} else if (c == '\t') {
				out.append("\\t");
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}

	/** Reads objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
	static Object read(String text) {
		Json.Reader r = new Json.Reader(text);
		Object value = r.value();
		r.skipSpace();
		if (r.pos != text.length()) {
			throw r.error();
		}
		return value;
	}

	private static final class Reader {
		private final String s;
		private int pos;

		Reader(String s) {
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException("bad JSON at " + pos);
		}

		Object value() {
			skipSpace();
			if (pos >= s.length()) {
				throw error();
			}
			char c = s.charAt(pos);
			if (c == '{') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				skipSpace();
				if (s.charAt(pos) == '}') {
					pos++;
					return map;
				}
				while (true) {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
					skipSpace();
					if (s.charAt(pos++) == '}') {
						return map;
					}
					if (s.charAt(pos - 1) != ',') {
						throw error();
					}
				}
			}
			if (c == '[') {
				pos++;
				List<Object> list = new ArrayList<Object>();
				skipSpace();
				if (s.charAt(pos) == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(value());
					skipSpace();
					if (s.charAt(pos++) == ']') {
						return list;
					}
					if (s.charAt(pos - 1) != ',') {
						throw error();
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String num = s.substring(start, pos);
			if (num.isEmpty()) {
				throw error();
			}
			if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
				return Double.valueOf(num);
			}
			return Long.valueOf(num);
		}

		private void expect(char c) {
			if (pos >= s.length() || s.charAt(pos) != c) {
				throw error();
			}
			pos++;
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				char c = s.charAt(pos++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n':
					out.append('\n');
					break;
				case 'r':
					out.append('\r');
					break;
				case 't':
					out.append('\t');
					break;
				case 'b':
					out.append('\b');
					break;
				case 'f':
					out.append('\f');
					break;
				case 'u':
					out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					out.append(e);
				}
			}
		}
	}
}
