/*
 * Loads the sample CALC.DAT through the CalcExpression singleton and checks rule lookup,
 * descriptions and prices, plus what a damaged formula or a cut-short file does. Each test calls
 * DataFiles.Install first, which resets the singleton so the Init that follows reads that test's
 * copy; Run takes a rule name, the usage and a third number, and returns the price.
 */
package jp.alvafen.suiken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.alvafen.cparser.CParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalcExpressionTest {
	@Test
	public void readsEveryRecordAndRunsRulesByNameIgnoringCase() throws Exception {
		DataFiles.Install();
		CalcExpression ex = CalcExpression.getInstance();
		ex.Init();
		// W_A1 has a 278-byte expression and the two extra fields; version 2 W_A2 has no id fields
		assertEquals(5, ex.m_rule.size());
		// Lookup ignores case: w_a1, W_a1 and U_RATE all find their rules.
		assertEquals("上水道 1ヶ月", ex.GetDescription("w_a1"));
		assertEquals("下水道 従量", ex.GetDescription("U_RATE"));
		assertEquals(2420, ex.Run("W_a1", 20, 13));
		assertEquals(1430, ex.Run("w_13", 12, 13));
		assertEquals(2700, ex.Run("u_table", 22, 0));
		assertTrue(ex.Find("u_rate"));
		assertFalse(ex.Find("W_NONE"));
		// An unknown rule gives an empty description and a price of 0 instead of an exception.
		assertEquals("", ex.GetDescription("W_NONE"));
		assertEquals(0, ex.Run("W_NONE", 12, 13));
	}

	@Test
	public void brokenFormulaThrowsItsErrorInsteadOfAPrice() throws Exception {
		DataFiles.Install();
		File calc = new File(DataFiles.Dir(), "CALC.DAT");
		byte[] data = Files.readAllBytes(calc.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset; offset 5
		// in "used * 120" is the '*', which becomes '#'.
		data[new String(data, StandardCharsets.ISO_8859_1).indexOf("used * 120") + 5] = '#';
		Files.write(calc.toPath(), data);
		CalcExpression ex = CalcExpression.getInstance();
		ex.Init();
		try {
			// Init still succeeded, so the broken formula only shows when Run parses it, and the
			// parser's message reaches the caller.
			ex.Run("U_RATE", 20, 13);
			fail();
		} catch (CParser.CParserException e) {
			assertEquals("不正なシンボルです", e.m_szErrorMsg);
		}
	}

	@Test
	public void truncatedFileKeepsTheRecordsReadBeforeIt() throws Exception {
		DataFiles.Install();
		File calc = new File(DataFiles.Dir(), "CALC.DAT");
		byte[] data = Files.readAllBytes(calc.toPath());
		// Cutting the last 40 bytes leaves the final record incomplete; Init keeps the four whole
		// records before it, and U_TABLE still prices.
		Files.write(calc.toPath(), Arrays.copyOf(data, data.length - 40));
		CalcExpression ex = CalcExpression.getInstance();
		ex.Init();
		assertEquals(4, ex.m_rule.size());
		assertEquals(2700, ex.Run("U_TABLE", 22, 0));
	}
}
