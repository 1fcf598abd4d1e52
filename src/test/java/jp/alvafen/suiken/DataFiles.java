/*
 * Places the sample SUIKEN.DAT and CALC.DAT in a suiken folder on Robolectric's external storage,
 * replacing earlier copies. Install then sets CalcExpression's private m_bInit back to false and
 * empties m_rule, so the next Init reads the fresh copy rather than rules from an earlier test.
 */
package jp.alvafen.suiken;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Puts the stubs/data samples into suiken/ on external storage, as the office program would. */
class DataFiles {
	static File Dir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "suiken");
		// mkdirs makes the folder if absent, so Dir works before anything is installed.
		dir.mkdirs();
		return dir;
	}

	static File Suiken() {
		return new File(Dir(), "SUIKEN.DAT");
	}

	static void Install() throws Exception {
		for (String name : new String[] {"SUIKEN.DAT", "CALC.DAT"}) {
			Files.copy(new File("stubs/data", name).toPath(), new File(Dir(), name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// CalcExpression loads CALC.DAT once per process: let it read this test's copy
		CalcExpression ex = CalcExpression.getInstance();
		Field init = CalcExpression.class.getDeclaredField("m_bInit");
		init.setAccessible(true);
		init.setBoolean(ex, false);
		ex.m_rule.clear();
	}
}
