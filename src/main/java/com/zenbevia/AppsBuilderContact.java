/*
 * Lists a node's contact entries from its option "values" and opens a tapped entry in an outside
 * app. As on the category screen, onCreate finds the node by the intent's "category" path and
 * passes its auth option to Utility.checkForAuth. The AuthHandler builds the list, title, banner
 * and header only when the message carries "auth" true, and otherwise shows a dialog that closes
 * the screen. onItemClick turns the entry's type and value into a URI and starts an ACTION_VIEW
 * intent.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderContact extends Activity implements AdapterView.OnItemClickListener {
	JSONObject infos;
	/**
	 * Entries from option.values; onItemClick indexes them by list position, so they must stay in
	 * adapter order.
	 */
	private JSONArray items;
	private ArrayList<Integer> category;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
    	category = new ArrayList<Integer>();
    	ArrayList<Integer> category_extra = getIntent().getIntegerArrayListExtra("category");
    	if (category_extra!=null)
    		category.addAll(category_extra);
    	infos = app.getCategory(category);
		JSONObject auth = null;
		try {
			// A missing "pageoption" or "auth" throws JSONException, which is caught, and auth
			// stays null.
			auth = infos.getJSONObject("pageoption").getJSONObject("auth");
		} catch(JSONException e) {
		    e.printStackTrace();
		}
		//code for orientation
		if (app.noLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Handler handler = new AuthHandler(app);
		Utility.checkForAuth(this, auth, handler);
    }
    
    /**
     * Same contract as on the category screen: a message without "auth" true shows the failure
     * dialog.
     */
    private class AuthHandler extends Handler {
    	AppsBuilderApplication app;
    	public AuthHandler(AppsBuilderApplication app) {
    		this.app = app;
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		Bundle bundle = msg.getData();
    		//auth succeeded
    		if (bundle.containsKey("auth") && bundle.getBoolean("auth")) {
    	    	// The content view is set before parsing, so a missing "option" or "values" leaves
    	    	// an empty list while the title, banner and header are still set.
    	    	setContentView(R.layout.listview);
            	try {

    	    		JSONObject option = infos.getJSONObject("option");
    	    		items = option.getJSONArray("values");
                    ListView listView =(ListView)findViewById(android.R.id.list);
                    listView.setOnItemClickListener(getContext());
                    AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getContext(), items, R.layout.listitem);
                	JSONObject layoutoption = infos.optJSONObject("layoutoption");
            		try {
            			if (layoutoption!=null) {
            				String scheme = layoutoption.optString("bgscheme");
            				if (layoutoption.has("bgcolor")) {
            					String bgcolor = layoutoption.getString("bgcolor");
            					double bgalpha = layoutoption.optDouble("bgalpha", 1d);

            					feedAdapter.setBgColor(Utility.getColor(bgcolor, bgalpha), scheme);

            				}
            			}
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
            		// Each row takes its title from "name" and its description from "value", with
            		// contact images turned on.
            		feedAdapter.setTitleKeys("name", "feed_title");
            		feedAdapter.setDescriptionKeys("value", "feed_desc");
            		feedAdapter.setContactImg(true);
                    listView.setAdapter(feedAdapter);	            
                    
            	} catch (JSONException e) {
        			e.printStackTrace();
        		}
    			// The default of an empty string means a missing name clears the title text.
    			String title = infos.optString("nome", "");
    			if (title!=null) {
    				TextView t = (TextView)findViewById(R.id.title);
    				t.setText(title);
    			}
    			JSONObject layoutoption = infos.optJSONObject("layoutoption");

    			//bottom banner (adv)
    			Utility.setAdv(AppsBuilderContact.this.getContext());

    	    	
    	    	Utility.setBackgrounds(getContext(), "header2", "bg2", layoutoption);
    	    	Utility.setHeader(AppsBuilderContact.this);
    		}
    		//Auth failed
    		else {
				new AlertDialog.Builder(AppsBuilderContact.this)
				.setTitle("AUTHENTICATION")
				.setMessage("Failed!!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						AppsBuilderContact.this.finish();
					}
				})
				.create()
				.show();
    		}
    	}
    }
   
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	try {
			JSONObject obj = items.getJSONObject(position);
			String type = obj.getString("type");
			String value = obj.getString("value");
			String url = value;
			// For example, {"type":"phone","value":"123"} gives "tel:123"; a map value is
			// URI-encoded into the q parameter; any other type uses the value as the address
			// unchanged.
			if (type.equals("phone")) {
				url = "tel:"+value;
			}
			else if (type.equals("sms")) {
				url = "sms:"+value;
			}
			else if (type.equals("mail")) {
				url = "mailto:"+value;
		
			}
			else if (type.equals("map")) {
				url = "http://maps.google.com/?q="+Uri.encode(value);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			// No app on this device opens the address, so nothing opens.
			e.printStackTrace();
		}

    }
	
    /**
     * Gives the inner handler the activity as listener and context.
     */
    private AppsBuilderContact getContext() {
    	return this;
    }
}
