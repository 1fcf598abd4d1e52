/*
 * Lets the user pick a calculation rule from a list and returns its name to the calling activity.
 * It reads the caller's extras and loads the shared rules. It then lists the comment of each rule
 * whose name prefix fits the requested kind. A tap maps the chosen comment back to a rule name,
 * which goes into the result's "expression" extra.
 */
package jp.alvafen.suiken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SelectCalc extends Activity {

	static int m_iBuildID;
	static int m_iCustID;
	
	static int m_iWhich;
	static String m_szTitle;
	
	ArrayAdapter<String> adapter;
	static CalcExpression m_ex;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.select);
        
		Bundle bundle = getIntent().getExtras();

		m_iBuildID = bundle.getInt("build-id");
		m_iCustID = bundle.getInt("room-id");

		m_iWhich = bundle.getInt("which");
		m_szTitle = bundle.getString("Title");

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		
		m_ex = CalcExpression.getInstance();
		m_ex.Init();
		
		// 種別に合う接頭辞の計算式だけを一覧に載せる
		for(final CalcExpression.CalcRule rule: m_ex.m_rule){
			// Kind 0 lists names starting with W_ and kind 1 names starting with U_, in either
			// case; any other kind leaves the list empty.
			if(m_iWhich == 0){
				if(rule.m_szName.matches("[Ww]_.*")){
					adapter.add(rule.m_szComment);
					Log.i("CAL", rule.m_szComment);
				}
			} else if(m_iWhich == 1){
				if(rule.m_szName.matches("[Uu]_.*")){
					adapter.add(rule.m_szComment);
				}
			}
		}
		
		TextView textView;
		
		textView = (TextView)this.findViewById(R.id.select_title);
		textView.setText(m_szTitle);
		
		ListView listView = (ListView)findViewById(R.id.listview);
		listView.setAdapter(adapter);

		// リストビュークリックで値決定
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String szComment = adapter.getItem(position);
				
				for(final CalcExpression.CalcRule rule: m_ex.m_rule){
					// Matching is by comment text, so when several rules share a comment, each
					// match sets the result again and the last one in file order is returned.
					if(rule.m_szComment.equals(szComment)){
						
						Intent entry = new Intent(SelectCalc.this, SuikenActivity.class);
						entry.putExtra("expression", rule.m_szName);
						
						setResult(RESULT_OK, entry);		// 戻る
						finish();
					}
				}
            }
        });
		
	}
	
}
