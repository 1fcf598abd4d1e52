/*
 * Tests the SuikenActivity list of buildings, each a group, and their rooms, each a child, and
 * holds helpers the other test classes reuse. A room tap goes through Click, which only peeks at
 * the entry intent the list started for a result; Tap builds that SuikenEntry, and after the entry
 * finishes Return takes the pending request and hands it the entry's result code and intent, as
 * the system would. Menu items 0 to 3 are reload, save, settings and exit.
 */
package jp.alvafen.suiken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuikenActivityTest {
	/**
	 * Flattens the adapter into one string per row, each child after its group with a leading
	 * space, so a whole list compares against one List.
	 */
	static List<String> Rows(SuikenActivity activity) {
		List<String> rows = new ArrayList<String>();
		ExpandableListAdapter adapter = activity.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			rows.add(Row(adapter.getGroup(i)));
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				rows.add(" " + Row(adapter.getChild(i, j)));
			}
		}
		return rows;
	}

	private static String Row(Object row) {
		Map<?, ?> map = (Map<?, ?>)row;
		// Each row's data is a map read by the keys Name and Status; a missing key shows as the
		// word null.
		return map.get("Name") + " " + map.get("Status");
	}

	static SuikenActivity Start() {
		return Robolectric.buildActivity(SuikenActivity.class).setup().get();
	}

	/** Taps a room row and returns the intent for SuikenEntry that the list starts. */
	static Intent Click(SuikenActivity list, int group, int child) {
		ExpandableListView view = list.getExpandableListView();
		// Expanding the group first gives the child a flat list position to click.
		view.expandGroup(group);
		view.performItemClick(null,
				view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// peek leaves the request queued, so Return can take it later for the same intent.
		return shadowOf(list).peekNextStartedActivityForResult().intent;
	}

	/** Taps a room row and starts the SuikenEntry the list asks for. */
	static SuikenEntry Tap(SuikenActivity list, int group, int child) {
		return Robolectric.buildActivity(SuikenEntry.class, Click(list, group, child)).setup().get();
	}

	/** Hands the finished entry's result to the list, as the system does. */
	static void Return(SuikenActivity list, SuikenEntry entry) {
		// An entry that has not finished has no result to deliver, so this guards the call order.
		assertTrue(entry.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		shadowOf(list).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}

	static String Text(SuikenEntry entry, int id) {
		return ((TextView)entry.findViewById(id)).getText().toString();
	}

	static void Enter(SuikenEntry entry, int id, String text) {
		((EditText)entry.findViewById(id)).setText(text);
	}

	/**
	 * A building's status follows its rooms: with any room still unread it shows as in progress,
	 * and once every room is read it shows as complete.
	 */
	static final List<String> SAMPLE_ROWS = List.of("001:メゾン水野 検針中", " 101 山田太郎 検針済", " 102 鈴木花子 未検針",
			" 103 佐藤次郎 未検針", "002:コーポ山田 検針完了", " 201 田中一郎 検針済");

	@Test
	public void startListsBuildingsAndRoomsWithStatus() throws Exception {
		DataFiles.Install();
		assertEquals(SAMPLE_ROWS, Rows(Start()));
	}

	@Test
	public void startWithoutSuikenDatShowsErrorAndEmptyListThenReloadReadsIt() throws Exception {
		// No data was installed, so SUIKEN.DAT is missing: the list shows a read-error toast and
		// no rows, and menu 0 later reads the file installed after.
		SuikenActivity activity = Start();
		assertEquals("Suiken.dat読み込みでエラー", ShadowToast.getTextOfLatestToast());
		assertTrue(Rows(activity).isEmpty());

		DataFiles.Install();
		shadowOf(activity).clickMenuItem(0);		// 再読込
		assertEquals(SAMPLE_ROWS, Rows(activity));
	}

	@Test
	public void failedReloadKeepsTheListedRoomsOpenable() throws Exception {
		DataFiles.Install();
		SuikenActivity activity = Start();
		// After the failed reload the rooms stay listed and open with their readings, so the list
		// keeps its last data rather than clearing.
		assertTrue(DataFiles.Suiken().delete());
		shadowOf(activity).clickMenuItem(0);		// 再読込
		assertEquals("Suiken.dat読み込みでエラー", ShadowToast.getTextOfLatestToast());
		assertEquals(SAMPLE_ROWS, Rows(activity));

		SuikenEntry entry = Tap(activity, 0, 2);
		assertEquals("103", Text(entry, R.id.room_name));
		assertEquals("432", Text(entry, R.id.current_value));
	}

	@Test
	public void saveWritesOnlyChangesAndExitSavesThem() throws Exception {
		DataFiles.Install();
		ActivityController<SuikenActivity> controller = Robolectric.buildActivity(SuikenActivity.class).setup();
		SuikenActivity activity = controller.get();
		assertTrue(DataFiles.Suiken().delete());
		// Deleting the file first shows that a save with no changes writes nothing.
		shadowOf(activity).clickMenuItem(1);		// 保存: nothing changed, nothing written
		assertFalse(DataFiles.Suiken().exists());

		SuikenEntry entry = Tap(activity, 0, 0);
		// The room's previous reading is 1230, so 1262 gives 32㎥ used, checked once a new list has
		// read the saved file.
		Enter(entry, R.id.current_value, "1262");
		entry.findViewById(R.id.close).performClick();
		Return(activity, entry);
		// Exit saves the changed room before finishing.
		shadowOf(activity).clickMenuItem(3);		// 終了
		assertTrue(activity.isFinishing());
		assertTrue(DataFiles.Suiken().exists());

		entry = Tap(Start(), 0, 0);
		assertEquals("1262", Text(entry, R.id.current_value));
		assertEquals("32㎥", Text(entry, R.id.used));
	}

	@Test
	public void savedFileReadsBackAsItWasRead() throws Exception {
		DataFiles.Install();
		byte[] before = Files.readAllBytes(DataFiles.Suiken().toPath());
		SuikenActivity activity = Start();
		SuikenEntry entry = Tap(activity, 0, 2);		// long notice and extra items
		entry.findViewById(R.id.close).performClick();
		Return(activity, entry);
		shadowOf(activity).clickMenuItem(1);		// 保存
		assertArrayEquals(before, Files.readAllBytes(DataFiles.Suiken().toPath()));
	}

	@Test
	public void closeAndBackKeyUpdateRoomAndBuildingRowsAndTheListSavesThem() throws Exception {
		DataFiles.Install();
		ActivityController<SuikenActivity> controller = Robolectric.buildActivity(SuikenActivity.class).setup();
		SuikenActivity activity = controller.get();

		// Calc then close marks room 102 read, yet the building stays in progress while room 103
		// is unread.
		SuikenEntry entry = Tap(activity, 0, 1);
		entry.findViewById(R.id.calc).performClick();
		entry.findViewById(R.id.close).performClick();
		Return(activity, entry);
		assertEquals(" 102 鈴木花子 検針済", Rows(activity).get(2));
		assertEquals("001:メゾン水野 検針中", Rows(activity).get(0));

		entry = Tap(activity, 0, 2);
		entry.findViewById(R.id.calc).performClick();
		Enter(entry, R.id.current_value, "440");
		// The back key returns the entry's result like the close button, with the reading entered
		// after calc.
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Return(activity, entry);
		assertEquals(" 103 佐藤次郎 検針済", Rows(activity).get(3));
		assertEquals("001:メゾン水野 検針完了", Rows(activity).get(0));

		// Destroying the list saves; a fresh list then reads both rooms back as read and the
		// building as complete.
		controller.pause().stop().destroy();		// closing the list saves
		activity = Start();
		assertEquals(List.of("001:メゾン水野 検針完了", " 101 山田太郎 検針済", " 102 鈴木花子 検針済",
				" 103 佐藤次郎 検針済", "002:コーポ山田 検針完了", " 201 田中一郎 検針済"), Rows(activity));
		entry = Tap(activity, 0, 2);
		assertEquals("440", Text(entry, R.id.current_value));
		// 1430 is the price calc computed for 432, before 440 was entered.
		assertEquals("1430円", Text(entry, R.id.upper_price));
	}

	@Test
	public void settingsMenuOpensSuikenSettings() throws Exception {
		DataFiles.Install();
		SuikenActivity activity = Start();
		// Menu 2 only starts SuikenSettings, checked through the started intent's class name.
		shadowOf(activity).clickMenuItem(2);		// 設定
		assertEquals(SuikenSettings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
