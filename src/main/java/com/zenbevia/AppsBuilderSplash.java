/*
 * Splash screen that prepares the application before its home screen opens. It starts push
 * registration, through MyService on API level 7 and below or through setGCM otherwise, and
 * registers the device on a background thread. The app ID comes from a numeric prompt in demo
 * builds or from the id_app resource, and only once it is set does DownloadTask fetch the app
 * JSON, fetch each listed image and store the result with setInfos. onPostExecute then picks the
 * home activity from the "layout" value, records logout and orientation flags, and asks
 * Utility.checkForAuth to report to AuthHandler, which starts the home intent on success or shows
 * a failure dialog.
 */
package com.zenbevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderSplash extends Activity {
    private ProgressDialog dialog;	
    /**
     * The thread sets this field back to null itself once registerDevice returns.
     */
    public Thread threadRegisterDevice = null;
    /**
     * Filled in onPostExecute and started later by AuthHandler, so it must be set before
     * checkForAuth can report.
     */
    Intent homeIntent;
	ViewStub stub;
    private AppsBuilderApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        app = (AppsBuilderApplication)getApplication();
        app.createImageManager(this);
        
        // API level 7 or lower uses MyService; newer devices call setGCM with the fixed string.
        if (Build.VERSION.SDK_INT <= 7) {
        	startService(new Intent(this, MyService.class));
        } else {
        	app.setGCM(this, "551952836883");
        }
        
        threadRegisterDevice = new Thread(new Runnable() {
	           public void run() {
	        	 Utility.registerDevice(AppsBuilderSplash.this);
	        	 threadRegisterDevice = null;
	          }
        });
        threadRegisterDevice.start();
        
        // Reset on each launch; onPostExecute sets it to true only when the layout option "rotate"
        // is false.
        app.setNoLandscape(false);

      // A demo value of "1" asks for the ID first; the download starts only after OK with a
      // non-empty entry, and the dialog cannot be cancelled.
      if (getString(R.string.demo).equals("1")) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            
            alert.setTitle("Insert App ID:");

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              if (value.length() > 0) {
            	  int id = Integer.parseInt(value);
            	  app.setIDApp(id);
            	  new DownloadTask().execute();
              }              
            }
            });
            
            alert.setCancelable(false);

            alert.show();         
        } else {
        	// The id_app resource must hold an integer, or parseInt throws here.
        	int id = Integer.parseInt(getString(R.string.id_app)); 
        	app.setIDApp(id);
            new DownloadTask().execute();
        }
       
        
    }
    
    /**
     * Gives the inner task and handler the activity as Context, since inside them this is the
     * inner object.
     */
    private AppsBuilderSplash getContext() {
    	return this;
    }
    
    private class DownloadTask extends AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener {

    	@Override
		protected void onPreExecute() {
    		// onPreExecute runs on the UI thread before doInBackground, and inflates the stub so
    		// it shows during the download; the error path hides it again.
    		stub = (ViewStub) findViewById(android.R.id.empty);
    		stub.inflate();
        }

		@Override
		protected Long doInBackground(String... c) {
			JSONObject entries = JSONManager.getAppJSON(getContext());

			if (entries != null) {
				try {
					JSONArray images = entries.getJSONArray("images");
					// Each listed image goes through app.getImage, and the returned bitmap is
					// recycled at once rather than kept.
					for (int i = 0; i < images.length(); i++) {
						String img = images.getString(i);
						Bitmap b = app.getImage(getContext(), img);
						if (b != null) {
							b.recycle();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs even when entries is null, so onPostExecute then finds no infos and shows the
			// error dialog.
			app.setInfos(entries);
			
			return 0L;
		}
		
		@Override
		protected void onProgressUpdate(final Integer... progress) {
		}
		
		@Override
        protected void onPostExecute(Long result) {
			
			JSONObject infos = app.getInfos();
			if (infos == null) {
				stub.setVisibility(View.INVISIBLE);
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			    builder.setMessage("Error Loading the App\r\nCheck your internet connection"); 
			    // Cancelling the error dialog reaches onCancel below, which ends the process.
			    builder.setOnCancelListener(this);

			    AlertDialog alert = builder.create();

			    alert.show();
			} else {
				Handler handler = new AuthHandler();
				String layoutType = infos.optString("layout", "");
				// "lowpanel" opens AppsBuilderTabView; any other value, including a missing
				// "layout", opens AppsBuilderCategory.
				if (layoutType.equals("lowpanel")) {
					app.setTab(true);
					JSONObject auth = null;
					try {
						try {
							// A missing "pageoption" makes optJSONObject return null and the
							// NullPointerException is caught; a missing "auth" throws
							// JSONException from getJSONObject. In both cases auth stays null and
							// setLogout is skipped.
							auth = infos.optJSONObject("pageoption").getJSONObject("auth");
							if (auth != null) {
								app.setLogout(true);
							} else {
								app.setLogout(false);
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Kept in the field homeIntent because AuthHandler starts it only after
					// checkForAuth reports success.
					homeIntent = new Intent(getBaseContext(), AppsBuilderTabView.class);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					homeIntent.putExtra("home", true);
					homeIntent.putExtra("title", "");			
					// The result comes back as a Message to AuthHandler.
					Utility.checkForAuth(AppsBuilderSplash.this, auth, handler);			
				} else {
					app.setTab(false);
					JSONObject layoutoption = infos.optJSONObject("layoutoption");
					// "rotate" defaults to true, also without a "layoutoption" object, and false
					// locks later screens to portrait.
					boolean rotate = layoutoption == null || layoutoption.optBoolean("rotate", true);
					if (!rotate) {
						app.setNoLandscape(true);
					}
					JSONObject auth = null;
					try {
						try {
							// Here the NullPointerException is swallowed and the null test runs
							// after it, so a missing "pageoption" gives setLogout(false).
							auth = infos.optJSONObject("pageoption").getJSONObject("auth");
						} catch (NullPointerException e) {
						}
						if (auth != null) {
							app.setLogout(true);
						} else {
							app.setLogout(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					homeIntent = new Intent(getBaseContext(), AppsBuilderCategory.class);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					homeIntent.putExtra("home", true);
					homeIntent.putExtra("title", "");			
					
					Utility.checkForAuth(AppsBuilderSplash.this, auth, handler);
				}
				
				
			}
       }
	    public void onCancel(DialogInterface dialog) {
	        // Exit the app
	        System.exit(-1);
	    }

    }
    
    @SuppressLint("HandlerLeak") 
    private class AuthHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		Bundle bundle = msg.getData();
    		// Only an "auth" key that is present and true counts as success; a missing key is
    		// handled as a failure.
    		if (bundle.containsKey("auth") && bundle.getBoolean("auth")) {
    			startActivity(homeIntent);
    		} else {
            	AlertDialog alertDialog = new AlertDialog.Builder(
            			AppsBuilderSplash.this).setTitle("AUTHENTICATION FAILURE").setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes the splash after the user confirms the failure.
                                finish();
                            }
                        }).create();
            	alertDialog.show();
            }
        }
    }
}
