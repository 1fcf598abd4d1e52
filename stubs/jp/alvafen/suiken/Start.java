/*
 * The app's start under Robolectric, its host here: copies a data folder (stubs/data, or the
 * one named by -Ddata=...) into suiken/ on external storage, starts SuikenActivity as the
 * launcher would, prints each building and room row it shows, and saves the window to
 * target/suiken.png. Run by the README's start command, not by the tests.
 */
package jp.alvafen.suiken;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "suiken");
		dir.mkdirs();
		for (File f : new File(System.getProperty("data", "stubs/data")).listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SuikenActivity activity = Robolectric.buildActivity(SuikenActivity.class).setup().get();
		ExpandableListAdapter adapter = activity.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			Print("", adapter.getGroup(i));
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				Print("    ", adapter.getChild(i, j));
			}
			activity.getExpandableListView().expandGroup(i);
		}
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/suiken.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved to target/suiken.png");
	}

	private static void Print(String indent, Object row) {
		Map<?, ?> map = (Map<?, ?>)row;
		System.out.println(indent + map.get("Name") + "  [" + map.get("Status") + "]");
	}
}
