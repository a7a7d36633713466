/*
 * Holds a JSON object or a JSON array received from elsewhere and turns the object's values into
 * ContentValues. setColumnKeys chooses which keys are copied, and each value is stored as a
 * string. A key the object lacks is skipped.
 */
package com.teltatro.android.data;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataHolder {
	private final String TAG = JsonDataHolder.class.getSimpleName();
	protected JSONArray mJsonArray;
	protected JSONObject mJsonData;
	protected String[] mColumnKeys;
	
	public JsonDataHolder(JSONObject jsonObj){
		mJsonData = jsonObj;
	}
	
	public JsonDataHolder(JSONArray avatarData) {
		mJsonArray = avatarData;
	}

	public void setColumnKeys(String[] keys){
		mColumnKeys = keys;
	}
	
	public void setJsonData(JSONObject json){
		mJsonData  = json;
	}
	
	/**
	 * Returns empty values when no object or keys are set. A key missing from the object throws
	 * JSONException, which is printed and leaves that column out.
	 */
	public ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		
		if(mJsonData!=null && mColumnKeys != null){
			for(int ii=0; ii<mColumnKeys.length; ++ii){
				try {
					String key = mColumnKeys[ii];
					cv.put(key, mJsonData.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return cv;
	}
	
	/**
	 * @return size of data, return -1 if data invalid
	 */
	public int getDataCount(){
		if(isDataValid()){
			return mJsonData.length();
		}else
			return -1;
	}

	public boolean isDataValid(){
		return mJsonData!=null || mJsonArray !=null;
	}
	
	/**
	 *  Return array size
	 * @return
	 */
	public int getDataArraySize(){
		int size = 0;
		if(mJsonArray!=null)
			size = mJsonArray.length();
		return size;
	}

}
