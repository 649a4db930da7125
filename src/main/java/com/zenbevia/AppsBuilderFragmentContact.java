/*
 * Shows a tree node's contact entries as a list and opens each one through a view intent.
 * onCreateView finds the node from the "category" index path, inflates the list and sets the title
 * and backgrounds. onActivityCreated then runs Utility.checkForAuth with an AuthHandler. On
 * success the handler binds the node's option "values" array to an adapter. A tap turns the
 * entry's type and value into a URI.
 */
package com.zenbevia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentContact extends Fragment 
													implements AdapterView.OnItemClickListener{
	
	private View view;
	Handler handler;
	JSONObject infos;
	private JSONArray items;

	private boolean isHome;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		view = inflater.inflate(R.layout.listview,container,false);
		
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
		
		isHome = getArguments().getBoolean("home",false);
		
		if(c != null) category.addAll(c);
		// The index path comes from the arguments; an absent path leaves it empty.
		infos = app.getCategory(category);
		
		// A missing "nome" gives an empty title.
		String title = infos.optString("nome","");
		if(title != null){
			TextView t = (TextView) view.findViewById(R.id.title);
			t.setText(title);
		}
		
		JSONObject layoutoption = infos.optJSONObject("layoutoption");
		// Home uses the "header"/"bg" keys; other screens use "header2"/"bg2" and add the shared
		// header.
		if(isHome){
			Utility.setBackgrounds(getActivity(), view, "header" , "bg", layoutoption);
		}else{
			Utility.setBackgrounds(getActivity(), view, "header2" , "bg2", layoutoption);
			Utility.setHeader(getActivity(),view);
		}
		
		handler = new AuthHandler(app,inflater,container);
		
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		JSONObject auth = null;
		try {
			// Without "pageoption" the exception is printed and the auth check still runs with a
			// null auth.
			JSONObject pageoption = infos.getJSONObject("pageoption");
			auth = pageoption.optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utility.checkForAuth(getActivity(),auth,handler);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		try {
			// items is set by the handler only after a successful auth.
			JSONObject it = items.getJSONObject(position);
			// A missing "type" or "value" throws; the exception is printed and nothing opens.
			String type = it.getString("type");
			String value = it.getString("value");
			// The entry type picks the URI scheme, and unknown types use the value unchanged. A
			// phone value "555" gives "tel:555". A map value is appended to the maps query URL
			// encoded as a query value.
			String url = value;
			if(type.equals("phone")){
				url = "tel:"+value;
			}else if(type.equals("sms")){
				url = "sms:"+value;
			}else if(type.equals("mail")){
				url = "mailto:"+value;
			}else if(type.equals("map")){
				url = "http://maps.google.com/?q="+Uri.encode(value);
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);  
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
	 * Builds the contact list once the auth message data holds "auth" set to true.
	 */
	private class AuthHandler extends Handler{
		
		AppsBuilderApplication app;
		LayoutInflater inflater; 
		ViewGroup container;
		
		public AuthHandler(AppsBuilderApplication app, LayoutInflater inflater, ViewGroup container) {
			this.app = app;
			this.inflater = inflater;
			this.container = container;
		}
		
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(bundle.containsKey("auth") && bundle.getBoolean("auth") == true){
				try {
					
					// A missing "option" or "values" throws. The list then keeps no adapter, but
					// the ad step below still runs.
					JSONObject option = infos.getJSONObject("option");
					items = option.getJSONArray("values");
					
					ListView listView = (ListView)view.findViewById(android.R.id.list);
					listView.setOnItemClickListener(AppsBuilderFragmentContact.this);
					
					AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getActivity(),items,R.layout.listitem);
					
					JSONObject layoutoption = infos.optJSONObject("layoutoption");
					if(layoutoption != null){
						try {
							String bgscheme = layoutoption.optString("bgscheme");
							if(layoutoption.has("bgcolor")){
								String bgcolor = layoutoption.getString("bgcolor");
								// A missing "bgalpha" keeps the colour opaque.
								double opacity = layoutoption.optDouble("bgalpha",1.0);
								feedAdapter.setBgColor(Utility.getColor(bgcolor,opacity), bgscheme);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Rows take their title from each entry's "name" and their description from
					// its "value".
					feedAdapter.setTitleKeys("name","feed_title");
					feedAdapter.setDescriptionKeys("value","feed_desc");
					feedAdapter.setContactImg(true);
					listView.setAdapter(feedAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Utility.setAdv(getActivity(), view);
			}else{
				 // Any other result shows a failure dialog whose OK button only closes it.
				 new AlertDialog.Builder(getActivity())
				 	.setTitle("AUTHENTICATION")
				    .setMessage("Failed!!")
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
				    .create()
				    .show();
			}
		}
	}
	
}
