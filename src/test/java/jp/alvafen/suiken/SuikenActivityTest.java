package jp.alvafen.suiken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuikenActivityTest {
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
		return map.get("Name") + " " + map.get("Status");
	}

	@Test
	public void startListsBuildingsAndRoomsWithStatus() throws Exception {
		DataFiles.Install();
		SuikenActivity activity = Robolectric.buildActivity(SuikenActivity.class).setup().get();
		assertEquals(List.of("001:メゾン水野 検針中", " 101 山田太郎 検針済", " 102 鈴木花子 未検針",
				" 103 佐藤次郎 未検針", "002:コーポ山田 検針完了", " 201 田中一郎 検針済"), Rows(activity));
	}

	@Test
	public void startWithoutSuikenDatShowsErrorAndEmptyList() {
		SuikenActivity activity = Robolectric.buildActivity(SuikenActivity.class).setup().get();
		assertEquals("Suiken.dat読み込みでエラー", ShadowToast.getTextOfLatestToast());
		assertTrue(Rows(activity).isEmpty());
	}
}
