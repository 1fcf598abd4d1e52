/*
 * Loads the rule file CALC.DAT from external storage into one shared instance and evaluates a
 * named rule. Init reads a version byte and a rule count. Each CalcRule then reads its own record
 * from the same stream, in order, using little-endian integers and length-prefixed Shift_JIS
 * strings. GetDescription, Find and Run look a rule up by name, ignoring case, and take the first
 * match in file order.
 */
package jp.alvafen.suiken;

import android.os.Environment;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import jp.alvafen.cparser.CParser;

/**
 * CALC.DATファイルを一元管理して、一行単位の計算を行う。
 */
public class CalcExpression {

	/**
	 * One record of the file; Load must read fields in exactly this order, since records sit back
	 * to back with no separators.
	 */
	class CalcRule 
	{
		byte m_bVersion;

	    String m_szName;
	    String m_szComment;
	    String m_szExpression;

		// 複雑な計算式をテーブル値にしてみる
	    ArrayList<Integer> m_iValues = new ArrayList<Integer>();

	    boolean m_bTable;
	    
		int	m_id;
		int m_tmInstalled;
		
		int m_iPrice;
		
	    public void Load(RandomAccessFile in) throws IOException
	    {
	    	m_bVersion = in.readByte();
	    	
	    	m_szName = ReadString(in);
	    	m_szComment = ReadString(in);
	    	m_szExpression = ReadString(in);
	        int flag = ReadInt(in);
	        
	        // Any nonzero flag makes the rule a value table instead of an expression.
	        m_bTable = flag != 0;
	        if(m_bTable){
		        int iSize = ReadInt(in);
		        // Widened to long so a huge count cannot overflow; a count needing more bytes than
		        // remain raises EOFException.
		        if((long)iSize * 4 > in.length() - in.getFilePointer()){
		        	throw new EOFException();
		        }
		        for(int i=0; i<iSize; i++){
		        	int iValue = ReadInt(in);
		        	m_iValues.add(iValue);
		        }
	        }
	        
	        // Records below version 3 stop here, leaving id, install value and price at 0.
	        if(m_bVersion >= 3){
		        m_id = ReadInt(in);
		        m_tmInstalled = ReadInt(in);
		        
		        // Only this exact install value is followed by two more integers, read and
		        // discarded so the price comes from the right bytes.
		        if(m_tmInstalled == -2147483638){
		        	// 追加の2値を読み飛ばす
		        	ReadInt(in);
		        	ReadInt(in);
		        }
		        
		        m_iPrice = ReadInt(in);
	        }
	    	
	    }
	};
	
	ArrayList<CalcRule> m_rule = new ArrayList<CalcRule>();
	
    private byte m_bVersion;
    private int m_iSize;

	private CalcExpression(){
	};
	
	static private CalcExpression instance = new CalcExpression();
	
	static public CalcExpression getInstance(){
		return instance;
	}
	
    private int ReadInt(RandomAccessFile in) throws IOException{
		int iReturn = 0;
		
		// Bytes are little-endian: 01 02 00 00 gives 0x0201, that is 513.
		iReturn = in.readByte() & 0xff;
		iReturn |= (in.readByte() & 0xff) << 8;
		iReturn |= (in.readByte() & 0xff) << 16;
		iReturn |= (in.readByte() & 0xff) << 24;

		return iReturn;
    }

    private short ReadShort(RandomAccessFile in) throws IOException{
		int iReturn = 0;
		
		iReturn = in.readByte() & 0xff;
		iReturn |= (in.readByte() & 0xff) << 8;

		return (short)iReturn;
    }

    private byte ReadByte(RandomAccessFile in) throws IOException{
		int bReturn = 0;
		
		bReturn = in.readByte() & 0xff;
		return (byte)bReturn;
    }

    private String ReadString(RandomAccessFile in) throws IOException{
    	int iSize;
    	
    	iSize = in.readUnsignedByte();
    	// A first byte of 255 escapes to a 16-bit little-endian length, so FF 2C 01 means 300
    	// bytes; any other value is the length itself.
    	if(iSize == 255){
    		iSize = in.readUnsignedByte();
    		iSize |= in.readUnsignedByte() << 8;
    	}
    	
    	if(iSize > in.length() - in.getFilePointer()){
    		throw new EOFException();
    	}
    	
    	byte[] bufferSJIS = new byte[iSize];
    	in.readFully(bufferSJIS, 0, iSize);
    	
    	return new String(bufferSJIS, "Shift_JIS");
    }
    
    private boolean m_bInit = false;
    public void Init(){
    	// Runs once per process; the flag is set even after an I/O error, so rules read before the
    	// error remain and the file is not read again.
    	if(!m_bInit){
	        try {
	        	String filePath = Environment.getExternalStorageDirectory() + "/suiken/CALC.DAT"; 
	            RandomAccessFile in = new RandomAccessFile(filePath, "r");

	            try {
		            m_bVersion = in.readByte();
		            m_iSize = ReadInt(in);
		            
		            for(int i=0; i<m_iSize; i++){
		            	CalcRule rule = new CalcRule();
	            		rule.Load(in);
		            	
		            	m_rule.add(rule);
		            }
	            } finally {
	            	in.close();
	            }
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }catch(IOException e){
	        	e.printStackTrace();
	        }
	    	
	        m_bInit = true;
    	}
    }
    
    /**
     * Returns an empty string when no rule matches, including when Init loaded nothing.
     */
    public String GetDescription(String szExpression){

    	for(CalcRule rule: m_rule){
    		if(rule.m_szName.equalsIgnoreCase(szExpression)){
    			return rule.m_szComment;
    		}
    	}
    	
    	return "";
    }
    
    public boolean Find(String szExpression){
    	for(CalcRule rule: m_rule){
    		if(rule.m_szName.equalsIgnoreCase(szExpression)){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * A table rule returns the entry at index iUsed, and throws IndexOutOfBoundsException when the
     * table has no such entry. Other rules run their expression with iUsed as argument 1 and iSpec
     * as argument 2, and a parse or run error is thrown. Returns 0 when no rule has this name.
     */
    public int Run(String szExpression, int iUsed, int iSpec) throws CParser.CParserException{

    	for(CalcRule rule: m_rule){
    		if(rule.m_szName.equalsIgnoreCase(szExpression)){
    			if(!rule.m_bTable){
	    			CParser parser = new CParser();
					parser.SetSource(rule.m_szExpression);
					parser.SetArg(1, iUsed);
					parser.SetArg(2, iSpec);

					parser.ParseSource();
					parser.Run(rule.m_szName);
					
					return (int)parser.GetReturnValue();
    			} else {
    				return rule.m_iValues.get(iUsed);
    			}
    		}
    	}
    	
    	return 0;
    }
};
