/*
 * Turns a JSON account document into a list of AOSSubAccount objects, each built from one element
 * of the subAccounts array. parse rebuilds that list on every call and returns the JSONException
 * it hit, or null on success.
 */
package com.lanlenex.enterprise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSAccount extends AOSObject
{
	private static final String jsonSubAccountsSectionName = "subAccounts"; 

	private final List<AOSSubAccount> subAccounts = new ArrayList<AOSSubAccount>();
	
	@Override
	public Exception parse(String _json)
	{
		android.util.Log.i("AOSAccount parse", _json);
		
		// Clearing first means a failed parse leaves only the sub-accounts read before the error,
		// never ones left over from an earlier call.
		subAccounts.clear();

		JSONException exception = null;
		
		try
		{
			JSONObject jsonAccount = new JSONObject(_json);
			JSONArray jsonSubAccounts = jsonAccount.getJSONArray(jsonSubAccountsSectionName);

			for (int i = 0; i < jsonSubAccounts.length(); ++i)
			{
				AOSSubAccount subAccount = new AOSSubAccount();
				subAccount.parse(jsonSubAccounts.getString(i));
				
				subAccounts.add(subAccount);
			}
		}
		catch (JSONException _e)
		{
			_e.printStackTrace();
			exception = _e; 
		}

		return exception;
	}
	
	public List<AOSSubAccount> getSubAccounts()
	{
		return subAccounts;
	}

	public static AOSAccount getEmpty()
	{
		return new AOSAccount();
	}
}
