/*
 * Shows buildings and their rooms from a binary meter-reading file on external storage as a
 * two-level expandable list. It hands a tapped room's fields to the entry screen and writes edited
 * rooms back to the same file. LoadData reads the file through LoadSuikenDat and LoadRoom into
 * m_buildings, then rebuilds the group and child maps the adapter displays. onActivityResult
 * copies returned values into the matching Room and relabels the tapped rows. SaveData writes
 * everything back through SaveSuikenDat and SaveRoom only while m_bModify is set, in the same
 * field order the loaders read.
 */
package jp.alvafen.suiken;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class SuikenActivity extends ExpandableListActivity {
	
    /**
     * One building record, filled in the order LoadSuikenDat reads it and SaveSuikenDat writes it;
     * m_room keeps its rooms in file order, which is also their display order.
     */
    private class Build {
    	byte m_bVersion;				// 保存形式のバージョン
    	int m_iBuildID;				// 物件ID
    	String m_szNumber;
    	String m_szName;
    	String m_szAddress;			// 物件の住所、連絡先など
    	short m_iYear;					// 中身は検針年月
    	short m_iMonth;

    	ArrayList<Room> m_room = new ArrayList<Room>();
    }
    
    /**
     * One room record. LoadRoom and SaveRoom read and write these fields in matching order, so
     * adding or reordering a field changes the file format on both sides.
     */
    private class Room {
    	byte m_bVersion;					// 保存形式のバージョン
    	byte m_bStatus;					// 0x1 が立っていればチェック済み
    	int m_iCustID;					// 部屋に割り振られたID
    	String m_szNumber;
    	String m_szName;
    	String m_szSuidoNumber;
    	String m_szMeterNumber;

    	short m_iWaterSpec;
    	short m_iMeterWater;			// 今月の水道使用量
    	short m_iOldMeter;
    	short m_iYear;					// 今回の検針日
    	short m_iMonth;
    	short m_iDay;
    	short m_iPrevYear;				// 先月の検針日
    	short m_iPrevMonth;
    	short m_iPrevDay;

    	int	m_iWaterThisMonth;		// 今月の水道使用料
    	int	m_iUnderWaterThisMonth;	// 今月の下水使用料

    	String m_szWaterCalc;			// 水道使用料算出計算式
    	String m_szUnderWaterCalc;		// 下水使用料算出計算式

    	short m_iOldUsed;				// 繰越
    	String m_szInformation;		// お知らせ
    	ArrayList<Item> m_item = new ArrayList<Item>();
    }
    /**
     * An extra named amount on a room, passed to the entry screen as numbered item_N/value_N
     * extras and stored as a string followed by an int.
     */
    private class Item {
    	String m_szName;				// 項目名
    	int m_iValue;				// 金額
    }

    /**
     * Menu item IDs added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int Menu_Load          = 0;
    private static final int Menu_Save          = 1;
    private static final int Menu_Setting       = 2;
    private static final int Menu_Exit          = 3;
    
    /**
     * Replaced as a whole by LoadSuikenDat only after a full read, so a failed reload keeps the
     * previous data.
     */
    ArrayList<Build> m_buildings = new ArrayList<Build>();		// LoadSuikenDatでロードしたデータ

    /**
     * Group and child data bound to m_adapter in onCreate; LoadData clears and refills these same
     * list objects instead of assigning new ones, because the adapter keeps the references it was
     * given.
     */
    List<Map<String, Object>> m_parentList = new ArrayList<Map<String, Object>>();
    List<List<Map<String, Object>>> m_allChildList = new ArrayList<List<Map<String, Object>>>();
    /**
     * Group map of the last tapped row, kept so onActivityResult can change its Status text
     * without searching the lists.
     */
    static private Map<String, Object> m_clicked_parent;
    /**
     * Set when a returned edit is applied; SaveData writes only while it is true and clears it on
     * success, and LoadData clears it because reloaded data matches the file.
     */
    static private boolean m_bModify = false;
    
    static private Map<String, Object> m_clicked_childMap;
    private SimpleExpandableListAdapter m_adapter;
    
    private static final String TAG = "SuikenActivity";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both levels use the system two-line layout: the Name key fills the first line and Status
        // the second.
        m_adapter = new SimpleExpandableListAdapter(
                SuikenActivity.this,
                m_parentList,
                android.R.layout.simple_expandable_list_item_2,
                new String[] {"Name", "Status"},
                new int[] { android.R.id.text1, android.R.id.text2 },
                m_allChildList,
                android.R.layout.simple_expandable_list_item_2,
                new String[] {"Name", "Status" },
                new int[] { android.R.id.text1, android.R.id.text2 }
        );

        setListAdapter( m_adapter );

        // Called after setListAdapter so the final notifyDataSetChanged in LoadData refreshes an
        // attached adapter.
        LoadData();
        
        ExpandableListView listView = getExpandableListView();
        
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        	@Override
        	public boolean onChildClick(ExpandableListView listView
        			, View view, int groupPos, int childPos, long id) {

        		ExpandableListAdapter adapter = listView.getExpandableListAdapter();

        		// The tapped child and group maps are stored before the entry screen starts; they
        		// are the rows onActivityResult relabels.
        		@SuppressWarnings("unchecked")
				Map<String, Object> childMap = (Map)adapter.getChild(groupPos, childPos);
                m_clicked_childMap = childMap;
                @SuppressWarnings("unchecked")
				Map<String, Object> parentMap = (Map)adapter.getGroup(groupPos);
                m_clicked_parent = parentMap;
        		
                Intent intent = new Intent(SuikenActivity.this, SuikenEntry.class);

                // The Room value is the very String object LoadData took from room.m_szNumber, so
                // the test below matches the room the row was built from even when two rooms share
                // the same number text.
                String szRoomNumber = childMap.get("Room").toString();
            	boolean bFound = false;
                
                for(Build apart : m_buildings) {
                	for(Room room : apart.m_room) {
                		// 一覧の "Room" は部屋番号の文字列そのものなので、参照で同じ部屋を探す
                		if(room.m_szNumber != szRoomNumber)
                			continue;
                		
                		bFound = true;

                        // These two IDs are the only keys onActivityResult uses to find the room
                        // again when the entry screen returns.
                        intent.putExtra("build-id", apart.m_iBuildID);				// どの建物か判るように
                        intent.putExtra("room-id", room.m_iCustID);					// 建物の、何号室を指しているか判るように

                        intent.putExtra("apart", apart.m_szName);			// 建物の、集合住宅の名前
                        intent.putExtra("address", apart.m_szAddress);		// 建物の、集合住宅の住所
                        intent.putExtra("name", room.m_szName);

                        intent.putExtra("room", room.m_szNumber);
                        intent.putExtra("suido-number", room.m_szSuidoNumber);
                        intent.putExtra("meter-number", room.m_szMeterNumber);
                        // Status goes as a byte and the readings and dates as shorts;
                        // onActivityResult reads them back with getByte and getShort, so the types
                        // on both sides must stay the same.
                        intent.putExtra("status", room.m_bStatus);

                        intent.putExtra("spec", room.m_iWaterSpec);
                        intent.putExtra("curr-val", room.m_iMeterWater);
                        intent.putExtra("prev-val", room.m_iOldMeter);
                        intent.putExtra("yy", room.m_iYear);
                        intent.putExtra("mm", room.m_iMonth);
                        intent.putExtra("dd", room.m_iDay);

                        intent.putExtra("prev-yy", room.m_iPrevYear);		// 先月の検針日
                        intent.putExtra("prev-mm", room.m_iPrevMonth);
                        intent.putExtra("prev-dd", room.m_iPrevDay);

                        intent.putExtra("money1", room.m_iWaterThisMonth);
                        intent.putExtra("money2", room.m_iUnderWaterThisMonth);

                        intent.putExtra("func1", room.m_szWaterCalc);			// 水道使用料算出計算式
                        intent.putExtra("func2", room.m_szUnderWaterCalc);

                        intent.putExtra("old-used", room.m_iOldUsed);			// 繰越金額

                        intent.putExtra("information", room.m_szInformation);	// お知らせ

                        // Items are numbered from 1, so a room with two items sends item_1/value_1
                        // and item_2/value_2, and item-size tells the receiver how many pairs to
                        // read.
                        intent.putExtra("item-size", room.m_item.size());		// その他の項目数を教える
                        int iItem = 1;
                        for(Item item : room.m_item) {
                        	String szItemName = String.format("item_%d", iItem);
                        	String szItemValue = String.format("value_%d", iItem++);
                        	intent.putExtra(szItemName, item.m_szName);
                        	intent.putExtra(szItemValue, item.m_iValue);
                        }

                		break;
                	}
                	// Stops the outer loop too once a room matched; if none matches, the entry
                	// screen still starts, just without room extras.
                	if(bFound)
                		break;
                }

                // Request code 0 sends the returned data to case 0 of onActivityResult; returning
                // false reports the click as not consumed.
                startActivityForResult(intent, 0);
                return false;
        	}
        });
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
    	switch(requestCode) {
        case 0:				// SuikenEntry とのやりとりでデータが返ってきた場合
            // 親の情報は来てないので、値をいじっただけでは変化しない
            if( resultCode == RESULT_OK ) {
            	Bundle bExtra = intent.getExtras();
            	// The room is looked up by building ID and customer ID because the entry screen
            	// returns only these, not a reference to the row.
            	int iBuildID = bExtra.getInt("build-id");
            	int iCustID = bExtra.getInt("room-id");
            	boolean bFound = false;

            	for(Build apart : m_buildings) {
            		if(apart.m_iBuildID != iBuildID)
            			continue;

            		for(Room room : apart.m_room) {
            			if(room.m_iCustID != iCustID)
            				continue;
            			
            			bFound = true;
            			
            			// 変更されてもよい項目をそれぞれ代入している
            			room.m_bStatus = bExtra.getByte("status");
    					// Dates, readings and amounts are copied back with the same types they
    					// were sent with in onChildClick.
    					room.m_iYear = bExtra.getShort("yy");
    					room.m_iMonth = bExtra.getShort("mm");
    					room.m_iDay = bExtra.getShort("dd");
    					room.m_iPrevYear = bExtra.getShort("prev-yy");
    					room.m_iPrevMonth = bExtra.getShort("prev-mm");
    					room.m_iPrevDay = bExtra.getShort("prev-dd");

    					room.m_iMeterWater = bExtra.getShort("curr-val");
    					room.m_iOldMeter = bExtra.getShort("prev-val");
    					room.m_iOldUsed = bExtra.getShort("old_used");			// 繰越金額
    					room.m_iWaterThisMonth = bExtra.getInt("money1");
    					room.m_iUnderWaterThisMonth = bExtra.getInt("money2");

    					// Only the stored child map is relabelled in place; the lists are not
    					// rebuilt, so the room's Name text stays as it was.
    					m_clicked_childMap.put(
    							"Status",
    							(room.m_bStatus & 1) != 0 ? "検針済" : "未検針");

                		// Marks the data dirty so the next SaveData call, from the menu or
                		// onDestroy, writes the file.
                		m_bModify = true;
                		break;
            		}

            		// Runs for the building whose ID matched, after its room loop. With 2 of 5
            		// rooms checked the group shows 検針中, with 5 of 5 検針完了, with none 未検針.
            		int iCount = 0;		// 親にも状態をもたせる
            		for(Room room : apart.m_room) {
            			if((room.m_bStatus & 1) != 0)
            				iCount++;
            		}
        			m_clicked_parent.put(
        					"Status",
        					iCount == apart.m_room.size() ? "検針完了" : (
        					iCount == 0 ? "未検針" : "検針中"));
        			// One refresh covers both the child and the group label changes.
        			m_adapter.notifyDataSetChanged();
            	}

            	// Reached when no building and room pair carries the returned IDs, so nothing was
            	// copied.
            	if(!bFound) {
            		Toast.makeText(this, "内部エラー", Toast.LENGTH_LONG).show();
            	}
            }
            break;

        default:
            super.onActivityResult( requestCode, resultCode, intent );
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes pending edits when the activity goes away; SaveData does nothing when m_bModify
        // is false.
        SaveData();
    }

    // コールバックメソッドの定義
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// 親クラスのメソッドを呼び出す
		super.onCreateOptionsMenu(menu);
		// メニューを追加
		menu.add(0, Menu_Load, 0, "再読込");
		menu.add(0, Menu_Save, 0, "保存");
		menu.add(0, Menu_Setting, 0, "設定");
		menu.add(0, Menu_Exit, 0, "終了");
		return true;
	}

    // オプションメニュー選択時
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
    	case Menu_Load:		// 再読込
    		// LoadData clears m_bModify before reading, so edits not yet saved are not written
    		// afterwards.
    		LoadData();
    		break;

	    case Menu_Save: // 保存
	    	SaveData();
	    	break;

	    case Menu_Setting: {		// 設定
	    	Intent intent = new Intent(this, SuikenSettings.class);
	    	startActivityForResult(intent, 0); // ここに０とは、Request codeだけど・・・
	    	break;
	    }

	    case Menu_Exit: // 終了
	    	// Saves before finishing only when something changed; SaveData checks the flag again
	    	// itself.
	    	if(m_bModify)
	    		SaveData();
	        finish();
	        break;
	    }
		return true;
	}

    /**
     * Reads the file and rebuilds the list data. If reading throws, it returns after the toast and
     * leaves the lists and m_buildings as they were, because LoadSuikenDat swaps in new data only
     * after a complete read.
     */
    void LoadData() {
    	m_bModify = false;
    	
		try {
			LoadSuikenDat();
		} catch (IOException e) {
    		// データ読み込み用のファイルがない、など
    		Log.i(TAG, "IOExceptionが発生");
    		Toast.makeText(this, "Suiken.dat読み込みでエラー", Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Both lists are cleared together so group and child indexes stay aligned: group i's
    	// children are always at m_allChildList index i.
    	m_allChildList.clear();
    	m_parentList.clear();

    	for(Build build : m_buildings) {
    		Map<String, Object> parentData = new HashMap<String, Object>();
    		List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();

    		// The group line shows the building number and name joined by a colon.
    		parentData.put("Name", build.m_szNumber + ":" + build.m_szName);

    		int iCount = 0;
    		for(Room room : build.m_room) {
    			if((room.m_bStatus & 1) != 0)
    				iCount++;
    			
    			Map<String, Object> childData = new HashMap<String, Object>();
    			childData.put("Name", room.m_szNumber + " " + room.m_szName);	// 番号とか名前を編集
    			childData.put("Room", room.m_szNumber);							// これは、ChildClickListener から逆引きで使う
    			childData.put("Status", (room.m_bStatus & 1) != 0 ? "検針済" : "未検針");

    			childList.add(childData);
    		}

   			// A building with no rooms has iCount equal to its size of 0, so it shows 検針完了.
   			parentData.put(
   					"Status",
   					iCount == build.m_room.size() ? "検針完了" : (
   					iCount == 0 ? "未検針" : "検針中"));

    		m_allChildList.add(childList);
    		m_parentList.add(parentData);
    	}
    	
		m_adapter.notifyDataSetChanged();
    }
    
    /**
     * Assembles four bytes least significant first; bytes 01 02 00 00 give 0x0201 = 513. Masking
     * each byte with 0xFF stops sign extension of values above 0x7F from filling the upper bits.
     */
    private int ReadInt(RandomAccessFile file) throws IOException {
    	int iReturn;
    	iReturn = 0xFF & file.readByte();

    	iReturn |= (0xFF & file.readByte()) << 8;
    	iReturn |= (0xFF & file.readByte()) << 16;
    	return iReturn | (0xFF & file.readByte()) << 24;
    }

    /**
     * Two bytes least significant first, then narrowed to short; bytes FF FF give 0xFFFF, which
     * the cast turns into -1.
     */
    private short ReadShort(RandomAccessFile file) throws IOException {
    	int iReturn;
    	iReturn = 0xFF & file.readByte();

    	return (short)(iReturn |= (0xFF & file.readByte()) << 8);
	}

    /**
     * Masks then casts back, so the returned byte equals the byte in the file.
     */
    private byte ReadByte(RandomAccessFile file) throws IOException {
    	int bReturn;
    	bReturn = 0xFF & file.readByte();

    	return (byte) bReturn;
    }

    /**
     * Reads a length-prefixed Shift_JIS string: one length byte from 0 to 254, or the marker 0xFF
     * followed by a two-byte little-endian length, so FF 2C 01 means 300 bytes follow.
     */
    private String ReadString(RandomAccessFile file) throws IOException {
    	final String szEncoding = "Shift_JIS";

    	int iSize = file.read();
    	if(iSize == 0xFF) {		// リトルエンディアン
    		iSize = (char)file.read();
    		iSize |= (char)file.read() << 8;
    	}

    	byte[] bufferSJIS = new byte[iSize];
    	file.read(bufferSJIS, 0, iSize);

    	return new String(bufferSJIS, szEncoding);
    }

    /**
     * Mirror of ReadInt: emits the low byte and shifts right eight bits four times, so 513 is
     * written as 01 02 00 00.
     */
    private void WriteInt(RandomAccessFile file, int iVal) throws IOException {
    	int val = iVal;
    	file.writeByte(val & 0xFF);	val >>= 8;
    	file.writeByte(val & 0xFF);	val >>= 8;
    	file.writeByte(val & 0xFF);	val >>= 8;
    	file.writeByte(val & 0xFF);
    }

    /**
     * Mirror of ReadShort: low byte first, then the high byte; -1 is written as FF FF.
     */
    private void WriteShort(RandomAccessFile file, short iVal) throws IOException {
    	int val = iVal;
    	file.writeByte(val & 0xFF);	val >>= 8;
    	file.writeByte(val & 0xFF);
    }

    private void WriteByte(RandomAccessFile file, byte iVal) throws IOException {
    	file.writeByte(iVal);
    }

    /**
     * Mirror of ReadString. Lengths of 255 or more take the 0xFF marker plus a two-byte length, so
     * a length of exactly 255 is never written as a single byte, which ReadString would take as
     * the marker.
     */
    private void WriteString(RandomAccessFile file, String szVal) throws IOException {
    	byte[] sjis = EncodingUtils.getBytes(szVal, "Shift-JIS");
    	short iSize = (short) sjis.length;
    	if(iSize >= 255) {
    		WriteByte(file, (byte)0xFF);
    		WriteShort(file, iSize);
    	}
    	else {
    		WriteByte(file, (byte) iSize);
    	}
    	file.write(sjis, 0, iSize);
    }

    /**
     * File layout: a building count, then per building a version byte, an ID, three strings, year
     * and month shorts, a room count and that many LoadRoom records; all numbers are
     * little-endian.
     */
    private void LoadSuikenDat() throws IOException {
    	ArrayList<Build> buildings = new ArrayList<Build>();		// 読めたときだけ入れ替える

    	String szFilePath = Environment.getExternalStorageDirectory() + "/suiken/SUIKEN.DAT";
    	// Opened read-only; a file ending mid-record makes readByte throw an EOFException, an
    	// IOException that reaches LoadData after the finally block closes the file.
    	RandomAccessFile file = new RandomAccessFile(szFilePath, "r");

    	try {
	    	int iSize = ReadInt(file);
	    	for(int j=0;j<iSize;j++) {
	    		Build building = new Build();

	    		building.m_bVersion = ReadByte(file);
	    		building.m_iBuildID = ReadInt(file);

	            building.m_szNumber = ReadString(file);	// 物件
	            building.m_szName = ReadString(file);	// 物件
	    		building.m_szAddress = ReadString(file);		// 物件

	    		building.m_iYear = ReadShort(file);
	    		building.m_iMonth = ReadShort(file);

	    		int iRooms = ReadInt(file);
	    		for(int i=0;i<iRooms;i++) {
	    			Room myRoom = new Room();
	    			LoadRoom(file, myRoom);
	    			building.m_room.add(myRoom);
	    		}
				buildings.add(building);
	    	}
    	} finally {
    		file.close();
    	}
    	m_buildings = buildings;
    }

    /**
     * Reads one room in the fixed field order that SaveRoom writes, ending with an item count and
     * that many name/value pairs.
     */
    private void LoadRoom(RandomAccessFile file, Room myRoom) throws IOException {
    	myRoom.m_bVersion = ReadByte(file);
    	myRoom.m_bStatus = ReadByte(file);
    	myRoom.m_iCustID = ReadInt(file);

    	myRoom.m_szNumber = ReadString(file);
        myRoom.m_szName = ReadString(file);
    	myRoom.m_szSuidoNumber = ReadString(file);
    	myRoom.m_szMeterNumber = ReadString(file);

    	myRoom.m_iWaterSpec = ReadShort(file);
    	myRoom.m_iMeterWater = ReadShort(file);
        myRoom.m_iOldMeter = ReadShort(file);

        myRoom.m_iYear = ReadShort(file);
        myRoom.m_iMonth = ReadShort(file);
        myRoom.m_iDay = ReadShort(file);

        myRoom.m_iPrevYear = ReadShort(file);
        myRoom.m_iPrevMonth = ReadShort(file);
        myRoom.m_iPrevDay = ReadShort(file);

        myRoom.m_iWaterThisMonth = ReadInt(file);
        myRoom.m_iUnderWaterThisMonth = ReadInt(file);

        myRoom.m_szWaterCalc = ReadString(file);
        myRoom.m_szUnderWaterCalc = ReadString(file);
        myRoom.m_iOldUsed = ReadShort(file);
        myRoom.m_szInformation = ReadString(file);

        int iItems = ReadInt(file);
        for(int j=0;j<iItems;j++) {
        	Item item = new Item();

        	item.m_szName = ReadString(file);
        	item.m_iValue = ReadInt(file);

        	myRoom.m_item.add(item);
        }
    }

    /**
     * Writes only when m_bModify is set. On failure the flag stays true, so a later save or
     * onDestroy tries again.
     */
    private void SaveData() {
    	if(m_bModify) {
    		try {
    			SaveSuikenDat();
			} catch (IOException e) {
	    		// データ保存用のファイルが開けない、など
	    		Log.i(TAG, "IOExceptionが発生");
	    		Toast.makeText(this, "Suiken.datの保存でエラー", Toast.LENGTH_LONG).show();
	    		return;
			}
    		m_bModify = false;
    	}
    }

    private void SaveSuikenDat() throws IOException {
    	String szFilePath = Environment.getExternalStorageDirectory() + "/suiken/SUIKEN.DAT";		// 上書き
    	// Mode rw creates the file if needed and writes over the existing bytes from the start
    	// without truncating it.
    	RandomAccessFile file = new RandomAccessFile(szFilePath, "rw");

    	try {
	    	int iSize = m_buildings.size();
	    	WriteInt(file, iSize);

	    	for(Build building : m_buildings) {		// Buildの個数
	    		WriteByte(file, building.m_bVersion);
	    		WriteInt(file, building.m_iBuildID);

	            WriteString(file, building.m_szNumber);
	            WriteString(file, building.m_szName);
	            WriteString(file, building.m_szAddress);

	    		WriteShort(file, building.m_iYear);
	    		WriteShort(file, building.m_iMonth);

	    		int iRooms = building.m_room.size();
	    		WriteInt(file, iRooms);

	    		for(Room myRoom : building.m_room) {
	    			SaveRoom(file, myRoom);
	    		}
	    	}
	    	file.setLength(file.getFilePointer());		// 前のファイルが長くても後ろを残さない
    	} finally {
    		file.close();
    	}
    }

    /**
     * Writes one room in exactly the order LoadRoom reads it; a change here must be matched there
     * or every later record is misread.
     */
    private void SaveRoom(RandomAccessFile file, Room myRoom) throws IOException {
    	WriteByte(file, myRoom.m_bVersion);
    	WriteByte(file, myRoom.m_bStatus);
    	WriteInt(file, myRoom.m_iCustID);

    	WriteString(file, myRoom.m_szNumber);
    	WriteString(file, myRoom.m_szName);
    	WriteString(file, myRoom.m_szSuidoNumber);
    	WriteString(file, myRoom.m_szMeterNumber);

    	WriteShort(file, myRoom.m_iWaterSpec);
    	WriteShort(file, myRoom.m_iMeterWater);
    	WriteShort(file, myRoom.m_iOldMeter);

    	WriteShort(file, myRoom.m_iYear);
    	WriteShort(file, myRoom.m_iMonth);
    	WriteShort(file, myRoom.m_iDay);

    	WriteShort(file, myRoom.m_iPrevYear);
    	WriteShort(file, myRoom.m_iPrevMonth);
    	WriteShort(file, myRoom.m_iPrevDay);

    	WriteInt(file, myRoom.m_iWaterThisMonth);
    	WriteInt(file, myRoom.m_iUnderWaterThisMonth);

    	WriteString(file, myRoom.m_szWaterCalc);
    	WriteString(file, myRoom.m_szUnderWaterCalc);
    	WriteShort(file, myRoom.m_iOldUsed);
    	WriteString(file, myRoom.m_szInformation);

    	// The item count is written before the pairs so LoadRoom knows how many to read.
    	int iItems = myRoom.m_item.size();
    	WriteInt(file, iItems);

    	for(Item item : myRoom.m_item) {
    		WriteString(file, item.m_szName);
    		WriteInt(file, item.m_iValue);
    	}
    }

}
