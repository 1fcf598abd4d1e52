/*
 * Runs C source through CParser and compares the long each run returns with what C would return.
 * Run loads the source, binds 12 and 20 to argument slots 1 and 2, parses, then runs the function
 * named F and reads its return value, in that order. Check wraps each case's body in a fixed F(int
 * used, int spec) header and calls Run. Error runs a whole source that must fail and hands back
 * the CParserException's message.
 */
package jp.alvafen.cparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Each case is a function body run as F(used 12, spec 20) and what C gives for it. */
public class CParserTest {
	/**
	 * Slot 1 is the first parameter, so used is 12 and spec is 20 in every case run here.
	 */
	private static long Run(String source) throws CParser.CParserException {
		CParser parser = new CParser();
		parser.SetSource(source);
		parser.SetArg(1, 12);
		parser.SetArg(2, 20);
		parser.ParseSource();
		parser.Run("F");
		return parser.GetReturnValue();
	}

	private static void Check(Object[][] cases) throws CParser.CParserException {
		for (Object[] c : cases) {
			// c[0] is the body text and c[1] the expected result, boxed as an Integer.
			String source = "int F(int used, int spec)\n{\n" + c[0] + "\n}\n";
			// The body is the assertion message, so a failure names its case; the Number cast
			// widens the int so it compares with the long result.
			assertEquals(String.valueOf(c[0]), ((Number)c[1]).longValue(), Run(source));
		}
	}

	private static String Error(String source) {
		try {
			Run(source);
		} catch (CParser.CParserException e) {
			// m_szErrorMsg carries the parser's own message text, which the error test compares
			// word for word.
			return e.m_szErrorMsg;
		}
		// Reached only when the source ran without error; fail throws, so the return below only
		// satisfies the compiler.
		fail(source);
		return null;
	}

	@Test
	public void expressions() throws Exception {
		// The numbers pin down precedence and associativity: 10 - 2 - 3 is 5 only left to right,
		// 50 * 108 / 100 is 5400 / 100 = 54, 3 > 2 > 1 is (1) > 1 = 0, and 6 & 3 | 8 ^ 1 is 2 | 9
		// = 11. The literals give 15 + 31 + 10 + 10 + 3 = 69, and the escapes 10 + 65 + 65 + 39 =
		// 179. In the a++ case b takes 5 and a becomes 6, so ++b * 10 + a-- is 60 + 6 = 66.
		Check(new Object[][] {
			{"return (used + 1) * 2;", 26},
			{"return (used);", 12},
			{"return 10 - 2 - 3;", 5},
			{"return 100 / 10 / 5;", 2},
			{"return 50 * 108 / 100;", 54},
			{"return 2 + 3 * 4 - 6 / 2;", 11},
			{"return 17 % 5 * 3;", 6},
			{"return 1 << 4 >> 2;", 4},
			{"return 3 > 2 > 1;", 0},
			{"return 1 == 2 == 0;", 1},
			{"return used < spec && spec <= 20 || 0;", 1},
			{"return 6 & 3 | 8 ^ 1;", 11},
			{"return used > 10 ? used - 10 : 0;", 2},
			{"return used == 0 ? 0 : 120 / used;", 10},
			{"return (long)used * 3 + (int)(spec / 3);", 42},
			{"return 017 + 0x1F + 0X0a + 10L + 3u;", 69},
			{"return 'A';", 65},
			{"return '\\n' + '\\x41' + '\\101' + '\\'';", 179},
			{"return -used + +spec + !0 + !used + ~5;", 3},
			{"return -(long)used + !(int)0;", -11},
			{"int a = 5; int b; b = a++; return ++b * 10 + a--;", 66},
			{"int a = 10; a += 5; a -= 3; a *= 2; a /= 4; a %= 4; a <<= 3; a >>= 1; a |= 1; a &= 7; a ^= 2; return a;", 3},
			{"int a, b; a = b = 7; return a + b;", 14},
			{"return used, spec;", 20},
			{"/* comment */ return used; // trailing", 12},
		});
	}

	@Test
	public void statements() throws Exception {
		// In the while case continue skips only i = 3, so 1 + 2 + 4 + 5 + 6 = 18; the do loop
		// gives the same 18, so continue there jumps to the while test. A continue inside a switch
		// continues the enclosing loop (11 for i = 0 plus 11 for i = 2 make 22), while a break
		// inside a switch leaves only the switch (i = 0, 1, 3 add 1 each, 3). With used 12 no case
		// matches, so default sets 5 and falls into case 2 for 7.
		Check(new Object[][] {
			{"if (used > 10) return 1; else return 2;", 1},
			{"if (used > 20) return 1; else if (spec == 20) return 2; else return 3;", 2},
			{"int s = 0; int i = 0; while (i < 5) { s += i; i++; } return s;", 10},
			{"int s = 0; int i = 0; do { s += i; i++; } while (i < 5); return s;", 10},
			{"int i = 9; do i++; while (0); return i;", 10},
			{"int s = 0; int i; for (i = 0; i < 5; i++) s += i; return s;", 10},
			{"int i = 0; for (;;) { if (++i == 4) break; } return i;", 4},
			{"int s = 0; int i = 0; while (i < 6) { i += 1; if (i == 3) continue; s += i; } return s;", 18},
			{"int s = 0; int i = 0; do { i += 1; if (i == 3) continue; s += i; } while (i < 6); return s;", 18},
			{"int s = 0; int i = 0; do { i++; if (i < 3) continue; s += i; } while (i < 5); return s;", 12},
			{"int s = 0; int i; for (i = 0; i < 6; i++) { if (i == 2) continue; if (i == 4) break; s += i; } return s;", 4},
			{"int s = 0; int i = 0; while (1) { if (++i > 3) break; s += 10; } return s + i;", 34},
			{"int i; for (i = 0; i < 10; i++) { while (1) { return i + 7; } } return 0;", 7},
			{"switch (spec) { case 13: return 1; case 20: return 2; default: return 3; }", 2},
			{"int s = 0; switch (used) { case 12: s += 1; case 13: s += 10; break; case 14: s += 100; } return s;", 11},
			{"int s = 0; switch (used) { case 1: s = 1; break; default: s = 5; case 2: s += 2; } return s;", 7},
			{"switch (used) { case 1: return 1; } return 9;", 9},
			{"switch (-used) { case -12: return 1; } return 9;", 1},
			{"int s = 0; int i; for (i = 0; i < 3; i++) { switch (i) { case 1: continue; default: s += 10; } s += 1; } return s;", 22},
			{"int s = 0; int i = 0; while (i < 3) { i++; switch (i) { case 2: continue; default: s += 10; } s += 1; } return s;", 22},
			{"int s = 0; int i = 0; do { i++; switch (i) { case 2: continue; default: s += 10; } s += 1; } while (i < 3); return s;", 22},
			{"int s = 0; int i; for (i = 0; i < 4; i++) { switch (i) { case 2: break; default: s += 1; } } return s;", 3},
			{"int s = 1; int i; if (used < 0) { for (i = 0; i < 3; i++) s++; while (i < 9) i++; do i++; while (i < 20); } return s;", 1},
		});
	}

	@Test
	public void functions() throws Exception {
		// The prototype lets F call G, which is defined after it: G(12) + 2 = 26.
		assertEquals(26, Run("int G(int x);\nint F(int used, int spec)\n{\n\treturn G(used) + 2;\n}\nint G(int x)\n{\n\treturn x * 2;\n}\n"));
		// fact(12) is 479001600, so recursion runs twelve calls deep.
		assertEquals(479001600, Run("int fact(int n)\n{\n\tif (n <= 1) return 1;\n\treturn n * fact(n - 1);\n}\nint F(int used, int spec)\n{\n\treturn fact(used);\n}\n"));
		// The inner call gives 12 - 24 = -12, so the outer one is 20 - (-12) = 32.
		assertEquals(32, Run("int sub(int a, int b)\n{\n\treturn a - b;\n}\nint F(int used, int spec)\n{\n\treturn sub(spec, sub(used, 24));\n}\n"));
		// The void function assigns the global h = 4, giving 7 + 4 + 12 = 23.
		assertEquals(23, Run("int g = 7;\nint h;\nvoid set(int v)\n{\n\th = v;\n}\nint F(int used, int spec)\n{\n\tset(4);\n\treturn g + h + used;\n}\n"));
		// The inner a = 100 shadows the outer a = 1, yet its change to used stays: 112 + 1 + 20 -
		// 20 + 8 = 121.
		assertEquals(121, Run("int F(int used, int spec)\n{\n\tint a = 1;\n\t{\n\t\tint a = 100;\n\t\tused += a;\n\t}\n\treturn used + a + spec - 20 + 8;\n}\n"));
		// A definition on one line, with its braces beside the header, parses the same.
		assertEquals(1200, Run("int F(int used, int spec) { return used * 100; }"));
	}

	@Test
	public void errorsItsCallersSee() {
		// spec - 20 is zero only when the function runs with spec 20, so the division-by-zero
		// message comes from evaluation; % gives the same message.
		assertEquals("0で割りました", Error("int F(int used, int spec) { return used / (spec - 20); }"));
		assertEquals("0で割りました", Error("int F(int used, int spec) { return used % 0; }"));
		// The source defines only G, so asking Run for F gives the function-not-found message.
		assertEquals("指定された関数が見つかりません", Error("int G(int used, int spec) { return 1; }"));
		// An empty source gives the empty-source message, not the function-not-found one.
		assertEquals("ソースファイルが空です", Error(""));
		// x is never declared, which gives the undefined-identifier message even though the return
		// after it would succeed.
		assertEquals("未定義の識別子です", Error("int F(int used, int spec) { x = 1; return 2; }"));
	}
}
