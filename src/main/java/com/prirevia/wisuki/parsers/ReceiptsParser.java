/*
 * Turns the "items" array of a receipts response into PurchaseItem objects on a background thread,
 * then reports through the listener. Each item holds a business, a product name, a date and a
 * product identifier.
 */
package com.prirevia.wisuki.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.adapter_items.PurchaseItem;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiptsParser extends AsyncTask<Integer, Integer, Boolean> {
	
	private JSONObject mJsonObject;
	private OnParserFinished mCallback;
	
	private ArrayList<PurchaseItem> mItems;

	public ReceiptsParser(JSONObject jsonObject) {
		mJsonObject = jsonObject;
		mItems = new ArrayList<PurchaseItem>();
	}
	
	public ReceiptsParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		
		return this;
	}

	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try
		{
			JSONArray itemsArray = mJsonObject.getJSONArray("items");

			for (int i = 0; i < itemsArray.length(); i++){
				JSONObject itemInfo = (JSONObject) itemsArray.get(i);

				PurchaseItem item = new PurchaseItem();
				// issue_date is in seconds and DateTime takes milliseconds, so 1500 becomes
				// 1500000. Joda builds the date in the default time zone.
				long millis = itemInfo.getLong("issue_date") * 1000;
				DateTime date = new DateTime(millis);

				// Every item needs business, product and product_identifier_name. One missing key
				// fails the parse and leaves the earlier items in the list that getResult returns.
				item.setBusiness(itemInfo.getString("business"))
				.setName(itemInfo.getString("product"))
				.setDate(date).setSku(itemInfo.getString("product_identifier_name"));

				mItems.add(item);
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	public ArrayList<PurchaseItem> getResult() {
		return mItems;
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
}
