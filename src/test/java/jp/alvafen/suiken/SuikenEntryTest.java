/*
 * Tests the SuikenEntry screen for one room: the values it shows, the calc button that prices
 * water supply by the formula named in func1 and sewerage by the one in func2, the order of calc's
 * checks, the clear button that starts a new reading, formula choice through SelectCalc, and the
 * SuikenSettings screen. Every test installs fresh data first. Dialog reads the latest alert's
 * message, Room opens a room with its formula names swapped in the intent, and Pick runs a
 * SelectCalc round trip. Bit 1 of the static SuikenEntry.m_bStatus marks a successful calc.
 */
package jp.alvafen.suiken;

import static jp.alvafen.suiken.SuikenActivityTest.Enter;
import static jp.alvafen.suiken.SuikenActivityTest.Start;
import static jp.alvafen.suiken.SuikenActivityTest.Tap;
import static jp.alvafen.suiken.SuikenActivityTest.Text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuikenEntryTest {
	@Before
	public void install() throws Exception {
		DataFiles.Install();
	}

	private static String Dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null means no alert has been shown in this test, as after a calc that passes every
		// check.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void Calc(SuikenEntry entry) {
		entry.findViewById(R.id.calc).performClick();
	}

	/** Opens a room with its formulas replaced, as SUIKEN.DAT could name them. */
	private static SuikenEntry Room(String func1, String func2) {
		// Starting from room 103's intent keeps its other extras from the sample, so only the
		// formula names change.
		Intent intent = SuikenActivityTest.Click(Start(), 0, 2);
		intent.putExtra("func1", func1);
		intent.putExtra("func2", func2);
		return Robolectric.buildActivity(SuikenEntry.class, intent).setup().get();
	}

	@Test
	public void tappedRoomShowsItsValues() {
		SuikenEntry entry = Tap(Start(), 0, 0);
		assertEquals("メゾン水野", Text(entry, R.id.apart_name));
		assertEquals("東京都千代田区一番町1-1", Text(entry, R.id.address));
		assertEquals("101", Text(entry, R.id.room_name));
		assertEquals("山田太郎", Text(entry, R.id.cust_name));
		assertEquals("S-1001", Text(entry, R.id.suido_number));
		assertEquals("M-5501", Text(entry, R.id.meter_number));
		assertEquals("2026-11-10", Text(entry, R.id.check_date));
		assertEquals("2026-10-10", Text(entry, R.id.prev_date));
		assertEquals("1250", Text(entry, R.id.current_value));
		assertEquals("1230", Text(entry, R.id.prev_value));
		assertEquals("20㎥", Text(entry, R.id.used));
		assertEquals("18㎥", Text(entry, R.id.old_used));
		assertEquals("2750円", Text(entry, R.id.upper_price));
		assertEquals("2500円", Text(entry, R.id.lower_price));
		// The sum is both charges: 2750 + 2500 = 5250.
		assertEquals("5250円", Text(entry, R.id.sum_price));
		assertEquals("検針ありがとうございます", Text(entry, R.id.information));
		assertEquals("上水道 口径13mm", Text(entry, R.id.water_calc_description));
		assertEquals("下水道 表", Text(entry, R.id.under_water_calc_description));
	}

	@Test
	public void calcComputesBothChargesAndMarksTheRoomRead() {
		SuikenEntry entry = Tap(Start(), 0, 2);		// W_13 (expression), U_TABLE (table)
		Calc(entry);
		assertNull(Dialog());
		assertEquals("1430円", Text(entry, R.id.upper_price));
		assertEquals("1700円", Text(entry, R.id.lower_price));
		// 1430 + 1700 = 3130, and bit 1 of m_bStatus is then set.
		assertEquals("3130円", Text(entry, R.id.sum_price));
		assertEquals(1, SuikenEntry.m_bStatus & 1);
	}

	@Test
	public void formulaEndingIn2UsesItsTwinUnderAMonthAndDoubledUsageWarns() {
		SuikenEntry entry = Tap(Start(), 0, 1);		// W_A2, U_RATE, last reading 2026-08-10
		Calc(entry);
		// The last reading is more than a month back, so W_A2 itself prices and its two-month
		// description shows.
		assertEquals("2640円", Text(entry, R.id.upper_price));
		assertEquals("上水道 2ヶ月", Text(entry, R.id.water_calc_description));

		// With under a month since the last reading, calc switches to W_A1, the same name ending
		// in 1, and shows its one-month description.
		Enter(entry, R.id.check_date, "2026-09-01");
		Enter(entry, R.id.current_value, "890");		// 22㎥, last 10㎥
		Calc(entry);
		// 22㎥ against 10㎥ last time is at least double, so calc warns, yet both prices are still
		// set.
		assertEquals("使用量が前回に比べて２倍以上です。", Dialog());
		assertEquals("上水道 1ヶ月", Text(entry, R.id.water_calc_description));
		assertEquals("3168円", Text(entry, R.id.upper_price));
		// U_RATE is the sample's used * 120 rule: 22 × 120 = 2640, as 20 gives 2400 below.
		assertEquals("2640円", Text(entry, R.id.lower_price));
	}

	@Test
	public void calcChecksInOrder() {
		SuikenEntry entry = Room("", "");
		// An empty func1 opens SelectCalc for side 0, water; with func1 set and func2 empty it
		// opens side 1.
		Calc(entry);
		ShadowActivity.IntentForResult select = shadowOf(entry).getNextStartedActivityForResult();
		assertEquals(SelectCalc.class.getName(), select.intent.getComponent().getClassName());
		assertEquals(0, select.intent.getIntExtra("which", -1));

		entry = Room("W_13", "");
		Calc(entry);
		assertEquals(1, shadowOf(entry).getNextStartedActivityForResult().intent.getIntExtra("which", -1));

		entry = Room("W_13", "U_NONE");
		Calc(entry);
		// A name not in CALC.DAT gives the formula-not-found message and leaves the price at 0.
		assertEquals("計算式U_NONEが見つかりません", Dialog());
		assertEquals("0円", Text(entry, R.id.upper_price));

		entry = Room("W_13", "U_TABLE");
		Enter(entry, R.id.current_value, "400");
		Calc(entry);
		// 400 is under the previous reading, so usage is negative and calc stops there.
		assertEquals("使用水量がマイナスです", Dialog());
		assertEquals("0円", Text(entry, R.id.upper_price));

		Enter(entry, R.id.current_value, "432");
		Enter(entry, R.id.check_date, "2026-11-19");		// 70 days
		Calc(entry);
		// The day count is checked after usage, which is why the reading went back to 432 first.
		assertEquals("前回検針日からの日数が多過ぎます。", Dialog());
		assertEquals("0円", Text(entry, R.id.upper_price));
		// Each failed check leaves bit 1 of m_bStatus clear.
		assertEquals(0, SuikenEntry.m_bStatus & 1);

		Enter(entry, R.id.check_date, "2026-11-10");
		// prev + 61 is 61㎥, one past U_TABLE's range; the date is put back so only the range check
		// can fail.
		Enter(entry, R.id.current_value, String.valueOf(Integer.parseInt(Text(entry, R.id.prev_value)) + 61));
		Calc(entry);		// U_TABLE has entries for 0 to 60㎥
		assertEquals("使用水量が料金表の範囲を超えています", Dialog());
		assertEquals("0円", Text(entry, R.id.upper_price));
		assertEquals(0, SuikenEntry.m_bStatus & 1);
	}

	@Test
	public void newReadingRollsOverToToday() {
		SuikenEntry entry = Tap(Start(), 0, 0);
		// Clear moves the current reading and its usage into the previous fields and dates the
		// reading today, so usage and the sum fall to 0.
		entry.findViewById(R.id.clear).performClick();
		// Today is formatted in the same yyyy-MM-dd form the screen shows.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Text(entry, R.id.check_date));
		assertEquals("2026-11-10", Text(entry, R.id.prev_date));
		assertEquals("1250", Text(entry, R.id.prev_value));
		assertEquals("1250", Text(entry, R.id.current_value));
		assertEquals("0㎥", Text(entry, R.id.used));
		assertEquals("20㎥", Text(entry, R.id.old_used));
		assertEquals("0円", Text(entry, R.id.sum_price));

		entry.findViewById(R.id.clear).performClick();		// already today: nothing changes
		assertEquals("2026-11-10", Text(entry, R.id.prev_date));
		assertEquals("20㎥", Text(entry, R.id.old_used));

		Enter(entry, R.id.current_value, "");
		// With the current value empty, clear shows the meter-format toast and moves nothing.
		entry.findViewById(R.id.clear).performClick();
		assertEquals("メーター値の形式が正しくありません", ShadowToast.getTextOfLatestToast());
		assertEquals("1250", Text(entry, R.id.prev_value));
	}

	/**
	 * Opens the SelectCalc the entry starts for menu item menu, 0 for water and 1 for sewerage,
	 * adds its rows to rows, taps position and hands the result back to the entry as the system
	 * would; returns the same list it was given.
	 */
	private static List<String> Pick(SuikenEntry entry, int menu, int position, List<String> rows) {
		shadowOf(entry).clickMenuItem(menu);
		Intent intent = shadowOf(entry).peekNextStartedActivityForResult().intent;
		SelectCalc select = Robolectric.buildActivity(SelectCalc.class, intent).setup().get();
		ListView list = (ListView)select.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String)list.getAdapter().getItem(i));
		}
		list.performItemClick(null, position, 0);
		// Tapping a row finishes SelectCalc, so its result is ready to deliver.
		assertTrue(select.isFinishing());
		shadowOf(entry).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return rows;
	}

	@Test
	public void selectCalcListsFormulasOfOneSideAndSetsTheTappedOne() {
		SuikenEntry entry = Tap(Start(), 0, 0);
		// Position 1 on the water side is the one-month formula W_A1.
		assertEquals(List.of("上水道 口径13mm", "上水道 1ヶ月", "上水道 2ヶ月"), Pick(entry, 0, 1, new ArrayList<String>()));
		assertEquals("上水道 1ヶ月", Text(entry, R.id.water_calc_description));
		// Position 1 on the sewerage side is U_RATE.
		assertEquals(List.of("下水道 表", "下水道 従量"), Pick(entry, 1, 1, new ArrayList<String>()));
		assertEquals("下水道 従量", Text(entry, R.id.under_water_calc_description));
		Calc(entry);		// W_A1 and U_RATE for 20㎥
		assertEquals("2420円", Text(entry, R.id.upper_price));
		// U_RATE at 20㎥ is 20 × 120 = 2400.
		assertEquals("2400円", Text(entry, R.id.lower_price));
	}

	@Test
	public void settingsAreKeptAcrossReopening() {
		ActivityController<SuikenSettings> controller = Robolectric.buildActivity(SuikenSettings.class).setup();
		SuikenSettings settings = controller.get();
		((EditText)settings.findViewById(R.id.tantou)).setText("水野");
		((RadioGroup)settings.findViewById(R.id.paper_width)).check(R.id.width_58);
		((RadioGroup)settings.findViewById(R.id.print_format)).check(R.id.format_bill);
		// Close stores the fields in the suiken preferences: the paper width as the long 58 and
		// the bill format as 1.
		settings.findViewById(R.id.close).performClick();
		assertTrue(settings.isFinishing());
		controller.pause().stop().destroy();

		SharedPreferences pref = settings.getSharedPreferences("suiken", Context.MODE_PRIVATE);
		assertEquals("水野", pref.getString("tantou", ""));
		assertEquals(58, pref.getLong("Paper", 0));
		assertEquals(1, pref.getLong("Format", 0));

		// A new instance shows the saved values, so they come from the preferences, not from the
		// closed screen.
		settings = Robolectric.buildActivity(SuikenSettings.class).setup().get();
		assertEquals("水野", ((EditText)settings.findViewById(R.id.tantou)).getText().toString());
		assertEquals(R.id.width_58, ((RadioGroup)settings.findViewById(R.id.paper_width)).getCheckedRadioButtonId());
		assertEquals(R.id.format_bill, ((RadioGroup)settings.findViewById(R.id.print_format)).getCheckedRadioButtonId());
	}
}
