/*
 * Shows one customer's water meter record, lets the user edit the reading date, meter value and
 * memo, prices the usage with the upper and lower water formulas, and prints a bill on a Bluetooth
 * printer. LoadParam copies the launching intent's extras into static fields. UpdateData(false)
 * pushes those fields to the views, and UpdateData(true) reads the edited ones back. Close and
 * back return them as the activity result through SaveData. Printing runs in MyAsyncTask, which
 * opens the port, draws every section onto one bitmap in PrepareImage and sends it to the printer
 * one 24-row band at a time.
 */
package jp.alvafen.suiken;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.alvafen.cparser.CParser;

/**
 * The record lives in static fields, so every instance of this activity shares it until the next
 * LoadParam overwrites it.
 */
public class SuikenEntry extends Activity {
	private static final int Menu_Upper_Setting = 0;
	private static final int Menu_Lower_Setting = 1;
	/**
	 * Formula engine from CalcExpression.getInstance(), initialised in onCreate before the first
	 * UpdateData(false), which needs it for the formula descriptions.
	 */
	static CalcExpression m_ex;
	static int m_iBuildID;
	static int m_iCustID;
	static String m_szApartName;
	static String m_szAddress;
	static String m_szRoomNumber;
	static String m_szCustName;
	static String m_szSuidoNumber;
	static String m_szMeterNumber;
	static int m_iWaterSpec;
	/**
	 * Status bits returned to the caller: 0x01 is set after a successful price calculation and
	 * 0x02 as soon as a print opens the printer.
	 */
	static byte m_bStatus;
	static short m_check_year;
	static short m_check_month;
	static short m_check_day;
	static short m_prev_year;
	static short m_prev_month;
	static short m_prev_day;
	static short m_iCurrentValue;
	static short m_iPrevValue;
	/**
	 * Current minus previous meter value, narrowed to short. It is recomputed in LoadParam and
	 * UpdateData(true) and set to 0 by the clear button.
	 */
	static short m_iUsed;
	/**
	 * Usage of the previous period. The calc button warns when the new usage is at least twice
	 * this.
	 */
	static short m_iOldUsed;
	static int m_iUpperPrice;
	static int m_iLowerPrice;
	static String m_szWaterCalc;
	static String m_szUnderWaterCalc;
	static String m_szWaterCalcDescription;
	static String m_szUnderWaterCalcDescription;
	static String m_szInformation;
	/**
	 * Open printer port, or null. Connect fills it, Disconnect releases and clears it, and a print
	 * reuses it if it is already open.
	 */
	StarIOPort m_port;
	/**
	 * True from a print task's onPreExecute until it ends. Close, back and print do nothing while
	 * it is set.
	 */
	boolean m_bInPrint;
	
	private Context context;
	private Button m_printButton;
	
	/**
	 * Extra bill lines from the extras, used only by the itemised sum section of the printout.
	 */
	private ArrayList<Item> m_items = new ArrayList<Item>();
	
	/**
	 * Returns the formula name to run. A name ending in '2' is rewritten to end in '1' when the
	 * check date falls less than one month after the previous reading. An empty name is returned
	 * unchanged.
	 */
	private String GetRealExpression(String szExpression) {
		if (szExpression.equals("")) {
			szExpression = "";
		} else {
			if (szExpression.charAt(szExpression.length()-1) == '2') { //if 特殊(2ヶ月に1回の記録)
				Calendar prev = Calendar.getInstance();
				prev.set(m_prev_year, m_prev_month-1, m_prev_day, 0, 0, 0);
				Calendar today = Calendar.getInstance();
				today.set(m_check_year, m_check_month-1, m_check_day, 0, 0, 0);
				prev.add(Calendar.MONTH, 1);
				// With a previous reading on the 10th and a check on the 5th of the next month,
				// prev plus one month is the 10th, which is later than today, so "X2" becomes
				// "X1".
				if (prev.compareTo(today) > 0) {
					//if 同月 的な
					szExpression = szExpression.substring(0, szExpression.length()-1) + "1";
				}
			}
		}
		return szExpression;
	}
	
	
	/**
	 * Returns false when too many days have passed since the previous reading for the given
	 * formula. The limit is 40 days when its last character is "1" and 70 days otherwise. The name
	 * must not be empty, because its last character is read.
	 */
	private boolean CheckMoreThanTwoMonth(String szExpression) {
		boolean bReturn = true;
		Calendar prev = Calendar.getInstance();
		prev.set(m_prev_year, m_prev_month-1, m_prev_day, 0, 0, 0);
		Calendar today = Calendar.getInstance();
		today.set(m_check_year, m_check_month-1, m_check_day, 0, 0, 0);
		// Whole days, truncated by integer division. For example, 45 days gives false for a name
		// ending in "1" and true for any other name.
		long days = (today.getTimeInMillis()-prev.getTimeInMillis()) / (1000 * 60 * 60 * 24);
		//末尾が1の計算式は40日以上、それ以外は70日以上で警告
		if (szExpression.substring(szExpression.length()-1).equals("1")) {
			if (days >= 40) {
				bReturn = false;
			}
		} else {
			if (days >= 70) {
				bReturn = false;
			}
		}
		return bReturn;
	}
	
	/**
	 * Reads the record from the launching intent's extras, which must be present. A missing number
	 * key reads as 0 and a missing string key as null.
	 */
	private void LoadParam() {
		Bundle extra = getIntent().getExtras();
		m_iBuildID = extra.getInt("build-id");
		m_iCustID = extra.getInt("room-id");
		m_szApartName = extra.getString("apart");
		m_szAddress = extra.getString("address");
		m_szRoomNumber = extra.getString("room");
		m_szCustName = extra.getString("name");
		m_bStatus = extra.getByte("status");
		m_szSuidoNumber = extra.getString("suido-number");
		m_szMeterNumber = extra.getString("meter-number");
		m_iWaterSpec = extra.getShort("spec");
		m_check_year = extra.getShort("yy");
		m_check_month = extra.getShort("mm");
		m_check_day = extra.getShort("dd");
		m_prev_year = extra.getShort("prev-yy");
		m_prev_month = extra.getShort("prev-mm");
		m_prev_day = extra.getShort("prev-dd");
		m_iCurrentValue = extra.getShort("curr-val");
		m_iPrevValue = extra.getShort("prev-val");
		// Usage is derived here, not passed in. For example, 130 current and 100 previous gives
		// 30.
		m_iUsed = (short)(m_iCurrentValue - m_iPrevValue);
		m_iOldUsed = extra.getShort("old-used");
		m_iUpperPrice = extra.getInt("money1");
		m_iLowerPrice = extra.getInt("money2");
		m_szWaterCalc = extra.getString("func1");
		m_szUnderWaterCalc = extra.getString("func2");
		m_szInformation = extra.getString("information");
		
		// Items are numbered from 1 in the keys item_1/value_1 to item_n/value_n. A size of 0 or a
		// missing size adds none.
		int iSize = extra.getInt("item-size");
		for (int i = 1; i <= iSize; ++i) {
			String szItemName = String.format("item_%d", i);
			String szItemValue = String.format("value_%d", i);
			Item item = new Item();
			item.m_szName = extra.getString(szItemName);
			item.m_iValue = extra.getInt(szItemValue);
			m_items.add(item);
		}
	}

	/**
	 * With false, the static fields are shown in the views. With true, the date, meter reading and
	 * memo are read back from the views. It returns false when the date is not in yyyy-MM-dd form
	 * or the meter reading is not a number, and in that case no fields after it are updated.
	 */
	private boolean UpdateData(boolean bSave) {
		if (! bSave) {
			TextView apartName = (TextView)this.findViewById(R.id.apart_name);
			apartName.setText(m_szApartName);
			TextView address = (TextView)this.findViewById(R.id.address);
			address.setText(m_szAddress);
			TextView roomNumber = (TextView)this.findViewById(R.id.room_name);
			roomNumber.setText(m_szRoomNumber);
			TextView cust = (TextView)this.findViewById(R.id.cust_name);
			cust.setText(m_szCustName);
			TextView suidoNumber = (TextView)this.findViewById(R.id.suido_number);
			suidoNumber.setText(m_szSuidoNumber);
			TextView meterNumber = (TextView)this.findViewById(R.id.meter_number);
			meterNumber.setText(m_szMeterNumber);
			EditText checkDate = (EditText)this.findViewById(R.id.check_date);
			String szDate = String.format("%04d-%02d-%02d", m_check_year, m_check_month, m_check_day);
			checkDate.setText(szDate);
			TextView prevDate = (TextView)this.findViewById(R.id.prev_date);
			String szPrevDate = String.format("%04d-%02d-%02d", m_prev_year, m_prev_month, m_prev_day);
			prevDate.setText(szPrevDate);
			EditText curVal = (EditText)this.findViewById(R.id.current_value);
			curVal.setText(String.valueOf(m_iCurrentValue));
			TextView prevVal = (TextView)this.findViewById(R.id.prev_value);
			prevVal.setText(String.valueOf(m_iPrevValue));
			TextView used = (TextView)this.findViewById(R.id.used);
			used.setText(String.valueOf(m_iUsed) + "㎥");
			TextView oldUsed = (TextView)this.findViewById(R.id.old_used);
			oldUsed.setText(String.valueOf(m_iOldUsed) + "㎥");
			TextView upperPrice = (TextView)this.findViewById(R.id.upper_price);
			upperPrice.setText(String.valueOf(m_iUpperPrice) + "円");
			TextView lowerPrice = (TextView)this.findViewById(R.id.lower_price);
			lowerPrice.setText(String.valueOf(m_iLowerPrice) + "円");
			TextView sumPrice = (TextView)this.findViewById(R.id.sum_price);
			sumPrice.setText(String.valueOf(m_iUpperPrice + m_iLowerPrice) + "円");
			EditText information = (EditText)this.findViewById(R.id.information);
			information.setText(m_szInformation);
			
			String szExpression = GetRealExpression(m_szWaterCalc);
			TextView waterDesc = (TextView)this.findViewById(R.id.water_calc_description);
			waterDesc.setText(m_ex.GetDescription(szExpression));
			szExpression = GetRealExpression(m_szUnderWaterCalc);
			TextView underDesc = (TextView)this.findViewById(R.id.under_water_calc_description);
			underDesc.setText(m_ex.GetDescription(szExpression));
			
		} else {
			// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
			// into a later date instead of failing. Only text that does not match the pattern
			// reaches the toast.
			EditText checkDate = (EditText)this.findViewById(R.id.check_date);
			String szCheckDate = checkDate.getText().toString();
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = date_format.parse(szCheckDate);
				// Date keeps the year as an offset from 1900 and the month from 0, so both are
				// shifted back to calendar values.
				m_check_year = (short)(date.getYear() + 1900);
				m_check_month = (short)(date.getMonth() +1);
				m_check_day = (short)(date.getDate());
			} catch (ParseException e) {
				Toast.makeText(getApplicationContext(), "日付の形式が正しくありません", 5000).show();
				return false;
			}
			EditText curVal = (EditText)this.findViewById(R.id.current_value);
			// Values beyond the short range wrap.
			try {
				m_iCurrentValue = (short)Integer.parseInt(curVal.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(getApplicationContext(), "メーター値の形式が正しくありません", 5000).show();
				return false;
			}
			// Usage follows the edited reading at once. A reading below the previous one, such as
			// 90 against 100, gives -10, which the calc button rejects.
			m_iUsed = (short)(m_iCurrentValue - m_iPrevValue);
			EditText information = (EditText)this.findViewById(R.id.information);
			m_szInformation = information.getText().toString();
		}
		return true;
		
	}
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.entry);
        context = this;
        // Order matters: the engine and the record must be ready before UpdateData(false) fills
        // the views.
        m_ex = CalcExpression.getInstance();
        m_ex.Init();
        m_port = null;
        LoadParam();
        UpdateData(false);
        m_bInPrint = false;
        Button close = (Button)this.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is ignored while printing. UpdateData's result is not checked, so a bad
				// date or meter reading still closes with the earlier one.
				UpdateData(true);
				if (! m_bInPrint) {
					SaveData();
					finish();
				}
			}
        });
        // Before pricing, the handler reads the views and then checks in turn. It asks for the
        // upper formula, then the lower formula, if either is empty. It reports names the engine
        // does not know, rejects negative usage, and warns on too long an interval. Only the last
        // branch computes prices.
        Button calc = (Button)this.findViewById(R.id.calc);
        calc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearIME(v);
				UpdateData(true);
				// The request code 0 or 1 tells onActivityResult which formula the picked
				// expression replaces.
				if (m_szWaterCalc.equals("")) {
					Intent intent = new Intent(SuikenEntry.this, SelectCalc.class);
					intent.putExtra("build-id", m_iBuildID);
					intent.putExtra("room-id", m_iCustID);
					intent.putExtra("which", 0);
					intent.putExtra("Title", "上水道の計算式を指定してください");
					startActivityForResult(intent, 0);
				} else if (m_szUnderWaterCalc.equals("")) {
					Intent intent = new Intent(SuikenEntry.this, SelectCalc.class);
					intent.putExtra("build-id", m_iBuildID);
					intent.putExtra("room-id", m_iCustID);
					intent.putExtra("which", 1);
					intent.putExtra("Title", "下水道の計算式を指定してください");
					startActivityForResult(intent, 1);
				} else if (! m_ex.Find(m_szWaterCalc) ||
							! m_ex.Find(m_szUnderWaterCalc)) {
					String szExpression = "計算式";
					if (! m_ex.Find(m_szWaterCalc)) {
						szExpression += m_szWaterCalc;
					}
					if (! m_ex.Find(m_szUnderWaterCalc)) {
						szExpression += m_szUnderWaterCalc;
					}
					szExpression += "が見つかりません";
					showDialog(SuikenEntry.this, "水検くん:エラー", szExpression);	
				} else {
					// Negative usage and too many days stop the calculation. The doubling check
					// below only shows a dialog and pricing still goes ahead.
					if (m_iUsed < 0) {
						showDialog(SuikenEntry.this, "水検くん：エラー", "使用水量がマイナスです");	
					} else if (! CheckMoreThanTwoMonth(m_szWaterCalc)) {
						showDialog(SuikenEntry.this, "水検くん：警告", "前回検針日からの日数が多過ぎます。");
					} else {
						// With a previous usage of 0, any usage, including 0, triggers this
						// warning. With a previous usage of 10, a usage of 20 does.
						if (m_iUsed >= m_iOldUsed * 2) {
							showDialog(SuikenEntry.this, "水検くん：警告", "使用量が前回に比べて２倍以上です。");
						}
						// A formula that fails, or a usage past the end of a table, leaves both prices
						// and the status as they were.
						String szExpression1 = GetRealExpression(m_szWaterCalc);
						String szExpression2 = GetRealExpression(m_szUnderWaterCalc);
						try {
							int iUpperPrice = m_ex.Run(szExpression1, m_iUsed, m_iWaterSpec);
							m_iLowerPrice = m_ex.Run(szExpression2, m_iUsed, m_iWaterSpec);
							m_iUpperPrice = iUpperPrice;
						} catch (CParser.CParserException e) {
							showDialog(SuikenEntry.this, "水検くん：エラー", "計算式の実行でエラーが発生しました：" + e.m_szErrorMsg);
							return;
						} catch (IndexOutOfBoundsException e) {
							showDialog(SuikenEntry.this, "水検くん：エラー", "使用水量が料金表の範囲を超えています");
							return;
						}
						// The status bit and refreshed views follow only a run where both formulas
						// succeeded.
						m_bStatus |= 0x01;
						UpdateData(false);
					}
				}
			}
        });
        // Starts a new period when the check date is not today. The check date becomes the
        // previous date, today becomes the check date, the last usage becomes the old usage, and
        // the reading becomes the previous reading. Prices are zeroed. Nothing happens if the
        // edited date or reading fails to parse.
        Button clear = (Button)this.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearIME(v);
				if (UpdateData(true)) {
					Date today = new Date();
					short iYear = (short)(today.getYear() + 1900);
					short iMonth = (short)(today.getMonth() + 1);
					short iDay = (short)today.getDate();
					// A record already dated today is left alone, so pressing clear twice on the
					// same day cannot shift the previous values a second time.
					if (! (m_check_year == iYear && m_check_month == iMonth && m_check_day == iDay)) {
						m_prev_year = m_check_year;
						m_prev_month = m_check_month;
						m_prev_day = m_check_day;
						m_check_year = iYear;
						m_check_month = iMonth;
						m_check_day = iDay;
						// For example, previous 100 and current 130 become old usage 30, previous
						// 130, current still 130 and usage 0.
						m_iOldUsed = (short)(m_iCurrentValue - m_iPrevValue);
						m_iPrevValue = m_iCurrentValue;
						m_iUsed = 0;
						m_iUpperPrice = 0;
						m_iLowerPrice = 0;
						UpdateData(false);
					}
				}
			}
        });
        m_printButton = (Button)this.findViewById(R.id.print);
        m_printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearIME(v);
				EditText information = (EditText)SuikenEntry.this.findViewById(R.id.information);
				m_szInformation = information.getText().toString();
				// DrawBill only starts the background task and returns at once, so the button is
				// enabled again immediately. m_bInPrint, set as the task starts, is what blocks a
				// second print while one is running.
				if (! m_bInPrint) {
					m_printButton.setEnabled(false);
					DrawBill();
					m_printButton.setEnabled(true);
				}
			}
        });
    }
    /**
     * Releases the printer port before the activity goes away.
     */
    @Override
    protected void onDestroy() {
	    Disconnect();
    	super.onDestroy();
    }
    
	/**
	 * Two menu entries open the formula picker, one for the upper formula and one for the lower
	 * formula.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, Menu_Upper_Setting, Menu.NONE, "上水道計算式");
		menu.add(1, Menu_Lower_Setting, 1, "下水道計算式");
		return true;
	}
	
	/**
	 * Same launches as in the calc button. Item id 0 or 1 maps to request code 0 or 1.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch (item.getItemId()) {
	    case Menu_Upper_Setting:
	    	{
				Intent intent = new Intent(SuikenEntry.this, SelectCalc.class);
				intent.putExtra("build-id", m_iBuildID);
				intent.putExtra("room-id", m_iCustID);
				intent.putExtra("which", 0);
				intent.putExtra("Title", "上水道の計算式を指定してください");
				startActivityForResult(intent, 0);
	    	}
		    break;
	    case Menu_Lower_Setting:
	    	{
				Intent intent = new Intent(SuikenEntry.this, SelectCalc.class);
				intent.putExtra("build-id", m_iBuildID);
				intent.putExtra("room-id", m_iCustID);
				intent.putExtra("which", 1);
				intent.putExtra("Title", "下水道の計算式を指定してください");
				startActivityForResult(intent, 1);
	    	}
		    break;
	    }
	    return true;
	}

	/**
	 * Puts the record back into an intent as the OK result and finishes. The description strings,
	 * memo and items are not included.
	 */
	private void SaveData() {
		Intent intent = new Intent(this, SuikenActivity.class);
		intent.putExtra("build-id", m_iBuildID);
		intent.putExtra("room-id", m_iCustID);
		intent.putExtra("status", m_bStatus);
		intent.putExtra("yy", m_check_year);
		intent.putExtra("mm", m_check_month);
		intent.putExtra("dd", m_check_day);
		intent.putExtra("prev-yy", m_prev_year);
		intent.putExtra("prev-mm", m_prev_month);
		intent.putExtra("prev-dd", m_prev_day);
		intent.putExtra("curr-val", m_iCurrentValue);
		intent.putExtra("prev-val", m_iPrevValue);
		intent.putExtra("old_used", m_iOldUsed);
		intent.putExtra("money1", m_iUpperPrice);
		intent.putExtra("money2", m_iLowerPrice);
		setResult(RESULT_OK, intent);
		finish();
	}	
	
	/**
	 * Hides the soft keyboard shown for the window of the tapped view.
	 */
	private void ClearIME(View v){
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Static helper that takes the activity explicitly, so anonymous listeners pass
	 * SuikenEntry.this. OK only dismisses and sets RESULT_OK without data.
	 */
	private static void showDialog(final Activity activity, String szTitle, String szText)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(szTitle);
		ad.setMessage(szText);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.setResult(RESULT_OK);
			}
		});
		ad.create();
		ad.show();
	}
	/**
	 * A cancelled pick keeps the old formula. On OK the returned "expression" replaces the upper
	 * formula for request 0 or the lower formula for request 1, and the views are refreshed so the
	 * new description shows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				m_szWaterCalc = data.getStringExtra("expression");
				UpdateData(false);
			} else if (requestCode == 1) {
				m_szUnderWaterCalc = data.getStringExtra("expression");
				UpdateData(false);
			}
		}
	}
	
	/**
	 * Back reads the views and saves, as close does, unless a print is running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     if (keyCode == KeyEvent.KEYCODE_BACK && ! m_bInPrint) {
	          UpdateData(true);
	          SaveData();
	     }
	     return false;
	}

	private void DrawBill() {
		// The task opens the printer, off the UI thread, before it prints.
		MyAsyncTask task = new MyAsyncTask(this);
		task.execute();
	}
	
	public void Connect(final Context context, String portName, String portSettings) {
		try {
			// The 10000 ms value is the open timeout passed to StarIOPort. The 500 ms pause
			// follows a successful open. On failure m_port stays null, so the task prints
			// nothing.
			m_port = StarIOPort.getPort(portName, portSettings, 10000);
			try {
				Thread.sleep(500);
			} catch(InterruptedException e) {
			}
		} catch(StarIOPortException e) {
			// Connect runs on the print task's thread, and the dialog needs the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setNegativeButton("Ok", null);
					AlertDialog alert = dialog.create();
					alert.setTitle("プリンタ接続エラー");
					alert.setMessage("携帯電話の無線設定のBluetoothを一旦オフにして，再度オンにしてください。");
					alert.show();
				}
			});
			m_port = null;
		}
	}
	
	/**
	 * A release error is ignored. The field is still cleared so the next print reopens the port.
	 */
	public void Disconnect() {
		if (m_port != null) {
			try {
				StarIOPort.releasePort(m_port);
			} catch(StarIOPortException e) {
			}
			m_port = null;
		}
	}

	/**
	 * Runs one print. Its fields hold the paper settings, the measured layout sizes, the bitmap
	 * being drawn and the port used for this print.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, Integer> {
		Context m_context;
		ProgressDialog m_progress;
		int m_iWidth;
		int m_iHeight;
		String m_szTantou;
		long m_iPaperWidth;
		long m_iPrintFormat;
        Canvas m_canvas;
        Bitmap m_bitmap;
        float m_iNormalSize;
        float m_iLargeSize;
        float m_iTabPos1;
        float m_iLineWidth;
        Bitmap m_logo;
        StarIOPort m_printPort;

        public MyAsyncTask(Context context) {
            m_context = context;
        }
        @Override
        protected void onPreExecute() {
        	// This flag blocks close, back-save and print until the 7-second wait after the print
        	// has passed. It is set here, on the UI thread as the task starts, so a second tap
        	// already sees it.
        	m_bInPrint = true;
            m_progress = new ProgressDialog(m_context);
            m_progress.setTitle("印刷");
            m_progress.setMessage("印刷中...");
            m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_progress.setCancelable(true);
            m_progress.setMax(100);
            m_progress.setProgress(0);
            m_progress.show();
        }
        @Override
        protected Integer doInBackground(String... params) {
        	if (m_port == null) {
        		Connect(context, "BT:", "mini");
        	}
        	// The task keeps its own reference, so a Disconnect from onDestroy cannot clear it
        	// mid-print: writes to the released port fail and end the print.
        	m_printPort = m_port;
        	if (m_printPort == null) {
        		m_bInPrint = false;
        		return 0;
        	}
        	// Bit 0x02 is set as soon as the printer is open, before the print has finished.
        	m_bStatus |= 0x02;
        	PrepareImage();
        	// The bitmap height is a multiple of 24, so iMax equals the loop's band count. For
        	// example, a 1008-row image gives 42 bands.
        	long iMax = m_bitmap.getHeight() / 24;
        	int iStep = 0;
        	for (int z=0; z<(m_bitmap.getHeight()-(m_bitmap.getHeight() % 24))/24; ++z) {
        		if (isCancelled()) {
        			break;
        		}
        		try {
        			// Progress is published before each band, so with 42 bands it goes 0, 2, 4 and
        			// so on up to 97 and never reaches 100 inside the loop.
        			long l = ((long)iStep * 100) / iMax;
            		publishProgress((int)l);
        			PrintBitmap(m_context, z);
				} catch (StarIOPortException e) {
	            	ShowToast(e.getMessage());
					break;
				}
        		++iStep;
        	}
        	// A fixed command follows the bands even when the loop stopped early. A failure here
        	// is only toasted.
        	byte[] command = new byte[] {0x1b, 0x33, 0x18, 0x0a, 0x0a, 0x0a, 0x0a};
        	try {
				m_printPort.writePort(command, 0, command.length);
			} catch (StarIOPortException e) {
            	ShowToast(e.getMessage());
			}
            try {
            	Thread.sleep(7000);
            } catch (InterruptedException e) {
            }
        	m_bInPrint = false;
            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            m_progress.setProgress(values[0]);
        }
        @Override
        protected void onPostExecute(Integer result) {
            m_progress.dismiss();
        }
        /**
         * Runs instead of onPostExecute when the task was cancelled, so the dialog is dismissed
         * here as well.
         */
        @Override
        protected void onCancelled() {
        	Toast.makeText(m_context, "中止しました", Toast.LENGTH_SHORT).show();
            m_progress.dismiss();
        }
        /**
         * Toasts need the UI thread, and doInBackground runs on the task's own thread.
         */
        private void ShowToast(final String szText) {
        	runOnUiThread(new Runnable() {
        		public void run() {
        			Toast.makeText(m_context, szText, Toast.LENGTH_SHORT).show();
        		}
        	});
        }
        
    	/**
    	 * Appends every byte of newData to the list in order, boxing each one.
    	 */
    	public void AddRange(ArrayList<Byte> array, byte[] newData) {
    		for (int i=0; i<newData.length; ++i) {
    			array.add(newData[i]);
    		}
    	}
        /**
         * Sends band z, image rows z*24 to z*24+23, as one command. A header carries the bitmap
         * width, then three bytes for each pixel column cover 8 rows each, with the top row in bit
         * 0x80. The command ends with 0x0a.
         */
        public void PrintBitmap(Context context, int z)
        		throws StarIOPortException {
        	byte command[];
        	ArrayList<Byte> byteList = new ArrayList<Byte>();
        	int i, j, k, by, bt, b24;
        	b24 = 0;
        	byte imagestarting[] = new byte[] {
        		0x1b, 0x2a, 0x21, 0, 0
        	};
        	int bx = m_bitmap.getWidth();
        	byteList.clear();
        	// Band 0 and the last band get an extra 3-byte prefix. For the last band its third
        	// byte becomes the real layout height modulo 24, and the prefix is left out when that
        	// is 0. For example, a height of 1000 gives 16.
        	if (z == 0) {
        		byte pitch[] = new byte[] {
        			0x1b, 0x33, 0x18
        		};
            	AddRange(byteList, pitch);
        	} else if (z == m_bitmap.getHeight()/24-1) {
        		byte pitch[] = new byte[] {
        			0x1b, 0x33, 0x18
        		};
        		pitch[2] = (byte)(m_iHeight % 24);
        		if (pitch[2] != 0) {
	            	AddRange(byteList, pitch);
        		}
        	}
        	// The width goes in as low byte then high byte. For 578 dots that is 66 and 2.
        	i = bx % 256;
        	j = bx / 256;
        	imagestarting[3] = (byte)i;
        	imagestarting[4] = (byte)j;
        	AddRange(byteList, imagestarting);
        	for (i=0; i<bx; ++i) {
        		for (by=0; by<3; ++by) {
        			b24 = 0;
        			k = 0x80;
        			for (bt=0; bt<8; ++bt) {
        				int x = i;
        				int y = z * 24 + (by * 8) + bt; 
        				// White reads back as 0xFFFFFFFF, which is -1, so any other colour,
        				// including grey anti-aliased edges, prints as a dot.
        				if (m_bitmap.getPixel(x, y) != -1) {
        					b24 |= k;
        				}
        				k >>= 1;
        			}
        			byteList.add((byte)b24);
        		}
        	}
        	byteList.add((byte)0x0a);
        	command = new byte[byteList.size()];
        	for (i=0; i<byteList.size(); ++i) {
        		command[i] = byteList.get(i);
        	}
        	m_printPort.writePort(command, 0, command.length);
        }
        /**
         * Height of the header: three normal rows and one large row, each with a space above and
         * below.
         */
        private float CalcHeaderSize() {
        	return (m_iNormalHeight+(m_iSpace*2)) * 3 +
        			(m_iLargeHeight+(m_iSpace*2)) * 1;
        }
        /**
         * Always drawn first from y=0, so startY is not used. A blank normal row sits above the
         * title. Format 1 draws only the title but advances y by the same amounts, so the result
         * is 3N+L+8s, which equals CalcHeaderSize().
         */
        private float DrawHeader(float startY) {
        	float y;
        	y = m_iNormalHeight + m_iSpace * 2;
        	y = y + m_iSpace;
        	if (m_iPrintFormat == 0) {
        		MyDrawTextCenter("※ ご使用水道量のお知らせ ※", 0, y, m_iWidth, m_iLargeSize);
        	} else {
        		MyDrawTextCenter("請　求　書", 0, y, m_iWidth, m_iLargeSize);
        	}
            
        	y = y + m_iLargeHeight + m_iSpace;
        	String szKoukei = "口径：";
        	// A calibre of 0 prints the label without a number.
        	if (m_iWaterSpec != 0) {
        		szKoukei += String.format("%d㎜", m_iWaterSpec);
        	}
        	y = y + m_iSpace;
        	if (m_iPrintFormat == 0) {
        		MyDrawTextRight(szKoukei, m_iWidth - 10, y, m_iNormalSize);
        	}
        	
        	y = y + m_iNormalHeight + m_iSpace;
        	String szKenshinbi = "　検針日：";
        	String szDate = String.format("%04d年%02d月%02d日", m_check_year, m_check_month, m_check_day);
        	szKenshinbi += szDate;
        	y = y + m_iSpace;
        	if (m_iPrintFormat == 0) {
        		MyDrawTextLeft(szKenshinbi, 0, y, m_iWidth, m_iNormalSize);
        	}
        	y = y + m_iNormalHeight + m_iSpace;
        	return y;
        }
        /**
         * Height of the address box: two borders with their gaps plus three normal rows.
         */
        private float CalcAddressSize() {
        	return (m_iLineWidth+(m_iSpaceKsen*2)) * 2 +
        			(m_iNormalHeight+(m_iSpace*2)) * 3;
        }
        /**
         * Draws a rounded box holding the address, the building name with room number, and the
         * customer name followed by 様. It returns startY plus exactly CalcAddressSize().
         */
        private float DrawAddress(float startY) {
        	float y;
        	float iSizeY = m_iSpaceKsen*2 + m_iLineWidth*2 + m_iNormalHeight*3 + m_iSpace*6;
        	Paint paint = new Paint();
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(m_iLineWidth);
        	y = startY + m_iSpaceKsen;
        	RectF rect = new RectF(0, y, m_iWidth-1 - m_iLineWidth, y+iSizeY);
        	m_canvas.drawRoundRect(rect, 10, 10, paint);
        	y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
        	paint.setTextSize(m_iNormalSize);
        	// m_iTabPos1 is set only here and used as the left margin by the detail, sum, memo and
        	// inspector sections, so this section must be drawn before them.
        	m_iTabPos1 = paint.measureText(" ");
        	float iTab2 = paint.measureText("□□□");
        	MyDrawTextLeft("住所：", m_iTabPos1, y, m_iWidth-m_iTabPos1, m_iNormalSize);
        	MyDrawTextLeft(m_szAddress, iTab2, y, m_iWidth-m_iTabPos1, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpace;
        	String szAddress2 = m_szApartName;
        	szAddress2 += " ";
        	szAddress2 += m_szRoomNumber;
        	MyDrawTextLeft(szAddress2, iTab2, y, m_iWidth-m_iTabPos1, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpace;
        	MyDrawTextLeft("氏名：", m_iTabPos1, y, m_iWidth-m_iTabPos1-4, m_iNormalSize);
        	MyDrawTextLeft(m_szCustName, iTab2, y, m_iWidth-m_iTabPos1-4, m_iNormalSize);
        	MyDrawTextRight("様", m_iWidth-m_iTabPos1-4, y, m_iNormalSize);
        	return startY + iSizeY + m_iSpaceKsen*2;
        }

        /**
         * Height of the detail box: seven ruled rows, plus an eighth for the combined water total
         * in format 1.
         */
        private float CalcDetailSize() {
        	float y = (m_iLineWidth+(m_iSpaceKsen*2)) * 7 +
        			(m_iNormalHeight+(m_iSpace*2)) * 7;
        	if (m_iPrintFormat == 1) {
        		y += (m_iLineWidth+(m_iSpaceKsen*2)) * 1 +
        				(m_iNormalHeight+(m_iSpace*2)) * 1;
        	}
        	return y;
        }
        /**
         * Draws the period line, the column headings, the previous and current reading rows, and
         * the upper and lower prices. The box height comes from CalcDetailSize(), so the two must
         * change together.
         */
        private float DrawDetail(float startY) {
        	float y;
        	float iSizeY = CalcDetailSize() - m_iSpaceKsen*2;
        	y = startY + m_iSpaceKsen;
        	Paint paint = new Paint();
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(m_iLineWidth);
        	RectF rect = new RectF(0, y, m_iWidth-1 - m_iLineWidth, y+iSizeY);
        	m_canvas.drawRoundRect(rect, 10, 10, paint);
        	float iEnd = y + iSizeY;
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
        	String szDate = "ご利用期間　";
        	if (m_iPrintFormat == 1) {	
            	szDate = "水道利用期間　";
        	}
        	szDate += String.format("%04d年%02d月%2d日～ %04d年%02d月%02d日",
        							m_prev_year, m_prev_month, m_prev_day,
        							m_check_year, m_check_month, m_check_day);
			MyDrawTextLeft(szDate, m_iTabPos1, y, m_iWidth-m_iTabPos1, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpaceKsen;
			m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
			// Column edges are fractions of a 74-unit scale. At 578 dots the right edges are about
			// 98, 207, 383 and 523.
			float iPos1 = (float)(m_iWidth * 12.5/74.0);
			float iPos2 = (float)(m_iWidth * 26.5/74.0);
			float iPos3 = (float)(m_iWidth * 49.0/74.0);
			float iPos4 = (float)(m_iWidth * 67.0/74.0);
			MyDrawTextRight("検針日", iPos2, y, m_iNormalSize);
			MyDrawTextRight("メーター値", iPos3, y, m_iNormalSize);
			MyDrawTextRight("使用水量", iPos4, y, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpaceKsen;
			m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
			y += m_iLineWidth + m_iSpaceKsen;
			MyDrawTextCenter("前回", 0, y, iPos1, m_iNormalSize);
        	szDate = String.format("%02d/%02d", m_prev_month, m_prev_day);
			MyDrawTextRight(szDate, iPos2, y, m_iNormalSize);
        	String szMeter = String.format("%d㎥", m_iPrevValue);
			MyDrawTextRight(szMeter, iPos3, y, m_iNormalSize);
        	String szUsed = String.format("%d㎥", m_iOldUsed);
			MyDrawTextRight(szUsed, iPos4, y, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpaceKsen;
			paint.setPathEffect(new DashPathEffect(new float[] { 4, 2 }, 0));
			m_canvas.drawLine(0, y, m_iWidth, y, paint);
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
			MyDrawTextCenter("今回", 0, y, iPos1, m_iNormalSize);
        	szDate = String.format("%02d/%02d", m_check_month, m_check_day);
			MyDrawTextRight(szDate, iPos2, y, m_iNormalSize);
        	szMeter = String.format("%d㎥", m_iCurrentValue);
			MyDrawTextRight(szMeter, iPos3, y, m_iNormalSize);
        	szUsed = String.format("%d㎥", m_iUsed);
			MyDrawTextRight(szUsed, iPos4, y, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpaceKsen;
			paint.setPathEffect(null);
			m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
			// Top of the price block. The divider between label and amount columns runs from here
			// to the box bottom.
			float iTate = y;
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
			float iPos5 = (float) (m_iWidth * 30.5 / 74.0);
			float iPos6 = (float) (m_iWidth * 61.0 / 74.0);
			float iPos7 = (float) (m_iWidth * 63.0 / 74.0);
			MyDrawTextCenter("区　　　分", 0, y, iPos5, m_iNormalSize);
			MyDrawTextCenter("内　　訳　　金　　額", iPos5, y, m_iWidth-1, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpaceKsen;
			m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
			
			m_canvas.drawLine(iPos5, iTate, iPos5, iEnd, paint);
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
			MyDrawTextCenter("上水道料金(税込)", 0, y, iPos5, m_iNormalSize);
        	DecimalFormat df = new DecimalFormat("###,###");
			String szValue = df.format(m_iUpperPrice);
			MyDrawTextRight(szValue, iPos6, y, m_iNormalSize);
			MyDrawTextLeft("円", iPos7, y, m_iWidth, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpace;
			MyDrawTextCenter("下水道料金(税込)", 0, y, iPos5, m_iNormalSize);
			szValue = df.format(m_iLowerPrice);
			MyDrawTextRight(szValue, iPos6, y, m_iNormalSize);
			MyDrawTextLeft("円", iPos7, y, m_iWidth, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace;
			// Format 1 adds a combined upper-plus-lower row, matching the extra row in
			// CalcDetailSize().
			if (m_iPrintFormat == 1) {
	        	y += m_iSpaceKsen;
				m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
				y += m_iLineWidth + m_iSpaceKsen;
				y += m_iSpace;
				MyDrawTextCenter("水道料金合計", 0, y, iPos5, m_iNormalSize);
				szValue = df.format(m_iUpperPrice + m_iLowerPrice);
				MyDrawTextRight(szValue, iPos6, y, m_iNormalSize);
				MyDrawTextLeft("円", iPos7, y, m_iWidth, m_iNormalSize);
			}
			
			return startY + iSizeY + m_iSpaceKsen*2;
        }

        /**
         * Height of the total box. Format 0 holds a single large-text row. Format 1 holds seven
         * item rows plus the total row.
         */
        private float CalcSumSize() {
        	float y;
        	if (m_iPrintFormat == 0) {
        		y = (m_iLineWidth+(m_iSpaceKsen*2)) * 2 +
            			(m_iLargeHeight+(m_iSpace*2*2));
        		y += m_iLargeHeight - m_iNormalHeight;
        	} else {
        		y = (m_iLineWidth+(m_iSpaceKsen*2)) * 9 +
        				(m_iNormalHeight+(m_iSpace*2)) * 8;
        	}
        	return y;
        }

        /**
         * Draws the total box with the label column split at iPos5 and returns startY plus
         * CalcSumSize().
         */
        private float DrawSum(float startY) {
        	float y;
        	float sizeY = CalcSumSize() - m_iSpaceKsen*2;
        	Paint paint = new Paint();
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(2);
        	y = startY + m_iSpaceKsen;
        	RectF rect = new RectF(0, y, m_iWidth-1 - m_iLineWidth, y+sizeY);
        	m_canvas.drawRoundRect(rect, 10, 10, paint);
        	float iEnd = y + sizeY;
			float iPos5 = (float) (m_iWidth * 30.5 / 74.0);
			float iPos6 = (float) (m_iWidth * 61.0 / 74.0);
			float iPos7 = (float) (m_iWidth * 63.0 / 74.0);
			m_canvas.drawLine(iPos5, y, iPos5, iEnd, paint);
        	if (m_iPrintFormat == 0) {
        		y = y + m_iSpaceKsen + m_iSpace*2;
        		float orgY = y;
        		// The normal-size label is moved down by half the height difference so it lines up
        		// with the large amount drawn at orgY.
        		y += (m_iLargeHeight - m_iNormalHeight) / 2.0f;
        		MyDrawTextCenter("合　計　金　額", 0, y, iPos5, m_iNormalSize);
        		DecimalFormat df = new DecimalFormat("###,###");
    			String szValue = df.format(m_iUpperPrice + m_iLowerPrice);
    			MyDrawTextRight(szValue, iPos6, orgY, m_iLargeSize);
    			MyDrawTextLeft("円", iPos7, orgY+(m_iLargeHeight - m_iNormalHeight), m_iWidth, m_iNormalSize);
        	} else {
            	long iSum = 0;
            	DecimalFormat df = new DecimalFormat("###,###");
        		// Exactly seven rows are drawn, filled from the first seven items. Missing items
        		// leave empty ruled rows, and items past the seventh are neither shown nor summed.
        		for (int i = 0; i < 7; ++i) {
        			y += m_iLineWidth + m_iSpaceKsen;
        			y += m_iSpace;
        			String szName = "";
        			String szValue = "";
        			if (i < m_items.size()) {
        				Item item = m_items.get(i);
        				szName = item.m_szName;
        				// An item with one of these names is overwritten with the water total
        				// before summing. For example, upper 2000 and lower 1500 give that item
        				// 3500, and with another item of 3000 the total is 6500.
        				if (szName.equals("水道料") ||
        					szName.equals("水道代") ||
        					szName.equals("水道料金")) {
        					item.m_iValue = m_iUpperPrice + m_iLowerPrice;
        				}
            			szValue = df.format(item.m_iValue);
            			iSum += item.m_iValue;
					}
        			if (szName != "") {
            			MyDrawTextLeft(szName, m_iTabPos1, y, iPos5 - m_iTabPos1, m_iNormalSize);
            			MyDrawTextRight(szValue, iPos6, y, m_iNormalSize);
            			MyDrawTextLeft("円", iPos7, y, m_iWidth, m_iNormalSize);
        			}
        			y = y + m_iNormalHeight + m_iSpace;
        			y = y + m_iSpaceKsen;
        			m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
        		}
    			y += m_iLineWidth + m_iSpaceKsen;
    			y += m_iSpace;
        		MyDrawTextCenter("合　計　金　額", 0, y, iPos5, m_iNormalSize);
    			String szValue = df.format(iSum);
    			MyDrawTextRight(szValue, iPos6, y, m_iNormalSize);
    			MyDrawTextLeft("円", iPos7, y, m_iWidth, m_iNormalSize);
        	}
        	return startY + sizeY + m_iSpaceKsen*2;
        }
        
        /**
         * Height of the memo box: three rules and four normal rows, the heading plus up to three
         * memo lines.
         */
        private float CalcInformationSize() {
        	return (m_iLineWidth+(m_iSpaceKsen*2)) * 3 +
        			(m_iNormalHeight+(m_iSpace*2)) * 4;
        }

        /**
         * Draws the memo heading, a rule and the memo wrapped to at most three lines.
         */
        private float DrawInformation(float startY) {
        	float y;
        	float sizeY = 
        			(m_iLineWidth + m_iSpaceKsen) * 3 +
        			(m_iNormalHeight+(m_iSpace*2)) * 4;
        	Paint paint = new Paint();
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(2);
        	y = startY + m_iSpaceKsen;
        	RectF rect = new RectF(0, y, m_iWidth-1 - m_iLineWidth, y+sizeY);
        	m_canvas.drawRoundRect(rect, 10, 10, paint);
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
			MyDrawTextCenter("通　　信　　欄", 0, y, m_iWidth-1, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace + m_iSpaceKsen;
			m_canvas.drawLine(0, y, m_iWidth-1, y, paint);
			
			y += m_iLineWidth + m_iSpaceKsen;
			y += m_iSpace;
			MyDrawMultiText(m_szInformation, m_iTabPos1, y, m_iWidth-m_iTabPos1, m_iNormalSize);
        	return startY + sizeY + m_iSpaceKsen*2;
        }

        /**
         * Picks LOGO80.PNG or LOGO58.PNG in the suiken folder of external storage by paper width,
         * falling back to LOGO.PNG. It decodes the file and returns its height plus padding.
         * DrawLogo draws the bitmap loaded here, so this must run first.
         */
        private float CalcLogoSize() {
        	String szFilePath;
        	if (m_iPaperWidth == 80) {
        		szFilePath = Environment.getExternalStorageDirectory() + "/suiken/LOGO80.PNG";
        	} else {
        		szFilePath = Environment.getExternalStorageDirectory() + "/suiken/LOGO58.PNG";
        	}
        	boolean bExist = new File(szFilePath).exists();
        	float y = 0;
        	y += 2;
        	m_logo = null;
        	if (!bExist) {
        		szFilePath = Environment.getExternalStorageDirectory() + "/suiken/LOGO.PNG";
        		bExist = new File(szFilePath).exists();
        	}
        	if (bExist) {
        		m_logo = BitmapFactory.decodeFile(szFilePath, null);
        		// A file that does not decode leaves m_logo null, and no logo is drawn.
        		if (m_logo != null) {
        			y += m_logo.getHeight() + 8;
        		}
        	}
        	return y;
        }

        /**
         * Centres the logo from CalcLogoSize horizontally. Without a logo only 2 dots are added.
         */
        private float DrawLogo(float startY) {
        	float y;
        	y = startY + 2;
        	if (m_logo != null) {
        		y += 8;
        		int x = (m_iWidth - m_logo.getWidth()) /2 ;
        		m_canvas.drawBitmap(m_logo, x, y, null);
        		y += m_logo.getHeight() + 2;
        	}
        	return y;
        }
        
        /**
         * One normal row for the inspector line.
         */
        private float CalcTantouSize() {
        	return (m_iNormalHeight+(m_iSpace*2))*1;
        }
        /**
         * Prints the inspector name read from preferences in PrepareImage, which may be empty.
         */
        private float DrawTantou(float startY) {
        	float y;
        	String szTantou = "検針員：";
        	szTantou += m_szTantou;
        	y = startY + m_iSpace;
			MyDrawTextLeft(szTantou, m_iTabPos1, y, m_iWidth, m_iNormalSize);
			y += m_iNormalHeight + m_iSpace;
			return y;
        }
        /**
         * Row height and the two gap sizes, measured in PrepareImage and used by every Calc and
         * Draw method.
         */
        private float m_iNormalHeight;
        private float m_iLargeHeight;
        private float m_iSpace;
        private float m_iSpaceKsen;
        /**
         * Reads the print settings, measures the fonts, sizes the bitmap from the sum of all Calc
         * methods, then draws the sections top to bottom. Each Draw method starts where the
         * previous one ended.
         */
        private void PrepareImage() {
        	float sizeY;
        	SharedPreferences pref = getSharedPreferences("suiken", MODE_PRIVATE); 
			m_szTantou = pref.getString("tantou", "");
			// Defaults are 80 mm paper and format 0. Any paper value other than 80 gets the
			// 384-dot layout with smaller text.
			m_iPaperWidth = pref.getLong("Paper", 80); 
			m_iPrintFormat = pref.getLong("Format", 0); 
	        m_iNormalSize = 18;
	        m_iLargeSize = 24;
	        m_iLineWidth = 2;
	        m_iWidth = 384;
	        if (m_iPaperWidth == 80) {
	        	m_iNormalSize = 24;
	        	m_iLargeSize = 32;
	        	m_iWidth = 578;
	        }
	        
	        Paint paint = new Paint();
	        paint.setTextSize(m_iNormalSize);
        	Paint.FontMetrics fm = paint.getFontMetrics();
        	// Ascent is negative in FontMetrics, so absolute values are added. If the height is
        	// 28, the spaces are 1.4 and 2.8.
        	m_iNormalHeight = Math.abs(fm.ascent) + Math.abs(fm.descent);
        	m_iSpace = (float)(m_iNormalHeight * 0.05);
        	m_iSpaceKsen = (float)(m_iNormalHeight * 0.1);
        	
	        paint.setTextSize(m_iLargeSize);
        	fm = paint.getFontMetrics();
        	m_iLargeHeight = Math.abs(fm.ascent) + Math.abs(fm.descent);
        	
        	sizeY = CalcHeaderSize() + CalcAddressSize() +
        			CalcDetailSize() + CalcSumSize() + CalcInformationSize() +
        			CalcLogoSize() +
        			CalcTantouSize();
        	m_iHeight = (int)sizeY;
        	// The height is rounded up to whole 24-row bands. For example, 1000.4 becomes 1008,
        	// while m_iHeight keeps 1000 for the last band.
        	int iImageHeight =  (int) (sizeY + 23)/24*24;
            m_bitmap = Bitmap.createBitmap(m_iWidth, iImageHeight, Bitmap.Config.RGB_565);
            m_canvas = new Canvas(m_bitmap);
            m_canvas.drawColor(Color.WHITE);
            float y = 0;
            y = DrawHeader(y);
            y = DrawAddress(y);
            y = DrawDetail(y);
            y = DrawSum(y);
            y = DrawInformation(y);
        	y = DrawLogo(y);
            y = DrawTantou(y);
        }
        /**
         * Draws with the top edge at y. iLimit is a right-edge coordinate, and the size drops by
         * 0.5 until the text fits between x and iLimit. The baseline offset comes from the
         * starting size's metrics.
         */
        private void MyDrawTextLeft(String szText, float x, float y,
        		float iLimit, float point) {
        	Paint paint = new Paint();
        	paint.setTextSize(point);
        	Paint.FontMetrics fm = paint.getFontMetrics();
        	float textWidth = paint.measureText(szText);
        	float adjust = 0.5f;
        	float w = iLimit - x;
        	while (textWidth > w) {
        		point = (float)(point - 0.5);
            	paint.setTextSize(point);
            	textWidth = paint.measureText(szText);
        	}
            m_canvas.drawText(szText, x, y - fm.ascent + adjust, paint);
        }
        /**
         * x is the right edge. The text is not shrunk.
         */
        private void MyDrawTextRight(String szText, float x, float y,
        		float point) {
        	Paint paint = new Paint();
        	paint.setTextSize(point);
        	Paint.FontMetrics fm = paint.getFontMetrics();
        	float textWidth = paint.measureText(szText);
        	float adjust = 0.5f;
            m_canvas.drawText(szText, x - textWidth, y - fm.ascent + adjust, paint);
        }
        /**
         * Centres the text between the coordinates x and iLimit. For example, a 100-wide text
         * between 0 and 238 starts at 69.
         */
        private void MyDrawTextCenter(String szText, float x, float y,
        		float iLimit, float point) {
        	Paint paint = new Paint();
        	paint.setTextSize(point);
        	Paint.FontMetrics fm = paint.getFontMetrics();
        	float textWidth = paint.measureText(szText);
        	float adjust = 0.5f;
        	float width = iLimit - x;
        	float new_x = (width - textWidth) / 2 + x;
            m_canvas.drawText(szText, new_x, y - fm.ascent + adjust, paint);
        }
        /**
         * Wraps greedily one character at a time to fit between x and iLimit and stops after three
         * lines. Any remaining text is not drawn.
         */
        private void MyDrawMultiText(String szText, float x, float y,
        		float iLimit, float point) {
        	Paint paint = new Paint();
        	paint.setTextSize(point);
        	Paint.FontMetrics fm = paint.getFontMetrics();
        	float adjust = 0.5f;
        	String szTemp = "";
        	int nLine = 0;
        	float width = iLimit - x;
        	while (szText.length() != 0) {
        		int pos;
        		for (pos=0; pos<szText.length(); ++pos) {
        			String szPart = szText.substring(pos, pos+1);
        			float w = paint.measureText(szTemp) + paint.measureText(szPart);
        			if (!(w <= width)) {
        				break;
        			}
        			szTemp += szPart;
        		}
        		if (szTemp != "") {
            		m_canvas.drawText(szTemp, x, y - fm.ascent + adjust, paint);
            		++nLine;
            		y = y + m_iNormalHeight + m_iSpace * 2;
            		szText = szText.substring(pos);
            		szTemp = "";
            		if (nLine == 3) {
                		break;
            		}
        		}
        	}
        }
    }
    
    /**
     * One extra bill line: a name and an amount in yen from the extras.
     */
    class Item {
    	String m_szName;
    	int m_iValue;
    }
}
