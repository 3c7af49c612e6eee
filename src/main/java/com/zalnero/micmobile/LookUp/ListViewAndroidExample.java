/*
 * Drives a vehicle catalog drill-down (year, make, model, product, then engine or application) by
 * posting one query at a time to a server and listing the returned items. Each request runs in the
 * inner AsyncTask TheTask. Its onPostExecute chooses a branch by the task's command tag or by the
 * query's "action" field, then rebuilds the list, opens a browser, fills in prices or starts
 * another TheTask. Each back button keeps the query that filled its level in a *_URL field, so
 * tapping it replays that query. VIN scans and plate lookups decode a vehicle, store its year,
 * make, model and engine ids, and go straight to the products query. Those ids then choose a
 * matching engine row automatically.
 */
package com.zalnero.micmobile.LookUp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalnero.micmobile.Cart.Cart;
import com.zalnero.micmobile.CrossReference.CrossReference;
import com.zalnero.micmobile.Login.Login;
import com.zalnero.micmobile.PartSearch.PartSearch;
import com.zalnero.micmobile.R;
import com.zalnero.micmobile.utils.AppConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity fields hold the breadcrumb state, the current rows and the running task, and both the
 * click handlers and TheTask.onPostExecute read and write them.
 */
public class ListViewAndroidExample extends AppCompatActivity{
	
    /**
     * Breadcrumb buttons, one per level. Each shows the label picked at its level; tapping it
     * replays the query that produced the list the label was picked from.
     */
    Button cart, scanner, back_button_year, back_button_make, back_button_model, back_button_product, back_button_app_for_engine, mic_plus ;
    
    /**
     * Holds the saved state name and the settings (icas_id, show_stock_level,
     * show_price_from_file) that gate the price button.
     */
    SharedPreferences shared_pref;
	Activity activity;
	
	Button decode_license_plate, mic_get_price;
	
	TextView header_second_textview, header_second_welcome_message;
	ListView list;
	private TheTask mTask;
	
	 /**
	  * Despite the names, these hold query strings, not web addresses: the params_row of the
	  * request that last filled each level. An empty string means that level has not been reached,
	  * and the mic_plus button checks for exactly that.
	  */
	 private String back_button_year_URL;
	 private String back_button_make_URL;
	 private String back_button_model_URL;
	 private String back_button_product_URL;
	 private String back_button_app_for_engine_URL;
	 
	 /**
	  * Year, make and model of the current vehicle. They come from the labels picked while
	  * browsing or from a VIN or plate decode, and feed the mic_plus_get_engines query.
	  */
	 private String mic_plus_model;
	 private String mic_plus_year;
	 private String mic_plus_make;
	 /**
	  * Engine ids from the last VIN or plate decode. When either is non-empty, a
	  * checkEngineRequirement list selects the matching row by itself; most navigation actions
	  * clear them.
	  */
	 private String vin_license_plate_aces_engine_id;
	 private String vin_license_plate_engine_id;
	 
	 private String motor_access_status;
	 private String motor_access_pin;
	 	

	    /**
	     * Credentials from the launching intent, sent with every request body and passed on to the
	     * other activities.
	     */
	    private String login;

	    private String password;
	    private String userid;
	    
	    /**
	     * Rows of the list currently shown. The list branch replaces it on each response; the
	     * getPrice branch takes it from the adapter and prunes it.
	     */
	    ArrayList<row_object> list_of_element = new ArrayList<row_object>();
	    
	    String previouse_state  = "";	
	    String previouse_state_command  = "";	
	    /**
	     * Product code of the last level-changing query that did not auto-select an engine; the
	     * getPrice request sends it as prodCode.
	     */
	    String productCode;
	    
	    Button  mic_cart;
	    ImageView main_header_popup;
	    /**
	     * Select mode flag. While it is true, ordinary row taps, including the automatic ones that
	     * onPostExecute makes with performItemClick, do nothing.
	     */
	    boolean long_press = false;
	    BaseAdapter2 adapter;
	    BaseAdapter_LookUp adapter_lookup;
	    
	    
	    BaseAdapter_LookUp_With_Price adapter_lookup_with_price;
	    	
	    
	    
	 /**
	  * Wires the views and listeners and starts the first request for the year list.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.list_view);
		  
		  shared_pref = getSharedPreferences("MIC_Mobile_SharedPreferences", Context.MODE_PRIVATE);
		  
		  // These start as "" because later code calls equals on them, for example the mic_plus
		  // check, and a null would throw there.
		  vin_license_plate_aces_engine_id = "";
		  vin_license_plate_engine_id = "";
		  back_button_app_for_engine_URL = "" ;
		  back_button_product_URL = ""; 
		  back_button_model_URL = "" ;
		  back_button_make_URL = "" ;
		  back_button_year_URL = "";
		  productCode = "";
		  
		  Intent intent = getIntent();
		  // Later code calls trim() on both, so the launching intent has to supply the "login" and
		  // "password" extras.
		  login = intent.getStringExtra("login");
		  password = intent.getStringExtra("password");
		  
			 list = (ListView) findViewById(R.id.listView1);
			
				// The loading panel is hidden again in onPostExecute. That callback cannot run
				// before onCreate returns, so the views found below are set by the time it uses
				// them.
				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
				 mTask = new TheTask("getYears");   
			     mTask.execute();
			 
			
			activity = this;
			back_button_year = (Button)findViewById(R.id.back_button_year);
			back_button_make = (Button)findViewById(R.id.back_button_make);
			back_button_model = (Button)findViewById(R.id.back_button_model);
			back_button_product = (Button)findViewById(R.id.back_button_product);
			back_button_app_for_engine = (Button)findViewById(R.id.back_button_app_for_engine);
			header_second_welcome_message = (TextView)findViewById(R.id.header_second_welcome_message);
			
			mic_cart = (Button)findViewById(R.id.mic_cart);
			
			// Reruns getYears. The getYears branch of onPostExecute resets every level, so the
			// replay flag changes nothing here.
			back_button_year.setOnClickListener(new View.OnClickListener() {
	 			
	 			@Override 
	 			public void onClick(View v) {
	 				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	 				long_press = false;
	 				// Clearing the decoded ids stops a later engine list from being auto-selected
	 				// after the user navigates by hand.
	 				vin_license_plate_aces_engine_id = "";
	 				vin_license_plate_engine_id = "";
	 				mTask = new TheTask("getYears", "", back_button_year.getText().toString(), "", "", mic_plus_year, true);   
	    			mTask.execute();
	 			}
	 		});
			
			
			back_button_make.setOnClickListener(new View.OnClickListener() {
	 			
	 			@Override 
	 			public void onClick(View v) {
	 				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	 				long_press = false;
	 				vin_license_plate_aces_engine_id = "";
	 				vin_license_plate_engine_id = "";
	 				// Replays the stored getMakes query. Because do_not_touch_history is true, the
	 				// year label stays as it is, while the getMakes branch still hides deeper
	 				// buttons and clears deeper queries.
	 				mTask = new TheTask(back_button_year_URL, "", back_button_make.getText().toString(), "", "", mic_plus_make, true);   
	    			mTask.execute();
	 			}
	 		});
			
			back_button_model.setOnClickListener(new View.OnClickListener() {
	 			
	 			@Override 
	 			public void onClick(View v) {
	 				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	 				long_press = false;
	 				vin_license_plate_aces_engine_id = "";
	 				vin_license_plate_engine_id = "";
	 				
	 				// Replays the stored getModels query to list the makes' models again.
	 				mTask = new TheTask(back_button_make_URL, "", back_button_model.getText().toString(), "", "", mic_plus_model, true);   
	    			mTask.execute();
	 			}
	 		});
			
			// Unlike the other back buttons, this one keeps the decoded engine ids. A product tap
			// that follows can still trigger the automatic engine pick.
			back_button_product.setOnClickListener(new View.OnClickListener() {
	 			
	 			@Override 
	 			public void onClick(View v) {
	 				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	 				long_press = false;
	 				
	 				// back_button_model_URL holds either a getProducts query or, after mic_plus, a
	 				// mic_plus_get_engines query, so this replays whichever filled that level.
	 				mTask = new TheTask(back_button_model_URL, "", back_button_product.getText().toString(), "", "", "", true);   
	    			mTask.execute();
	 			}
	 		});
			
			
			back_button_app_for_engine.setOnClickListener(new View.OnClickListener() {
	 			
	 			@Override 
	 			public void onClick(View v) {
	 				findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	 				long_press = false;
	 				vin_license_plate_aces_engine_id = "";
	 				vin_license_plate_engine_id = "";
	 				
	 				// Replays the query stored when the product, or the engine for mic_plus, was
	 				// chosen.
	 				mTask = new TheTask(back_button_product_URL, "", back_button_app_for_engine.getText().toString(), "", "", "", true);   
	    			mTask.execute();
	 			}
	 		});
			
			header_second_textview = (TextView)findViewById(R.id.header_second_textview);
		
			// This handler also receives the synthetic clicks from onPostExecute (a single-row
			// list or a matched engine), so changes here affect that automatic path too.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
	  @Override
				public void onItemClick(AdapterView<?> a, View v, int i,long l) {

					
					if (long_press == false){
						// A row with an empty leaf is a branch: its stored id is the next query,
						// and its text becomes both the back-button label and the value saved as
						// mic_plus year, make or model. A leaf row is a part, and it opens
						// PartSearch with its part number.
						row_object selected_row_object = (row_object) list.getItemAtPosition(i);
						header_second_welcome_message.setVisibility(View.GONE);
						
							if(selected_row_object.getleaf().equals("")){
								
								findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								mTask = new TheTask(selected_row_object.getfull_json_query_row(),"",selected_row_object.getpart_number(), "", "", selected_row_object.getpart_number());   
								mTask.execute();
							}
							else{
								Intent intent = new Intent(ListViewAndroidExample.this,PartSearch.class);
								intent.putExtra("login", login.trim());
								intent.putExtra("password", password.trim());
								intent.putExtra("part_number", selected_row_object.getpart_number().trim());
					 		
					 		    startActivity(intent);
							}
					}
				}
	});
		
		// Select mode can be toggled only when the first row of the current lookup list is a leaf,
		// which means a part list.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,View v, int position, long id) {
				  // adapter_lookup is read here without a null check, so this relies on a lookup
				  // list having been shown before the long press.
				  if(!adapter_lookup.getlist_of_element().get(0).getleaf().equals("")){
					long_press = !long_press;  
						if(long_press){
							Toast.makeText(activity, "Select mode ON", Toast.LENGTH_LONG).show();
							adapter_lookup.showCheckbox();
						}else{
							adapter_lookup.showCheckbox();
		
							Toast.makeText(activity, "Select mode OFF", Toast.LENGTH_LONG).show();
						}
					
				}
				// Returning true consumes the long press, so the ordinary click handler does not
				// also fire for it.
				return true;	
			}
	});

		
		
		mic_get_price = (Button)findViewById(R.id.mic_get_price);
		
	 	// Sends the checked parts for pricing. The feature is enabled when icas_id is non-empty or
	 	// either saved flag is "t".
	 	mic_get_price.setOnClickListener(new View.OnClickListener() {
 			
 			@Override 
 			public void onClick(View v) {
 				
 				String icas_id = shared_pref.getString("icas_id","");
 				String show_stock_level = shared_pref.getString("show_stock_level", "");
 			    String show_price_from_file = shared_pref.getString("show_price_from_file", "");
 			   
 				long_press = false;
 				
 				if(icas_id.length() > 0 || show_stock_level.equals("t") ||  show_price_from_file.equals("t")){
 					// No list yet, or an empty selection string, means no part has been checked yet.
 					if(adapter_lookup == null || adapter_lookup.getmap_of_parts_for_get_price_comma_separated_format().equals("")){
 						 Toast.makeText(activity,"Please first use long press at part list to enter select mode.", Toast.LENGTH_LONG).show();
 					}
 					else{
 				        Toast.makeText(activity,"Parts: "+adapter_lookup.getmap_of_parts_for_get_price_comma_separated_format(), Toast.LENGTH_LONG).show();
 				        // Example: productCode FILT with selection "A1,B2" sends
 				        // {"action":"getPrice","prodCode":"FILT","parts":"A1,B2"}. The command is
 				        // "", so onPostExecute reaches the getPrice branch through the action
 				        // field.
 				        mTask = new TheTask("{\"action\":\"getPrice\",\"prodCode\":\""+productCode+"\",\"parts\":\""+adapter_lookup.getmap_of_parts_for_get_price_comma_separated_format()+"\"}");   
 				        mTask.execute();
 					}
 					
 				}
 				else{
 					 Toast.makeText(activity,"Contact your Mighty Representative or Tech Central Administrator to enable this feature.", Toast.LENGTH_LONG).show();
 				}
 				
        	}
 			
			
		});
		scanner = (Button)findViewById(R.id.scanner);
		// Starts a ZXing scan. The result comes back in onActivityResult, which sends the scanned
		// text as a VIN.
		scanner.setOnClickListener(new View.OnClickListener() {
 			
 			@Override 
 			public void onClick(View v) {
 				vin_license_plate_aces_engine_id = "";
 				vin_license_plate_engine_id = "";
 				long_press = false;
 				
                 IntentIntegrator integrator = new IntentIntegrator(activity);
                 integrator.setPrompt("Scan a barcode or QRcode");
                 integrator.setOrientationLocked(false);
                 integrator.initiateScan();
        	}
 			
		});
		
		mic_plus = (Button) findViewById(R.id.mic_plus);
		
		// Requires the year, make and model levels to be filled; a VIN or plate decode fills them
		// through the restore values and the getProducts branch. The server is then asked whether
		// the user may use this feature, and onPostExecute continues from there.
		mic_plus.setOnClickListener(new View.OnClickListener() {
 			
 			@Override 
 			public void onClick(View v) {
 				long_press = false;
 				if(back_button_year_URL.equals("")){
 					Toast.makeText(activity,"Please choose year", Toast.LENGTH_LONG).show();
 				}
 				else if(back_button_make_URL.equals("")){
 					Toast.makeText(activity,"Please choose make", Toast.LENGTH_LONG).show();
 				}
 				else if(back_button_model_URL.equals("")){
 					Toast.makeText(activity,"Please choose model", Toast.LENGTH_LONG).show();
 				}
 				else{
 					findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
 					// onPostExecute matches this exact string, so the two copies must stay
 					// identical.
 					mTask = new TheTask("{action:mic_plus_check_user_allow}");   
        		    mTask.execute();
 				}
 				
 				
        	}
 			
			
		});
		
		mic_cart.setOnClickListener(new View.OnClickListener() {
 			
 			@Override 
 			public void onClick(View v) {
 				Intent intent = new Intent(ListViewAndroidExample.this,Cart.class);
 				intent.putExtra("login", login.trim());
 				intent.putExtra("password", password.trim());
 	 		    startActivity(intent);
        	}
 			
		});	
		

		
		main_header_popup = (ImageView)findViewById(R.id.main_header_popup);
		
		// Menu items are dispatched by their displayed title, so the titles in popup_menu must
		// match these strings exactly.
		main_header_popup.setOnClickListener(new View.OnClickListener() {
 			
 			@Override 
 			public void onClick(View v) {
 				
 				PopupMenu popupMenu = new PopupMenu(ListViewAndroidExample.this, main_header_popup); 
 				
 				popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
 				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
     		 	 @Override 
     		 	 public boolean onMenuItemClick(MenuItem m) { 
     		 		
     		 		if(m.getTitle().equals("Look Up")){
     		 			long_press = false;
     		 		   // Same restart as on create: the getYears response resets every level.
     		 		   findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
 	   				   mTask = new TheTask("getYears");   
 	    		       mTask.execute();
     		 		} else if(m.getTitle().equals("Part Search")){
     		 			
     		 			Intent intent = new Intent(ListViewAndroidExample.this,PartSearch.class);
     		 			intent.putExtra("login", login.trim());
     		 			intent.putExtra("password", password.trim());
     		 			startActivity(intent);
     		 		} else if(m.getTitle().equals("Cross Reference")){
     		 			
     		 			Intent intent = new Intent(ListViewAndroidExample.this,CrossReference.class);
     		 			intent.putExtra("login", login.trim());
     		 			intent.putExtra("password", password.trim());
     		 		    startActivity(intent);
     		 		} 
     		 		else if(m.getTitle().equals("Mighty Catalog")){
    		 			
    		 			// The catalog requests return a web address as plain text, and
    		 			// onPostExecute opens it. org.json accepts these unquoted keys and values,
    		 			// and the response branch compares the whole string.
    		 			mTask = new TheTask("{action:getMighty_Catalog_URL}");
 	    		        mTask.execute();
    		 		} 
     		 		else if(m.getTitle().equals("TSA Catalog")){
    		 			
   		 			    mTask = new TheTask("{action:getTSA_Catalog_URL}");
	    		        mTask.execute();
   		 		    }else if(m.getTitle().equals("Battery Catalog")){
   		 			
      		 			mTask = new TheTask("{action:getBattery_Catalog_URL}");
	    		        mTask.execute();
      		 		}
     		 		else if(m.getTitle().equals("ATF Guide")){
    		 			
   		 			    mTask = new TheTask("{action:getATF_Catalog_URL}");
	    		        mTask.execute();
   		 		    } 
     		 		else if(m.getTitle().equals("Cart")){
     		 			Intent intent = new Intent(ListViewAndroidExample.this,Cart.class);
     		 			intent.putExtra("login", login.trim());
     		 			intent.putExtra("password", password.trim());
     		 		    startActivity(intent);
     		 		} 
     		 		else if(m.getTitle().equals("MIC HD")){
     		 			long_press = false;
     		 			
     		 			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.MICHDRootURL));
     		 			startActivity(browserIntent);
     		 		} 
     		 		else if(m.getTitle().equals("Logout")){
     		 			Intent intent = new Intent(ListViewAndroidExample.this,Login.class);
 		 			    intent.putExtra("logout", true);
 		 			    // Clearing the back stack and finishing means the user cannot navigate
 		 			    // back into this screen after logging out.
 		 			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
 		 			    startActivity(intent);
 		 			    finish();
     		 		} 
     		 		
     		 		return true; 
     		 	 	}
     		 	 
     		 	 
				});  
     		 	popupMenu.show();
        	}
 			
			
		});	
		
		decode_license_plate = (Button)findViewById(R.id.decode_license_plate);
		
		// Opens a plate search popup with the state spinner preset from the saved "state" value.
		decode_license_plate.setOnClickListener(new View.OnClickListener() {
 			
 			@Override 
 			public void onClick(View v) {
 				vin_license_plate_aces_engine_id = "";
 				vin_license_plate_engine_id = "";
 				long_press = false;
 				
	 		    LayoutInflater layoutInflater  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
			    View popupView = layoutInflater.inflate(R.layout.popup_window, null);  
		        final  PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
		        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);  
		        
		        final EditText license_plate_search_box = (EditText)popupView.findViewById(R.id.license_plate_search_box);
		        
		        final Spinner license_plate_search_state_box = (Spinner)popupView.findViewById(R.id.license_plate_search_state_box);
		        // The state comparison ignores case, and the last matching entry wins. With no
		        // match, the first entry stays selected; for example, a saved "ca" selects the
		        // entry "CA".
		        int counter_inside = 0;
		        String temp_state = shared_pref.getString("state", "");
                for(int d = 0; d < license_plate_search_state_box.getCount(); d++){
                	if(license_plate_search_state_box.getItemAtPosition(d).toString().equalsIgnoreCase(temp_state)){
                		counter_inside = d;
                	}
                }
                
                
                license_plate_search_state_box.setSelection(counter_inside);
		        
		        Button license_plate_search = (Button)popupView.findViewById(R.id.license_plate_search);
		        license_plate_search.setOnClickListener(new Button.OnClickListener(){  
		            public void onClick(View v) {  
		   				 
	   		        // Plate and state go into the query unquoted. The command tag sends the
	   		        // response to the vehicle decode branch, whatever the query's action.
	   		        mTask = new TheTask("{action:getVehicleByLicense_Plate,license_plate:"+license_plate_search_box.getText().toString()+",state:"+license_plate_search_state_box.getSelectedItem()+"}" , "getVehicleByLicense_Plate");   
	   		        mTask.execute();
	   		            
		               // The popup closes at once; the request keeps running in the background and
		               // updates the list when it finishes.
		               popupWindow.dismiss();  
		            }  
		        });  
		        
		        Button popup_close_window = (Button)popupView.findViewById(R.id.popup_close_window);
		        popup_close_window.setOnClickListener(new Button.OnClickListener(){  
		            public void onClick(View v) {  
		               popupWindow.dismiss();  
		            }  
		        });  
		      
        	}
 			
		});
	  
	 }
	 
	 @Override
	    protected void onSaveInstanceState(Bundle savedInstanceState) {
	        super.onSaveInstanceState(savedInstanceState);
	        savedInstanceState.putInt("change_orientation", 1);
	    }
	 
	 
	 /**
	  * Returns the live row view when the position is on screen, otherwise a fresh view built by
	  * the adapter. Example: with the first visible position at 5 and 4 children, positions 5 to 8
	  * are visible, so 7 gives child index 2 and 9 asks the adapter for a new view.
	  */
	 public View getViewByPosition(int pos, ListView listView) {
		    final int firstListItemPosition = listView.getFirstVisiblePosition();
		    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
		        return listView.getAdapter().getView(pos, null, listView);
		    } else {
		        final int childIndex = pos - firstListItemPosition;
		        return listView.getChildAt(childIndex);
		    }
		}
	 
	 
	  /**
	   * One POST request plus its handling. The fields carry what the response handler needs: the
	   * query itself, a routing tag, a back-button label, restore values, a value to save as
	   * mic_plus year, make or model, and a replay flag.
	   */
	  class TheTask extends AsyncTask<Void, Void, String> {

		  String params_row;
		  String command;
		  String text_for_header; 
		  String restore_year_back_button;
		  String restore_make_back_button;
		  String mic_plus_info;
		  Boolean do_not_touch_history;
		   
		    
		    /**
		     * Each shorter constructor sets the fields it does not take to "" or false, so the
		     * equals checks in onPostExecute see non-null values for them.
		     */
		    public TheTask(String params_row ) {
		        this.params_row = params_row;
		        mic_plus_info = "";
		        this.restore_make_back_button = "";
		        this.restore_year_back_button = "";
		        this.command = "";
		        this.text_for_header= "";
		        this.do_not_touch_history = false;
		    }
		    
		    public TheTask(String params_row , String command) {
		        this.params_row = params_row;
		        this.command = command;
		        mic_plus_info = "";
		        this.restore_make_back_button = "";
		        this.restore_year_back_button = "";
		        this.text_for_header= "";
		        this.do_not_touch_history = false;
		    }
		    
		    public TheTask(String params_row , String command, String text_for_header) {
		        this.params_row = params_row;
		        this.command = command;
		        this.text_for_header = text_for_header;
		        this.mic_plus_info = "";
		        this.restore_make_back_button = "";
		        this.restore_year_back_button = "";
		        this.do_not_touch_history = false;
		    }
		    
		    public TheTask(String params_row , String command, String text_for_header, String restore_year_back_button, String restore_make_back_button) {
		        this.params_row = params_row;
		        this.command = command;
		        this.text_for_header = text_for_header;
		        this.restore_year_back_button = restore_year_back_button;
		        this.restore_make_back_button = restore_make_back_button;
		        this.mic_plus_info = "";
		        this.do_not_touch_history = false;
		    }
		    
		    public TheTask(String params_row , String command, String text_for_header, String restore_year_back_button, String restore_make_back_button, String mic_plus_info) {
		        this.params_row = params_row;
		        this.command = command;
		        this.text_for_header = text_for_header;
		        this.restore_year_back_button = restore_year_back_button;
		        this.restore_make_back_button = restore_make_back_button;
		        this.mic_plus_info = mic_plus_info;
		        this.do_not_touch_history = false;
		    }
		    
		    
		    /**
		     * do_not_touch_history is true when a back button replays a level; the response then
		     * keeps the existing labels and mic_plus values but still resets the deeper levels.
		     */
		    public TheTask(String params_row , String command, String text_for_header, String restore_year_back_button, String restore_make_back_button, String mic_plus_info, Boolean do_not_touch_history) {
		        this.params_row = params_row;
		        this.command = command;
		        this.text_for_header = text_for_header;
		        this.restore_year_back_button = restore_year_back_button;
		        this.restore_make_back_button = restore_make_back_button;
		        this.mic_plus_info = mic_plus_info;
		        this.do_not_touch_history = do_not_touch_history;
		    }
		    
		  
		    public String getparams_row(){return this.params_row;}
		    
		    public String getcommand(){return this.command;}
		    
		    public String gettext_for_header(){return this.text_for_header;}
		    
		    public String getrestore_year_back_button(){return this.restore_year_back_button;}
		    
		    public String getrestore_make_back_button(){return this.restore_make_back_button;}
		   
	
		    /**
		     * Posts a form-encoded body to AppConstants.RootURL and returns the response text, the
		     * HTTP status message or an exception's text. onPostExecute tells these apart by
		     * comparing strings.
		     */
		    @Override
		    protected String doInBackground(Void... params) {
		       
		    	HttpURLConnection urlConnection = null;
		    	try {      
		  		  
		  			// The cast needs an https address. Any failure, including a
		  			// ClassCastException, is caught below and returned as text.
		  			urlConnection = (HttpsURLConnection) new URL(AppConstants.RootURL).openConnection();
		  			
		  			urlConnection.setDoInput(true);
		  			urlConnection.setDoOutput(true);
		  			urlConnection.setRequestMethod("POST");
		  			urlConnection.setUseCaches (false);
		  			// Connect and read are each capped at ten seconds. A timeout comes back
		  			// through the catch as the exception's text, which the decode branch compares
		  			// with.
		  			urlConnection.setConnectTimeout(10000);
		  			urlConnection.setReadTimeout(10000);
		  			urlConnection.connect();
		  			
		  			OutputStream outputStream = urlConnection.getOutputStream();
		  			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		  			
		  			StringBuilder urlParameters = new StringBuilder();
		  			// Plain keywords are sent as action=<keyword>; anything else is sent whole as
		  			// params=<query>. Example: {action:getMakes,year:2010} becomes
		  			// "&params=%7Baction%3AgetMakes%2Cyear%3A2010%7D" followed by the username and
		  			// password pairs.
		  			if(this.params_row.equals("login") || this.params_row.equals("getYears")){  
		  			     urlParameters.append("&").append(URLEncoder.encode("action", "UTF-8")).append("=").append(URLEncoder.encode(this.params_row,"UTF-8"));
			  		}else if(this.params_row.equals("prepare_url_for_mic_plus")){
			  			urlParameters.append("&").append(URLEncoder.encode("action", "UTF-8")).append("=").append(URLEncoder.encode(this.params_row,"UTF-8"));
			  		}else {
		  			    urlParameters.append("&").append(URLEncoder.encode("params", "UTF-8")).append("=").append(URLEncoder.encode(this.params_row,"UTF-8"));
		  			}
		  			
		  			urlParameters.append("&").append(URLEncoder.encode("username", "UTF-8")).append("=").append(URLEncoder.encode(login, "UTF-8"));
		  			urlParameters.append("&").append(URLEncoder.encode("password", "UTF-8")).append("=").append(URLEncoder.encode(password, "UTF-8"));
		  			
		  			writer.write(urlParameters.toString());
		  			writer.flush();
		  			writer.close();
		  			outputStream.close();
		  			
		  			// Every line is read back with "\n" appended, so a non-empty body ends in a
		  			// newline. The branches that use the body as an address trim it first.
		  			if (urlConnection.getResponseCode() ==  HttpsURLConnection.HTTP_OK ) {
		  				  BufferedReader in  = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
		  				  
			  		        String line = null;
			  		        StringBuilder sb = new StringBuilder();

			  		        while ((line = in.readLine()) != null) {  
			  		            sb.append(line+"\n");
			  		        }
			  		        in.close();
			  		      
			  		      return sb.toString();
			  		      
		  			  } else {
		  				
		  				// For a non-200 status, the status text is returned instead of a body, for
		  				// example "Internal Server Error", which the decode branch checks for.
		  				return urlConnection.getResponseMessage();

		  			  }
		  			 
		  		  
		  	  } catch (Exception e) {
		  		System.out.println("e.toString() main : "+ e.toString());
		  		return e.toString();
		  	  } finally {    
		  		 // A return inside finally replaces the value from the try or catch. That happens
		  		 // when disconnect throws, which it does when urlConnection is still null because
		  		 // opening the connection failed.
		  		 try{
		  			urlConnection.disconnect();
		  		 }catch (Exception e) {
		  		System.out.println("urlConnection.disconnect(); : "+ e.toString());
		  		return e.toString();
			  	  }
		  		   
		  	}
		    }

			/**
			 * Runs on the main thread. Branch order matters: the decode check comes first because
			 * decode queries also carry an action and would otherwise reach the list branch. The
			 * exact-string matches come next, then the action-based ones, and everything else is
			 * treated as a list response.
			 */
			@Override
		    protected void onPostExecute(String response) {
		        super.onPostExecute(response);
		        
		        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	    
		        
		        try{
		        	
		        	if(command.equals("getVehicleByVin") || command.equals("getVehicleByLicense_Plate")){
		        		
		        		// These strings are the failure texts doInBackground can return. Anything
		        		// else is parsed as a JSON array, and its first element describes the
		        		// vehicle.
		        		if(response.equals("") || response.equals("no response text") || response.equals("Internal Server Error") || response.equals("java.net.SocketTimeoutException: timeout")){
		        			Toast.makeText(activity,"There is no vehicle listed with the given plate number. Please try again.", Toast.LENGTH_LONG).show();
		        		}
		        		else{
			        	
			        		JSONArray ar = new JSONArray(response);
			        		JSONObject vehicle_by_vin = ar.getJSONObject(0);
			        		
			        		// A year of "NA" marks a VIN or plate that matched no vehicle.
			        		if(vehicle_by_vin.get("year").toString().trim().equals("NA")){
			        			Toast.makeText(activity,"There is no vehicle listed with the given VIN number. Please try again.", Toast.LENGTH_LONG).show();
			        		}
			        		else{
			        			// The breadcrumb is cleared before the chained request; the
			        			// restore values sent with it rebuild the year and make buttons.
			        			list.setAdapter(null);
			        			String completed_info = "Year: "+vehicle_by_vin.get("year").toString().trim()+" Make: "+vehicle_by_vin.get("make").toString().trim()+" Model: "+vehicle_by_vin.get("model").toString().trim();
				                
			        			Toast.makeText(activity,completed_info, Toast.LENGTH_LONG).show();
			        			mic_plus_year = vehicle_by_vin.get("year").toString().trim();
				                mic_plus_make = vehicle_by_vin.get("make").toString().trim();
				                mic_plus_model = vehicle_by_vin.get("model").toString().trim();
				                
				                vin_license_plate_engine_id = vehicle_by_vin.get("appno").toString().trim();
				                vin_license_plate_aces_engine_id = vehicle_by_vin.get("engineid").toString().trim();
				                
				                back_button_year.setVisibility(View.INVISIBLE);
			        			back_button_make.setVisibility(View.INVISIBLE);
			        			back_button_model.setVisibility(View.INVISIBLE);
			        			back_button_product.setVisibility(View.INVISIBLE);
			        			back_button_app_for_engine.setVisibility(View.INVISIBLE);
			        			
			        			// keep the decoded engine ids for the automatic selection on checkEngineRequirement
			        			back_button_make_URL = back_button_year_URL = back_button_model_URL = back_button_product_URL = back_button_app_for_engine_URL = "";
				                 
				                
			        			// Goes straight to the product level. Example: year 2010, make M
			        			// and model X give
			        			// {action:getProducts,year:"2010",make:"M",model:"X"}, with X as
			        			// the header label, 2010 and M as restore values and X saved as
			        			// mic_plus_model.
			        			mTask = new TheTask("{action:getProducts,year:\""+vehicle_by_vin.get("year").toString().trim()+"\",make:\""+vehicle_by_vin.get("make").toString().trim()+"\",model:\""+vehicle_by_vin.get("model").toString().trim()+"\"}", "", vehicle_by_vin.get("model").toString().trim(), vehicle_by_vin.get("year").toString().trim(), vehicle_by_vin.get("make").toString().trim(), vehicle_by_vin.get("model").toString().trim());   
					    		    mTask.execute(); 
			        		}
		        		}
		        		
		        	}
		        	
		        	else if(params_row.equals("{action:mic_plus_check_user_allow}")){
		        
		        		// The response must be a JSON object. Its motor_access_status of "t"
		        		// allows the engine list request.
		        		JSONObject check_user_is_allow_to_use_mic_plus = new JSONObject(response);
		 
		        		if((check_user_is_allow_to_use_mic_plus.getString("motor_access_status").equals("t"))){
		        			
		        			list.setAdapter(null);
		        			 // Year, make and model are quoted, as they may hold spaces.
		        			 mTask = new TheTask("{action:mic_plus_get_engines,year:\""+mic_plus_year+"\",make:\""+mic_plus_make+"\",model:\""+mic_plus_model+"\"}");   
			    		     mTask.execute();
		        			
		        			
		        		} 
		        		else{
		        			Toast.makeText(activity,"See your Mighty Representative to enable this feature.", Toast.LENGTH_LONG).show();
		        			
		        		}
		        			
		        			
		        	}
		        	else if(params_row.equals("{action:getMighty_Catalog_URL}") || params_row.equals("{action:getTSA_Catalog_URL}") || params_row.equals("{action:getBattery_Catalog_URL}") ||params_row.equals("{action:getATF_Catalog_URL}")){
		        		
		        		
		        		// The catalog URL arrives as the whole response body. An empty body opens
		        		// nothing, and an error text that no viewer opens lands in the catch below.
		        		if(!response.trim().equals("")){
		        			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.trim()));
		        			startActivity(browserIntent);
		        		}
		        	} 
		        	else if(!params_row.equals("getYears") && getCommand(params_row).equals("prepare_url_for_mic_plus")){
		        			
		        			// Matches a JSON-style query whose action is prepare_url_for_mic_plus.
		        			// The plain keyword form parses to "" in getCommand and does not
		        			// match. The getYears guard in this and the next branch skips parsing
		        			// that keyword.
		        			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.trim()));
		        			startActivity(browserIntent);
		        		
		        	}
		        	
		        	
		        	
		        	else if(!params_row.equals("getYears") && getCommand(params_row).equals("getPrice")){
		        		
		        		// Pricing works on the rows of the current lookup adapter. Unchecked rows
		        		// are removed, and each checked row whose part number equals a key of the
		        		// first response object gets its price fields.
		        		list_of_element = adapter_lookup.getlist_of_element();
		        		
		        		JSONArray priceList = new JSONArray(response);
		        		
		        		
		        		if(priceList.length() > 0){
		        			JSONObject object_element = priceList.getJSONObject(0);
		        			Iterator<row_object> elements = list_of_element.iterator();
		        			while (elements.hasNext()) {
		        				row_object element = elements.next();
		                        	
                        		   if(element.getchecked()){
                        			   
                        			   Iterator<?> keys = object_element.keys();
                        			   while(keys.hasNext() ) {
                        			        String key = (String)keys.next();
                              				    if(element.getpart_number().trim().equals(key.trim())){
                              				    	
                              				    	// A part's value is converted to text and parsed as
                              				    	// an array, so it may arrive either as an array or
                              				    	// as a string holding one. Its first element is
                              				    	// used. Price, List_Price and Available are
                              				    	// required; stock_qty, costprice and listprice
                              				    	// default to "".
                              				    	JSONArray part_element_array = new JSONArray(object_element.get(key).toString());
                              				    	JSONObject part_element = part_element_array.getJSONObject(0);
                              				    	
                              				    	element.setstock_qty( part_element.has("stock_qty") ? part_element.getString("stock_qty") : "");
                              				    	element.setPrice(part_element.getString("Price"));
                              				    	element.setcostprice( part_element.has("costprice") ? part_element.getString("costprice") : "");
                              				    	element.setlistprice(part_element.has("listprice") ? part_element.getString("listprice") : "");
                              				    	element.setList_Price(part_element.getString("List_Price"));
                              				    	element.setAvailable(part_element.getString("Available"));
                              				    } 
                        			    }
                        			   
	                        		}
                        		   else{
                        			// Removing through the iterator is what allows pruning during
                        			// the loop. If a required price field is missing, the catch
                        			// below runs, and rows already removed stay removed.
                        			elements.remove();
	                                 }
							  }
		        			
		        			
		        			
		        			 list.setAdapter(null);
                             // The priced rows move to a separate adapter. adapter_lookup still
                             // refers to the earlier lookup adapter, which later long presses and
                             // price requests use.
                             adapter_lookup_with_price = new BaseAdapter_LookUp_With_Price(activity,list_of_element,login,password);
                             list.setAdapter(adapter_lookup_with_price);
		        			
		        			
		        		}
		        		else{
		        			Toast.makeText(activity,"The system cannot find the price for the chosen parts.", Toast.LENGTH_LONG).show();
		        		}
		        	}
		        	
		        	else{
		        		
		        		
		        		// A list response is an object whose "items" array holds rows with "id"
		        		// and "text" and, optionally, "desc" and "leaf".
		        		list.setAdapter(null);
		        		list_of_element = new ArrayList<row_object>();
		               JSONObject part_returned_list = new JSONObject(response);
		               
		               
		 		    	JSONArray jArray = part_returned_list.getJSONArray("items");
		 		    			 		        
		       	        		
		       	        int size = jArray.length();
		       	        for(int i = 0; i < size; i++)
		       	        {
		       	            JSONObject row = jArray.getJSONObject(i);
		       	       
		       	          String desc = "";
		       	          if(row.has("desc"))
		       	        	desc = row.getString("desc").toString();
		       	          
		       	          
		       	          // Rows with the same text and description as one already kept are
		       	          // skipped. The check compares against stored part numbers, which for
		       	          // leaf rows come from the id's "part" field.
		       	          if(!check_list_of_element_for_duble_values(list_of_element,row.getString("text").toString(), desc)){
			       	          row_object temp_row = new row_object();
			       	          
			       	          // For a branch row, the id is the query sent when the row is tapped.
			       	          temp_row.setfull_json_query_row(row.getString("id").toString());
			       	          temp_row.setpart_number(row.getString("text").toString());
			       	
			       	          
			       	          if(row.has("desc"))
				       	        	  temp_row.setnotice(row.getString("desc").toString());
			       	          else
				       	        	  temp_row.setnotice("");
			       	          
	       	          // For a leaf row, the id is itself JSON text, and its "part" field replaces
	       	          // the displayed text as the part number.
	       	          if(row.has("leaf")){
			           	      temp_row.setleaf(row.getString("leaf").toString());
			           	      temp_row.setpart_number(new JSONObject(row.getString("id")).getString("part"));
							}
		       	          
		       	          list_of_element.add(temp_row);
		       	          
		       	          } 
		       	      }
		               
		              
		               // When no rows are kept, the list stays empty and adapter_lookup keeps its
		               // previous adapter.
		               if (list_of_element.size() > 0){
		            	   adapter_lookup = new BaseAdapter_LookUp(activity,list_of_element);
			       		   list.setAdapter(adapter_lookup);
		               }
		              
		               // The year list starts over: every back button is hidden and every stored
		               // query and decoded id is cleared.
		               if(params_row.equals("getYears")){
		            	  
		            	   back_button_year.setVisibility(View.INVISIBLE);
		       			   back_button_make.setVisibility(View.INVISIBLE);
		       			   back_button_model.setVisibility(View.INVISIBLE);
		       			   back_button_product.setVisibility(View.INVISIBLE);
		       			   back_button_app_for_engine.setVisibility(View.INVISIBLE);
		       			   back_button_make_URL = back_button_year_URL = back_button_model_URL = back_button_product_URL = back_button_app_for_engine_URL = vin_license_plate_engine_id = vin_license_plate_aces_engine_id = "";
		       			   header_second_welcome_message.setVisibility(View.VISIBLE);
		       		   }
		               else{
			               // Each level below follows one rule. Unless replaying, it shows its own
			               // back button with the label that led here, hides the deeper buttons
			               // and clears the deeper stored queries, so the breadcrumb never goes
			               // past the current level.
			               if( getCommand( params_row ).equals("getMakes")){
			            	   if(!do_not_touch_history){ 
			            		   back_button_year.setVisibility(View.VISIBLE);
			            		   back_button_year.setText(this.text_for_header);
			            		   mic_plus_year = this.mic_plus_info;
			            	   }
	
			            	   // Any make or model picked earlier no longer applies to the newly
			            	   // chosen year.
			            	   mic_plus_make = mic_plus_model = "";
	
			            	   back_button_make.setVisibility(View.INVISIBLE);
			            	   back_button_model.setVisibility(View.INVISIBLE);
			            	   back_button_product.setVisibility(View.INVISIBLE);
			            	   back_button_app_for_engine.setVisibility(View.INVISIBLE);
			            	   back_button_year_URL = this.params_row;
			            	   back_button_make_URL = back_button_model_URL = back_button_product_URL = back_button_app_for_engine_URL = vin_license_plate_engine_id = vin_license_plate_aces_engine_id = "" ;
			            	   
			            	   
			               }
			               else if( getCommand( params_row ).equals("getModels")){
			            	   if(!do_not_touch_history){
				            	   back_button_make.setVisibility(View.VISIBLE);
				            	   // Make and model labels are shortened to ten characters plus
				            	   // "..." by cut_headers.
				            	   back_button_make.setText(cut_headers(this.text_for_header, false));
				            	   mic_plus_make = this.mic_plus_info;
			            	   }
			            	   mic_plus_model = "";
			            	   
			            	  
			            	   back_button_model.setVisibility(View.INVISIBLE);
			            	   back_button_product.setVisibility(View.INVISIBLE);
			            	   back_button_app_for_engine.setVisibility(View.INVISIBLE);
			            	   back_button_make_URL = this.params_row;
			            	   back_button_model_URL = back_button_product_URL = back_button_app_for_engine_URL = vin_license_plate_engine_id = vin_license_plate_aces_engine_id = "";
			               }
			               else if ( getCommand( params_row ).equals("getProducts")){
			            	   if(!do_not_touch_history){
				            	   back_button_model.setVisibility(View.VISIBLE);
				            	   back_button_model.setText(cut_headers(this.text_for_header, false));
				            	   mic_plus_model = this.mic_plus_info;
			            	   }
			            	   
			            	   back_button_product.setVisibility(View.INVISIBLE);
			            	   back_button_app_for_engine.setVisibility(View.INVISIBLE);
			            	   back_button_model_URL = this.params_row;
			            	   back_button_product_URL = back_button_app_for_engine_URL = "";
			               }
			               else if ( getCommand( params_row ).equals("checkEngineRequirement") ){
			            	   if(!do_not_touch_history){
				            	   back_button_product.setVisibility(View.VISIBLE);
				            	   // Only the product label has "&nbsp;" stripped before
				            	   // truncation.
				            	   back_button_product.setText(cut_headers(this.text_for_header, true));
			            	   }
			            	   back_button_app_for_engine.setVisibility(View.INVISIBLE);
			            	   back_button_product_URL = this.params_row;
			            	   back_button_app_for_engine_URL = "";
			               }
			               else if( getCommand( params_row ).equals("mic_plus_get_engines") ){
			            	   back_button_model_URL = this.params_row;
			            	   back_button_product.setVisibility(View.INVISIBLE);
			            	   back_button_app_for_engine.setVisibility(View.INVISIBLE);
			            	   back_button_product_URL = back_button_app_for_engine_URL = "";
			               }
			               else if( getCommand( params_row ).equals("mic_plus_get_applications") ){
			            	   if(!do_not_touch_history){
				            	   back_button_product.setVisibility(View.VISIBLE);
				            	   back_button_product.setText(cut_headers(this.text_for_header, false));
			            	   }
			            	   back_button_app_for_engine.setVisibility(View.INVISIBLE);
			            	   back_button_product_URL = this.params_row;
			            	   back_button_app_for_engine_URL = "";
			               }
			               else if( (getCommand( params_row ).equals("getOtherPartsFromModel")) ||(getCommand( params_row ).equals("getEngineApps")) ||(getCommand( params_row ).equals("getPartsFromEngine")) ){
			            	   if(!do_not_touch_history){
				            	   back_button_app_for_engine.setVisibility(View.VISIBLE);
				            	   back_button_app_for_engine.setText(cut_headers(this.text_for_header, false));
			            	   }
			            	   back_button_app_for_engine_URL = this.params_row;
	 	                   }
			               
			               // The restore values rebuild the year and make back buttons from plain
			               // values. This path is taken after a VIN or plate decode, where the
			               // user never walked through those levels. Example: year 2010 and make
			               // FORD give {action:getModels,year:"2010",make:"FORD"} as the make
			               // button's query.
			               if(this.restore_year_back_button.equals("") == false){
			            	   header_second_welcome_message.setVisibility(View.GONE);
			            	   back_button_year.setVisibility(View.VISIBLE);
			            	   back_button_year.setText(this.restore_year_back_button);
	 	                	   back_button_year_URL = "{action:getMakes,year:"+this.restore_year_back_button+"}" ;
	 	                   if(this.restore_make_back_button.equals("") == false){
				            	   back_button_make.setVisibility(View.VISIBLE);
				            	   back_button_make.setText(this.restore_make_back_button);
		 	                	   back_button_make_URL = "{action:getModels,year:\""+this.restore_year_back_button+"\",make:\""+this.restore_make_back_button+"\"}" ;
		 	                   }
			               	}
			               
			               
			               
		 	               // Automatic engine pick after a decode. FILT and IGN products compare
		 	               // the row id's "application" field with the appno id; the six other
		 	               // listed codes compare it with the engineid id. Every matching row gets
		 	               // a synthetic click, and each click starts its own request.
		 	               if(getCommand( params_row ).equals("checkEngineRequirement") && ((!vin_license_plate_engine_id.equals("")) || (!vin_license_plate_aces_engine_id.equals("")))){
		 	            	   if(getProdCode(params_row).equals("FILT") || getProdCode(params_row).equals("IGN")){
		 	            		   if(!vin_license_plate_engine_id.equals("")){
			 	            		   for(int ds=0; ds < list_of_element.size(); ds++){
			 	            			    if(getapplication(list_of_element.get(ds).getfull_json_query_row()).equals(vin_license_plate_engine_id)){
			 	            			    	list.performItemClick(list.getAdapter().getView(ds, null,null), ds, list.getAdapter().getItemId(ds));
			 	            			    }
			 	            		   }
		 	            		   }
		 	            	   }
		 	            	   else if((getProdCode(params_row).equals("IG1")) || (getProdCode(params_row).equals("BAT")) || (getProdCode(params_row).equals("BELT")) || (getProdCode(params_row).equals("BETK")) || (getProdCode(params_row).equals("PUR")) || (getProdCode(params_row).equals("ENGM"))){
		 	            		if(!vin_license_plate_aces_engine_id.equals("")){
			 	            		for(int ds=0; ds < list_of_element.size(); ds++){
			 	            			    if((getapplication(list_of_element.get(ds).getfull_json_query_row())).equals(vin_license_plate_aces_engine_id)){
			 	            			    	list.performItemClick(list.getAdapter().getView(ds, null,null), ds, list.getAdapter().getItemId(ds));
			 	            			    }
			 	            		   }
		 	            		}
		 	            	   }
		 	            	   // the engine was picked automatically, no further selection here
		 	            	   return;
	 	                   }
	 	                   else{
		 	            	   // The code comes from the query's productCode field and is "" for
		 	            	   // queries without one.
		 	            	   productCode = getProdCode(params_row);
	 	                   }
		               }
			           
		               // A list with exactly one item is opened at once through the click handler,
		               // which does nothing while select mode is on. An empty list shows a notice
		               // over the already cleared list.
		               if(jArray.length() == 1){
		        		   list.performItemClick(list.getAdapter().getView(0, null,null), 0, list.getAdapter().getItemId(0));
		               }
		               else if(jArray.length() == 0){
		               		Toast.makeText(activity,"No information available", Toast.LENGTH_LONG).show();
		               }
		        	}
		        }
		        catch (JSONException | ActivityNotFoundException e) {
					e.printStackTrace();
					System.out.println("ERROR onPostExecute "+ e.toString());
					Toast.makeText(activity,"The request failed. Please try again.", Toast.LENGTH_LONG).show();
				}
		        
		    } 
		 
		    /**
		     * Returns the query's "action" value, or "" when it is missing or the text does not
		     * parse.
		     */
		    public String getCommand(String params_row){
		    	try{
		    		// Keys and values may be unquoted, as in {action:getMakes,year:2010},
		    		// unless a value holds a space. Plain
		    		// keywords such as "getYears" are not JSON, so they fail to parse and yield
		    		// "".
		    		JSONObject query = new JSONObject(params_row);
		    		if(query.has("action"))
		    			return  query.getString("action").toString();
		    		else{
		    			return "";
		    		}
		    	}
		    	catch (JSONException e) {
					e.printStackTrace();
					System.out.println("ERROR onPostExecute "+ e.toString());
					return "";
				}
		    }
		    
		    /**
		     * Returns the query's "productCode" value, or "" when it is missing or unparsable.
		     * Example: {action:checkEngineRequirement,productCode:FILT} gives "FILT".
		     */
		    public String getProdCode(String params_row){
		    	try{
		    		JSONObject query = new JSONObject(params_row);
		    		if(query.has("productCode"))
		    			return  query.getString("productCode").toString();
		    		else{
		    			return "";
		    		}
		    	}
		    	catch (JSONException e) {
					
					e.printStackTrace();
					System.out.println("ERROR onPostExecute "+ e.toString());
					return "";
				}
		    }
		    
		    
		    /**
		     * Returns the "application" value from a row id, which the automatic engine pick
		     * compares with the decoded engine ids; it returns "" when the field is missing or the
		     * id does not parse.
		     */
		    public String getapplication(String params_row){
		    	try{
		    		JSONObject query = new JSONObject(params_row);
		    		if(query.has("application"))
		    			return  query.getString("application").toString();
		    		else{
		    			return "";
		    		}
		    	}
		    	catch (JSONException e) {
					
					e.printStackTrace();
					System.out.println("ERROR onPostExecute "+ e.toString());
					return "";
				}
		    }
		    
		    /**
		     * Shortens a label for a back button. With remove_nbsp, each "&nbsp;" is deleted
		     * first, so "Oil&nbsp;Filter" becomes "OilFilter", which at nine characters stays
		     * whole.
		     */
		    public String cut_headers(String info, boolean remove_nbsp){
		    	
		    	if(remove_nbsp)
		    		info = info.replaceAll("&nbsp;", "");
		    	
		    	// Labels longer than 10 characters keep their first 10 characters plus "...".
		    	// "Silverado 1500" becomes "Silverado ...", and a label of exactly 10 characters
		    	// stays as it is.
		    	if(info.length() > 10){
		    		info = info.substring(0, 10)+"...";
		    	}
		   
		    	return info;
		    }
		    
		    /**
		     * Returns true when a kept row has both the same part number and the same notice. It
		     * scans the whole list for each new row, so building n rows takes on the order of n
		     * squared comparisons.
		     */
		    public Boolean check_list_of_element_for_duble_values(ArrayList<row_object> list_of_element, String current_partnumber, String current_notice){
		    	for(row_object element : list_of_element){
		    		if(current_partnumber.equals(element.getpart_number())){
		    			if(current_notice.equals(element.getnotice())){
		    			return true;
		    			}
		    		}	
		    			
		    	}
		    	return false;
		    }
}


	  
	
	  
	  /**
	   * Receives the scanner's result. parseActivityResult returns null for results that did not
	   * come from IntentIntegrator, and those go to the superclass.
	   */
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

	        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

	        if(result != null) {
	            // Null contents mean the user backed out of the scanner.
	            if(result.getContents() == null) {
	                Toast.makeText(this, "You cancelled the scanning", Toast.LENGTH_LONG).show();
	            } else {
	            	findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	            	// The scanned text is inserted unquoted as vinnum, and the command tag sends
	            	// the response to the vehicle decode branch.
	            	mTask = new TheTask("{action:getVehicleByVin,vinnum:"+result.getContents()+"}", "getVehicleByVin");   
   		            mTask.execute();
	                
	            }
	        } else {
	            super.onActivityResult(requestCode, resultCode, intent);
	        }

	    }
	  
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			// Runtime.gc only asks the virtual machine to run garbage collection; it does not
			// force it.
			Runtime.getRuntime().gc();
		}
	
}
