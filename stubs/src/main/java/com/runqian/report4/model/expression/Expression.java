/**
 * 报表引擎库的替身（stand-in）：表达式。支持的子集：数字、'..' 或 ".." 串、true/false/null、Context 参数名、
 * 括号、+ - * / %（有串时 + 为连接）、比较 &lt; &gt; &lt;= &gt;= == !=、&amp;&amp;、or，
 * 以及函数 list(..)、smap(值, list(键..), list(值..))、isnumber(x)。
 * 构造时不解析；语法或运算错误在 calculate 时抛出 IllegalArgumentException。
 */
package com.runqian.report4.model.expression;

import java.util.ArrayList;
import java.util.List;

import com.runqian.report4.usermodel.Context;

public class Expression {
	private final String text;
	private Context ctx;
	private int pos;

	public Expression(Context ctx, String text) {
		this.text = text;
	}

	public Object calculate(Context ctx, boolean b) {
		this.ctx = ctx;
		pos = 0;
		Object v = or();
		skip();
		if (pos < text.length()) {
			throw error();
		}
		return v;
	}

	/** 与 calculate 相同 */
	public Object calcExcelExp(Context ctx, boolean b) {
		return calculate(ctx, b);
	}

	private Object or() {
		Object v = and();
		while (word("or")) {
			boolean r = bool(and());
			v = bool(v) || r;
		}
		return v;
	}

	private Object and() {
		Object v = compare();
		while (eat("&&")) {
			boolean r = bool(compare());
			v = bool(v) && r;
		}
		return v;
	}

	private Object compare() {
		Object v = sum();
		String[] ops = { "<=", ">=", "==", "!=", "<", ">" };
		for (String op : ops) {
			if (eat(op)) {
				int c = compare(v, sum());
				switch (op) {
				case "<=": return c <= 0;
				case ">=": return c >= 0;
				case "==": return c == 0;
				case "!=": return c != 0;
				case "<": return c < 0;
				default: return c > 0;
				}
			}
		}
		return v;
	}

	private Object sum() {
		Object v = product();
		while (true) {
			if (eat("+")) {
				Object r = product();
				v = v instanceof String || r instanceof String ? String.valueOf(v) + r : arith('+', v, r);
			} else if (eat("-")) {
				v = arith('-', v, product());
			} else {
				return v;
			}
		}
	}

	private Object product() {
		Object v = unary();
		while (true) {
			skip();
			char c = pos < text.length() ? text.charAt(pos) : 0;
			if (c != '*' && c != '/' && c != '%') {
				return v;
			}
			pos++;
			v = arith(c, v, unary());
		}
	}

	private Object unary() {
		if (eat("-")) {
			return arith('-', 0L, unary());
		}
		return primary();
	}

	private Object primary() {
		skip();
		if (pos >= text.length()) {
			throw error();
		}
		char c = text.charAt(pos);
		if (eat("(")) {
			Object v = or();
			expect(")");
			return v;
		}
		if (c == '\'' || c == '"') {
			int end = text.indexOf(c, pos + 1);
			if (end < 0) {
				throw error();
			}
			String s = text.substring(pos + 1, end);
			pos = end + 1;
			return s;
		}
		int start = pos;
		if (Character.isDigit(c) || c == '.') {
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			String n = text.substring(start, pos);
			return n.indexOf('.') < 0 ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
			pos++;
		}
		String name = text.substring(start, pos);
		if (name.isEmpty()) {
			throw error();
		}
		if (eat("(")) {
			List<Object> args = new ArrayList<Object>();
			if (!eat(")")) {
				do {
					args.add(or());
				} while (eat(","));
				expect(")");
			}
			return call(name.toLowerCase(), args);
		}
		if ("true".equals(name) || "false".equals(name)) {
			return Boolean.valueOf(name);
		}
		if ("null".equals(name)) {
			return null;
		}
		if (ctx == null || !ctx.hasParam(name)) {
			throw new IllegalArgumentException("未知的名称：" + name);
		}
		return ctx.getParamValue(name);
	}

	private Object call(String name, List<Object> args) {
		if ("list".equals(name)) {
			return args;
		}
		if ("smap".equals(name) && args.size() == 3 && args.get(1) instanceof List && args.get(2) instanceof List) {
			List<?> keys = (List<?>) args.get(1), values = (List<?>) args.get(2);
			for (int i = 0; i < keys.size() && i < values.size(); i++) {
				if (compare(args.get(0), keys.get(i)) == 0) {
					return values.get(i);
				}
			}
			return null;
		}
		if ("isnumber".equals(name) && args.size() == 1) {
			try {
				Double.parseDouble(String.valueOf(args.get(0)).trim());
				return Boolean.TRUE;
			} catch (NumberFormatException e) {
				return Boolean.FALSE;
			}
		}
		throw new IllegalArgumentException("不支持的函数：" + name);
	}

	/** 两个数按数值比较，否则按文本比较 */
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private Object arith(char op, Object a, Object b) {
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw new IllegalArgumentException("不是数值：" + a + " " + op + " " + b);
		}
		if (isIntegral(a) && isIntegral(b)) {
			long x = ((Number) a).longValue(), y = ((Number) b).longValue();
			switch (op) {
			case '+': return x + y;
			case '-': return x - y;
			case '*': return x * y;
			case '%': return x % y;
			default:
				if (y != 0 && x % y == 0) {
					return x / y;
				}
			}
		}
		double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
		switch (op) {
		case '+': return x + y;
		case '-': return x - y;
		case '*': return x * y;
		case '%': return x % y;
		default: return x / y;
		}
	}

	private static boolean isIntegral(Object o) {
		return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
	}

	private boolean bool(Object o) {
		if (!(o instanceof Boolean)) {
			throw new IllegalArgumentException("不是逻辑值：" + o);
		}
		return (Boolean) o;
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean eat(String s) {
		skip();
		if (text.startsWith(s, pos)) {
			pos += s.length();
			return true;
		}
		return false;
	}

	/** 关键字：后面不能紧跟字母或数字 */
	private boolean word(String w) {
		skip();
		int end = pos + w.length();
		if (text.startsWith(w, pos) && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
			pos = end;
			return true;
		}
		return false;
	}

	private void expect(String s) {
		if (!eat(s)) {
			throw error();
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("表达式语法有误（位置 " + pos + "）：" + text);
	}
}
