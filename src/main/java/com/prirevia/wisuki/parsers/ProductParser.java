/*
 * Extracts the product identifiers from a JSON "items" array into a list of lower-case strings on
 * a background thread, then reports the outcome through the listener.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductParser extends AsyncTask<Integer, Integer, Boolean>  {
	
	private OnParserFinished mCallback;
	private JSONObject mJsonObject;	
	private ArrayList<String> mProductsSku;
	
	private Context mContext;
	
	
	public ProductParser(Context c) {
		mContext = c;
		mProductsSku = new ArrayList<String>();
	}
	
	public ProductParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		return this;
	}
	
	public ProductParser setJsonObject(JSONObject jsonObject) {		
		mJsonObject = jsonObject;		
		return this;
	}
	
	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			JSONArray objectsArray = mJsonObject.getJSONArray("items");
			
			for (int i = 0; i < objectsArray.length(); i++) {
				JSONObject object = objectsArray.getJSONObject(i);
				
				// Lower-casing with Locale.US gives the same result in every device language, for
				// example avoiding the Turkish dotless i. Duplicates are kept.
				String sku = object.getString("product_identifier_name").toLowerCase(Locale.US);
				// On failure the list keeps the identifiers added before the bad item, so
				// getResult can be non-empty even when the listener got onFailure.
				mProductsSku.add(sku);
			}
			
			
		} 
		catch(Exception ex) {
			return false;
		}		
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			mCallback.onSuccess();
		}
		else {
			mCallback.onFailure();
		}
	}
	
	public ArrayList<String> getResult() {		
		return mProductsSku;
	}

}
