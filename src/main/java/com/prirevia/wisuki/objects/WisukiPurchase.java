/*
 * Holds one purchase record as JSON and manages the list of pending purchases, which is kept
 * encrypted in app preferences. The static methods either read that list back wrapped under a
 * "purchases" key or clear it, while instances only serialize their own fields.
 */
package com.prirevia.wisuki.objects;

import android.content.Context;

import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.singletons.WkUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class WisukiPurchase {
	
	private String type = "payment";
	private String transactionId;
	private String productId;
	private long transactionDate;
	
	/**
	 * Returns null both when nothing is stored and when decryption or JSON parsing throws, so
	 * callers cannot tell these two cases apart.
	 */
	public static String getPendingPurchases(Context context) {
		try {
			String purchases_cyhper = AppPreferences.getInstance(context).getPurchases();
			
			if(purchases_cyhper==null) {
				return null;
			}
			
			JSONArray purchases = new JSONArray(WkUtilities.decrypt("WisukiPurchase", purchases_cyhper));
		
			JSONObject main = new JSONObject();
			
			main.put("purchases", purchases);
			
			return main.toString();
		} 
		catch(Exception ex) {
			return null;
		}
	}
	
	public static void deletePendingPurchases(Context context) {
		// Storing null is how the pending list is cleared, so a later getPendingPurchases returns
		// null.
		AppPreferences.getInstance(context).savePurchases(null);
	}
	
	public WisukiPurchase() {}
	
	public JSONObject toJson() {
		JSONObject wsj = new JSONObject();
		
		try {
			// org.json drops a key whose value is null, so an unset id or product is left out of
			// the output rather than written as null.
			wsj.put("transactionIdentifier", transactionId);
			wsj.put("product_identifier_name", productId);
			wsj.put("type", type);
			wsj.put("date", transactionDate);
			
			return wsj;
		} 
		catch(Exception ex) {
			return null;
		}
	}
	
	@Override
	public String toString() {
		if(toJson()==null) {
			return null;
		}
		
		return toJson().toString();
	}
	
}
