/*
 * Settings screen that shows and stores a staff name, a paper width and a print format in the
 * private preferences file named suiken. onResume fills the views from stored values and onPause
 * writes them back, so each visit starts from the last saved state. The close button only
 * finishes, which runs onPause and so saves. Paper width is stored as 80 or 58 and the format as 0
 * or 1.
 */
package jp.alvafen.suiken;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

public class SuikenSettings extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.settings);

		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences pref = getSharedPreferences("suiken", Context.MODE_PRIVATE);
		// EditTextに保存されている値を復元
		EditText tantou = (EditText)findViewById(R.id.tantou);
		String restoredText = pref.getString("tantou", "");
		tantou.setText(restoredText);

		RadioGroup paperWidth = (RadioGroup) findViewById(R.id.paper_width);
		// A missing value defaults to 80; any stored value other than 80 selects the 58 button.
		final long iPaperWidth = pref.getLong("Paper", 80);
		if(iPaperWidth == 80)
			paperWidth.check(R.id.width_80);
		else
			paperWidth.check(R.id.width_58);

		RadioGroup printFormat = (RadioGroup) findViewById(R.id.print_format);
		// A missing value defaults to 0; any other value selects the bill format.
		final long iPrintFormat = pref.getLong("Format", 0);
		if(iPrintFormat == 0)
			printFormat.check(R.id.format_suido);
		else
			printFormat.check(R.id.format_bill);
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences pref = getSharedPreferences("suiken", Context.MODE_PRIVATE);
		EditText tantou = (EditText) findViewById(R.id.tantou);
		SharedPreferences.Editor e = pref.edit();
		e.putString("tantou",tantou.getText().toString());

		long iPaperWidth = 80;
		RadioGroup paperWidth = (RadioGroup) findViewById(R.id.paper_width);
		// Anything but the 80 button, including no selection, is stored as 58.
		if(paperWidth.getCheckedRadioButtonId() != R.id.width_80)
			iPaperWidth = 58;
		e.putLong("Paper", iPaperWidth);

		// If neither format button is checked, the initial 0 is stored.
		long iPrintFormat = 0;
		RadioGroup printFormat = (RadioGroup) findViewById(R.id.print_format);
		if(printFormat.getCheckedRadioButtonId() == R.id.format_suido)
			iPrintFormat = 0;
		else if(printFormat.getCheckedRadioButtonId() == R.id.format_bill)
			iPrintFormat = 1;
		e.putLong("Format", iPrintFormat);
		// commit writes synchronously, so the values are saved before onPause returns.
		e.commit();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	private void ClearIME(View v) {
		InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
