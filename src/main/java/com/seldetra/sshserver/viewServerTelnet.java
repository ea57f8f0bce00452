/*
 * Edits one telnet server entry in a tabbed screen that is built entirely in code. When the
 * launching intent carries an existing server id, the form is seeded from the matching config in
 * the DataAccess singleton; otherwise it starts from defaults and a random port. The IP and user
 * lists are not held here: they live in DataAccess, are loaded for this server id once the content
 * view is set, and are read back by saveServer. On back, every widget is compared with the seeded
 * values. Only a difference offers a save dialog, which runs saveServer's validations before the
 * rewritten config list is stored and the screen closes.
 */
package com.seldetra.sshserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.net.ServerSocket;
import java.util.Iterator;

public class viewServerTelnet extends Activity  {

	/**
	 * Factory for the styled labels, edits, checkboxes, buttons and layouts used on every page.
	 */
	ViewBuilder viewFactory = new ViewBuilder();
	ListView ipList;
	
	/**
	 * Built once in onCreate and re-added by updateTabs each time the IP or SSL checkbox changes.
	 */
	TabSpec settingsTab, ipTab, usersTab, sslTab;
	LinearLayout rootLayout, ipBar, ipButtonBar, usersBar, usersButtonBar;
	LinearLayout settingsPage, ipPage, usersPage, sslSettings, sslPage, settingsContainer;
	TabHost tabHost;
	ActivityHelper helper;
	FileBrowser fileBrowser = new FileBrowser();

	
	/**
	 * Empty string marks a new server; otherwise it holds the uniqueId of the server being edited,
	 * as taken from the intent extra.
	 */
	String serverId = "";
	ListView usersList;
	EditText serverNameEdit, portEdit, keystoreFileEdit, keyManagerPasswordEdit, keystorePasswordEdit, wifiSsidEdit, shellCommandEdit, shellArgsEdit;
	CheckBox useDefaultCertCheck, loggingCheck, restrictIpCheck, wifiCheck, sslCheck, startOnBootCheck, errorsOnlyCheck, vibrateCheck, respawnCheck, startDirectlyCheck, customShellCheck;
	Spinner keystoreTypeSpinner = null;
	Button getSsidButton, getBssidButton;
	
	String initialServerName = "";
	/**
	 * The initial* values are defaults for a new server, overwritten from the matching config;
	 * onBackPressed compares the widgets against them to detect edits. startDisabled is not part
	 * of the config: the two start checkbox listeners set it, and while it is true onBackPressed
	 * treats the form as changed.
	 */
	int initialPort = 2121; boolean initialLogging = true, initialErrorsOnly = false, initialRestrictIps = false, initialVibrate = false, startDisabled = false,
			initialStartOnBoot = false, initialRespawn = false, initialWifi = false;
	String initialSsid = ""; boolean initialSsl = false, initialStartDirectly = false, initialCustomShell = false;
	String initialShellCommand = "/system/bin/sh", initialShellArgs = "-i";
	boolean initialUseDefaultCert = true; String initialKeystoreFile = ""; int initialKeystoreType = 0; String initialKeystorePassword = "", initialKeyManagerPassword = "";
	
	/**
	 * Read from the intent and passed unchanged as the last ServerConfig constructor argument on
	 * save.
	 */
	boolean armExecAvailable = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    helper = new ActivityHelper(this);
	    
	    // The launching intent must supply both extras; serverId is then compared with the empty
	    // string to tell a new server from an edit.
	    Bundle thebundle = getIntent().getExtras();
	    serverId = thebundle.getString("_server_uniqueid");
	    armExecAvailable = thebundle.getBoolean("_isarmexecavailable");
	    if(!serverId.equals("")) {
	    	// Copies the fields of the config whose uniqueId matches. Several form names differ
	    	// from the config names: initialWifi comes from autoRestart, initialSsid from
	    	// bindAddress, initialStartDirectly from keepAwake and initialCustomShell from
	    	// rootShell. saveServer passes the same pairs back in constructor order.
	    	for(ServerConfig entry : DataAccess.getInstance().servers) {
				if(entry.uniqueId.equals(serverId)) {
					initialServerName = entry.name;
					initialPort = entry.port;
					initialLogging = entry.notify;
					initialErrorsOnly = entry.suppressUpdates;
					initialRestrictIps = entry.ipFilterEnabled;
					initialVibrate = entry.vibrateOnConnect;
					initialStartOnBoot = entry.startOnBoot;
					initialRespawn = entry.respawnOnError;
					initialWifi = entry.autoRestart;
					initialSsid = entry.bindAddress;
					initialSsl = entry.useSsl;
					initialUseDefaultCert = entry.useBuiltinKeystore;
					initialKeystoreFile = entry.keystorePath;
					initialKeystoreType = entry.keystoreType;
					initialKeystorePassword = entry.keystorePassword;
					initialKeyManagerPassword = entry.keyPassword;
					initialStartDirectly = entry.keepAwake;
					initialCustomShell = entry.rootShell;
					initialShellCommand = entry.shellPath;
					initialShellArgs = entry.shellArgs;
				}
	    	}
	    }
	
	    rootLayout = viewFactory.linearLayout(this);
	    rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
	    
	    
	    // TabHost.setup needs a child holding views with the ids android.R.id.tabs and
	    // android.R.id.tabcontent, so both must be added before setup is called.
	    tabHost = new TabHost(this, null);
        
	    LinearLayout linearLayout = new LinearLayout(this);
	    linearLayout.setOrientation(LinearLayout.VERTICAL);
	    tabHost.addView(linearLayout);
	    
	    TabWidget tabWidget = new TabWidget(this);
	    tabWidget.setId(android.R.id.tabs);
	    linearLayout.addView(tabWidget);
	    
	    FrameLayout frameLayout = new FrameLayout(this);
	    frameLayout.setId(android.R.id.tabcontent);
	    frameLayout.setPadding(5, 5, 5, 5);
	    linearLayout.addView(frameLayout);
	    
	    tabHost.setup();

	    
	    
	    // The settings fields sit inside a ScrollView; settingsContainer, not settingsPage, is
	    // what the Settings tab returns.
	    settingsPage = viewFactory.linearLayout(this);
	    settingsContainer = viewFactory.linearLayout(this);
	    ScrollView scroller = viewFactory.scrollView(this);
	    scroller.addView(settingsPage);
	    settingsContainer.addView(scroller);
	    
		settingsPage.addView(viewFactory.largeTextView(this, "Server name"));
		serverNameEdit = viewFactory.editText(this, initialServerName);
		settingsPage.addView(serverNameEdit);
		
		settingsPage.addView(viewFactory.largeTextView(this, "Run on port"));
		portEdit = viewFactory.numberEditText(this, initialPort, 0);
		settingsPage.addView(portEdit);
		
		LinearLayout portButtons = viewFactory.horizontalLayout(this);
			Button portButton = viewFactory.button(this);
			portButton.setText("Get random port");
			portButton.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	setRandomPort();
		        }
			});
			portButtons.addView(portButton);
			portButtons.addView(viewFactory.hiddenButton(this));
			portButtons.addView(viewFactory.hiddenButton(this));
		settingsPage.addView(portButtons);
		
		settingsPage.addView(viewFactory.textView(this,"To allow anonymous login you will need to add a user with an empty username and password on the users tab, or disable authentication by not adding a single user."));
		
		restrictIpCheck = viewFactory.checkBox(this,"Only allow access from certain IP(s)", initialRestrictIps);
		settingsPage.addView(restrictIpCheck);
		// Turning IP restriction on or off rebuilds the tabs so that the IP tab appears or
		// disappears.
		restrictIpCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked){
				updateTabs();
			}
		});
		
		customShellCheck= viewFactory.checkBox(this,"Set custom shell start commands (advanced)", initialCustomShell);
		settingsPage.addView(customShellCheck);
		// This listener uses label and edit fields that are assigned further down. It runs only on
		// a user toggle, by which point they are set. The starting visibility is applied
		// separately near the end of onCreate.
		customShellCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked){
				if(isChecked) {
					shellCommandEdit.setVisibility(LinearLayout.VISIBLE);
					shellArgsEdit.setVisibility(LinearLayout.VISIBLE);
					shellCommandLabel.setVisibility(LinearLayout.VISIBLE);
					shellArgsLabel.setVisibility(LinearLayout.VISIBLE);
				} else {
					shellCommandEdit.setVisibility(LinearLayout.GONE);
					shellArgsEdit.setVisibility(LinearLayout.GONE);
					shellCommandLabel.setVisibility(LinearLayout.GONE);
					shellArgsLabel.setVisibility(LinearLayout.GONE);
				}
			}
		});

		
		shellCommandLabel = viewFactory.largeTextView(this, "Main command");
		settingsPage.addView(shellCommandLabel);
		shellCommandEdit = viewFactory.editText(this, initialShellCommand);
		settingsPage.addView(shellCommandEdit);
		
		shellArgsLabel = viewFactory.largeTextView(this, "Arguments");
		settingsPage.addView(shellArgsLabel);
		shellArgsEdit = viewFactory.editText(this, initialShellArgs);
		settingsPage.addView(shellArgsEdit);
		
		
		sslCheck = viewFactory.checkBox(this,"Enable SSL", initialSsl);
		settingsPage.addView(sslCheck);
		sslCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener( ) {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
				updateTabs();
			}
		});
		
		vibrateCheck = viewFactory.checkBox(this, "Vibrate on new connection", initialVibrate);
		settingsPage.addView(vibrateCheck);
		
		loggingCheck = viewFactory.checkBox(this,"Enable logging", initialLogging);
		// Only log errors is disabled but keeps its checked state while logging is off, and that
		// state is still saved.
		loggingCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener( ) {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
				errorsOnlyCheck.setEnabled(isChecked);
			}
			});
		settingsPage.addView(loggingCheck);
		
		errorsOnlyCheck = viewFactory.checkBox(this,"Only log errors", initialErrorsOnly);
		settingsPage.addView(errorsOnlyCheck);
		// The logging listener does not fire at construction, so the starting enabled state is set
		// here by hand.
		if(!initialLogging) errorsOnlyCheck.setEnabled(false);
		
		startOnBootCheck = viewFactory.checkBox(this,"Start on boot", initialStartOnBoot);
		// Start on boot and start directly exclude each other. Order matters: this listener sets
		// startDisabled to true before unchecking start-directly. If that box was checked, its own
		// listener then runs and resets the flag to false. The start-directly listener does the
		// opposite: it unchecks this box first and then sets true, so the flag ends true.
		startOnBootCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener( ) {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					startDisabled = true;
					startDirectlyCheck.setChecked(false);
				} else {
					startDisabled = false;
				}
			}
		});
		settingsPage.addView(startOnBootCheck);
		
		
		startDirectlyCheck = viewFactory.checkBox(this,"Start directly when app starts clean", initialStartDirectly);
		startDirectlyCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener( ) {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					startOnBootCheck.setChecked(false);
					startDisabled = true;
				} else {
					startDisabled = false;
				}
			}
			});
		settingsPage.addView(startDirectlyCheck);
		

		
		respawnCheck = viewFactory.checkBox(this, "Respawn (auto restart when server crashed)", initialRespawn);
		settingsPage.addView(respawnCheck);
			
		// The SSID field and both fetch buttons follow this checkbox. The starting state is
		// applied below, because the listener does not fire on creation.
		wifiCheck = viewFactory.checkBox(this, "Start server when connected to selected wifi network and stop when disconnected", initialWifi);
		wifiCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener( ) {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {wifiSsidEdit.setEnabled(isChecked);getSsidButton.setEnabled(isChecked);getBssidButton.setEnabled(isChecked);}
			});
		settingsPage.addView(wifiCheck);

		wifiSsidEdit = viewFactory.editText(this, initialSsid);
		settingsPage.addView(wifiSsidEdit);
			
		
		LinearLayout wifiButtons = viewFactory.horizontalLayout(this);
			getSsidButton = viewFactory.button(this);
			getSsidButton.setText("Get current SSID");
			// SSID and BSSID both go into the same field, which is saved as ssid and seeded from
			// the config's bindAddress.
			getSsidButton.setOnClickListener(new OnClickListener() { public void onClick(View v) {wifiSsidEdit.setText(helper.getWifiInfo().getSSID());}});
			wifiButtons.addView(getSsidButton);
			getBssidButton = viewFactory.button(this);
			getBssidButton.setText("Get current BSSID");
			getBssidButton.setOnClickListener(new OnClickListener() {public void onClick(View v) {wifiSsidEdit.setText(helper.getWifiInfo().getBSSID());}});
			wifiButtons.addView(getBssidButton);
		settingsPage.addView(wifiButtons);
			
		if(!initialWifi) {
			wifiSsidEdit.setEnabled(false);
			getSsidButton.setEnabled(false);
			getBssidButton.setEnabled(false);
		}
	
		
		
		
		
		
		
		      
	    // ButtonBarBuilder returns a bar whose inner row is found by id. An Add button sits
	    // between two spacers in that row.
	    ipPage = viewFactory.linearLayout(this);
	    ipBar = new ButtonBarBuilder().build(this, ipPage, getWindowManager());
	    ipButtonBar = (LinearLayout)ipBar.findViewById(R.id.linearLayout_buttonbar_1);
	    ipButtonBar.addView(viewFactory.buttonBarSpacer(this));
	    	ipButtonBar.addView(viewFactory.iconButtonRow(this, "Add", R.drawable.add_unsel, R.drawable.add_sel, new View.OnClickListener() {
		    	 public void onClick(View v) {
		    		 DataAccess.getInstance().addIp(viewServerTelnet.this);
		    	 }
		    }));
	    ipButtonBar.addView(viewFactory.buttonBarSpacer(this));
	    ipPage.addView(ipBar);
	    
	    // Created only when ads are shown, and loaded at the end of onCreate under the same flag;
	    // otherwise adView1 stays null.
	    AdView adView1 = null;
	    if(DataAccess.getInstance().showAds) {
	    	LinearLayout adLayout = new LinearLayout(this);
	        adLayout.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        adLayout.setOrientation(LinearLayout.VERTICAL);
	        
	        LinearLayout adLayout2 = new LinearLayout(this);
	        LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        adViewParams.gravity = Gravity.CENTER_HORIZONTAL;
	        adLayout2.setLayoutParams(adViewParams);
	        adView1 = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
	        adLayout2.addView(adView1);
	        adLayout.addView(adLayout2);
	        ipPage.addView(adLayout);
	    }
	    
	    // DataAccess builds the list view and exposes it as ipListView. A click passes the row
	    // position to editIp. The rows are filled later by loadIps.
	    DataAccess.getInstance().createIpListView(this);
		ipList = DataAccess.getInstance().ipListView;
		ipList.setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick (AdapterView parent, View view, int position, long id) {
		    	DataAccess.getInstance().editIp(viewServerTelnet.this, position);
			}
		});
		ipPage.addView(ipList);
	    
		
		      
	    usersPage = viewFactory.linearLayout(this);
	    usersBar = new ButtonBarBuilder().build(this, usersPage, getWindowManager());
	    usersButtonBar = (LinearLayout)usersBar.findViewById(R.id.linearLayout_buttonbar_1);
	    usersButtonBar.addView(viewFactory.buttonBarSpacer(this));
	    	usersButtonBar.addView(viewFactory.iconButtonRow(this, "Add", R.drawable.add_unsel, R.drawable.add_sel, new View.OnClickListener() {
		    	 public void onClick(View v) {
		    		 DataAccess.getInstance().addUser(viewServerTelnet.this);
		    	 }
		    }));
	    usersButtonBar.addView(viewFactory.buttonBarSpacer(this));
	    usersPage.addView(usersBar);
	    
	    AdView adView2 = null;
	    if(DataAccess.getInstance().showAds) {
	    	LinearLayout adLayout = new LinearLayout(this);
	        adLayout.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        adLayout.setOrientation(LinearLayout.VERTICAL);
	        
	        LinearLayout adLayout2 = new LinearLayout(this);
	        LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        adViewParams.gravity = Gravity.CENTER_HORIZONTAL;
	        adLayout2.setLayoutParams(adViewParams);
	        adView2 = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
	        adLayout2.addView(adView2);
	        adLayout.addView(adLayout2);
	        usersPage.addView(adLayout);
	    }
	    
		// Same pattern as the IP page. The rows come from loadUsers, and a click hands the
		// position to editUser.
		DataAccess.getInstance().createUserListView(this);
		usersList = DataAccess.getInstance().userListView;
		usersList.setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick (AdapterView parent, View view, int position, long id) {
		    	DataAccess.getInstance().editUser(viewServerTelnet.this, position);
			}
		});
		usersPage.addView(usersList);
		
		
		
		
		
		
		
		// The SSL fields scroll inside sslPage. The ad block is added after the scroller, so it
		// sits below it.
		sslSettings = viewFactory.linearLayout(this);
		
		
		sslPage = viewFactory.linearLayout(this);
		ScrollView scroller2 = viewFactory.scrollView(this);
		scroller2.addView(sslSettings);
		sslPage.addView(scroller2);
		  
	    AdView adView3 = null;
	    if(DataAccess.getInstance().showAds) {
	    	LinearLayout adLayout = new LinearLayout(this);
	        adLayout.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        adLayout.setOrientation(LinearLayout.VERTICAL);
	        
	        LinearLayout adLayout2 = new LinearLayout(this);
	        LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	        adViewParams.gravity = Gravity.CENTER_HORIZONTAL;
	        adLayout2.setLayoutParams(adViewParams);
	        adView3 = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
	        adLayout2.addView(adView3);
	        adLayout.addView(adLayout2);
	        sslPage.addView(adLayout);
	    }
		
		useDefaultCertCheck = viewFactory.checkBox(this,"Use our SSL certificate", initialUseDefaultCert);
		// Using the built-in certificate disables every custom keystore input. The listener does
		// not fire at creation, so the same state is applied after setContentView.
		useDefaultCertCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener( ){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				keystoreFileEdit.setEnabled(!isChecked);
				browseButton.setEnabled(!isChecked);
				keystoreTypeSpinner.setEnabled(!isChecked);
				keystorePasswordEdit.setEnabled(!isChecked);
				keyManagerPasswordEdit.setEnabled(!isChecked);
			}
		});
		sslSettings.addView(useDefaultCertCheck);
		
		sslSettings.addView(viewFactory.largeTextView(this, "Keystore file"));
		keystoreFileEdit = viewFactory.editText(this, initialKeystoreFile);
		sslSettings.addView(keystoreFileEdit);
		
		LinearLayout sslBrowseButtonsLayout = viewFactory.horizontalLayout(this);
			browseButton = viewFactory.button(this);
			browseButton.setText("Browse");
			browseButton.setOnClickListener(new OnClickListener() { public void onClick(View v) {showFileChooser();}});
			sslBrowseButtonsLayout.addView(browseButton);
			sslBrowseButtonsLayout.addView(viewFactory.hiddenButton(this));
		sslSettings.addView(sslBrowseButtonsLayout);
		
		sslSettings.addView(viewFactory.largeTextView(this, "Keystore type"));
		keystoreTypeSpinner = new Spinner(this);
		// The spinner position is saved as keystoreType, so index 0 means the first keystoreTypes
		// entry and 1 the second.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keystoreTypes);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		keystoreTypeSpinner.setAdapter(spinnerAdapter);
		sslSettings.addView(keystoreTypeSpinner);
		keystoreTypeSpinner.setSelection(initialKeystoreType);
		
		sslSettings.addView(viewFactory.largeTextView(this, "Keystore password"));
		keystorePasswordEdit = viewFactory.editText(this, initialKeystorePassword);
		// Masks the typed characters of both keystore passwords.
		keystorePasswordEdit.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
		sslSettings.addView(keystorePasswordEdit);
		
		sslSettings.addView(viewFactory.largeTextView(this, "Keymanager password"));
		keyManagerPasswordEdit = viewFactory.editText(this, initialKeyManagerPassword);
		keyManagerPasswordEdit.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
		sslSettings.addView(keyManagerPasswordEdit);

	
		
		
		
		
		// Each content factory returns the page built above, so switching tabs reuses the same
		// views and their state.
		settingsTab = tabHost.newTabSpec("Tsettings");
		settingsTab.setIndicator("Settings");
		settingsTab.setContent(new android.widget.TabHost.TabContentFactory( ){
			public View createTabContent(String tag){return settingsContainer;}
		});
		
		ipTab = tabHost.newTabSpec("Tip");
		ipTab.setIndicator("IP");
		ipTab.setContent(new android.widget.TabHost.TabContentFactory( ){
			public View createTabContent(String tag){return ipPage;}
		});
		
		usersTab = tabHost.newTabSpec("Tusers");
		usersTab.setIndicator("Users");
		usersTab.setContent(new android.widget.TabHost.TabContentFactory( ){
			public View createTabContent(String tag){return usersPage;}
		});

		sslTab = tabHost.newTabSpec("Tssl");
		sslTab.setIndicator("SSL");
		sslTab.setContent(new android.widget.TabHost.TabContentFactory( ){
			public View createTabContent(String tag){return sslPage;}
		});
		
		
		
		// Runs only after all four specs and both controlling checkboxes exist, because updateTabs
		// reads all of them.
		updateTabs();
		rootLayout.addView(tabHost);
		
		 
	    setContentView(rootLayout);
		
	    // These calls fill the ips and users lists in DataAccess for this server id. saveServer
	    // later passes those same lists into the new config.
	    DataAccess.getInstance().loadIps(this, serverId);
	    DataAccess.getInstance().loadUsers(this, serverId);
	    
	    if(initialUseDefaultCert) {
			keystoreFileEdit.setEnabled(false);
			browseButton.setEnabled(false);
			keystoreTypeSpinner.setEnabled(false);
			keystorePasswordEdit.setEnabled(false);
			keyManagerPasswordEdit.setEnabled(false);
		}
	    // Hides the custom shell inputs unless the seeded config asked for them, matching what the
	    // checkbox listener does on toggle.
	    if(!initialCustomShell) {
			shellCommandEdit.setVisibility(LinearLayout.GONE);
			shellArgsEdit.setVisibility(LinearLayout.GONE);
			shellCommandLabel.setVisibility(LinearLayout.GONE);
			shellArgsLabel.setVisibility(LinearLayout.GONE);
		}
		
		
		
		// onCreate runs on the UI thread, so runOnUiThread runs this at once. For a new server,
		// initialPort stays 2121 while the field gets a random port, so backing out usually
		// prompts to save.
		if(serverId.equals("")) runOnUiThread(new Runnable() {
			public void run() {
				setRandomPort();
			}
		});
		
		
		// Each banner gets its own request. In test mode, the emulator and a listed device are
		// registered as test devices first.
		if(DataAccess.getInstance().showAds) {
			AdRequest request1 = new AdRequest();
			if (DataAccess.getInstance().adTestMode){
				request1.addTestDevice(AdRequest.TEST_EMULATOR);
				request1.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A");
			}
			adView1.loadAd(request1);
			
			AdRequest request2 = new AdRequest();
			if (DataAccess.getInstance().adTestMode){
				request2.addTestDevice(AdRequest.TEST_EMULATOR);
				request2.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A");
			}
			adView2.loadAd(request2);
			
			AdRequest request3 = new AdRequest();
			if (DataAccess.getInstance().adTestMode){
				request3.addTestDevice(AdRequest.TEST_EMULATOR);
				request3.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A");
			}
			adView3.loadAd(request3);
		}
		
	} // END onCreate
    
    
   
    
    /**
     * The order defines what a saved keystoreType integer means: 0 is the first entry and 1 the
     * second.
     */
    String[] keystoreTypes = {"BKS", "PKCS12"};
    /**
     * Declared here but assigned in onCreate. The certificate checkbox listener enables or
     * disables it.
     */
    Button browseButton = null;
    /**
     * Kept as a field so that the item click listener can dismiss the dialog once a readable file
     * is picked.
     */
    AlertDialog fileDialog = null;
    
    TextView shellCommandLabel = null;
	TextView shellArgsLabel = null;
    
    /**
     * Opens a file browser dialog rooted at "/". A click maps the row to a path through getPath. A
     * null path or an unreadable file shows a toast and leaves the dialog open. A readable file
     * fills the keystore field and closes the dialog. Cancelling shows a toast and changes
     * nothing.
     */
    public final void showFileChooser() {
    	AlertDialog.Builder builder = fileBrowser.createDialog(viewServerTelnet.this, "Select file", "/");
    	fileBrowser.listView.setOnItemClickListener(new OnItemClickListener() {
		    @SuppressWarnings("rawtypes")
			public void onItemClick (AdapterView parent, View view, int position, long id) {
		    	String newPath = fileBrowser.getPath(position, viewServerTelnet.this);
		    	if(newPath!=null) {
		    		File file = new File(newPath);
		    		if(file.canRead()) {
		    			keystoreFileEdit.setText(newPath);
		    			fileDialog.dismiss();
		    		} else {
		    			Toast.makeText(viewServerTelnet.this, "Can't read this file", Toast.LENGTH_SHORT).show();
		    		}
		    	} else {
		    		Toast.makeText(viewServerTelnet.this, "Can't read this file", Toast.LENGTH_SHORT).show();
		    	}
		    	
		    }
		});
    	builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(viewServerTelnet.this, "Nothing selected", Toast.LENGTH_SHORT).show();
			}
		});
    	// fileDialog is assigned after the listener is installed. The listener reads it only on a
    	// click, which comes after show has returned.
    	fileDialog = builder.show();
    }
    
    /**
     * Checks the inputs in order: name, keystore, name clash, IP list, port availability, then
     * port clash. Any failure shows an alert and returns without writing. On success the stored
     * list is rewritten and the screen closes.
     */
    public final void saveServer() {
    	// Read fresh from storage. The port clash check and the old entry removal use this list,
    	// while the name and id checks use DataAccess.servers.
    	ConfigList cl = ServerUtils.loadConfigList(this);
    	
    	String name = serverNameEdit.getText().toString();
    	if(name.equals("")) {
    		ServerUtils.showAlert(this, "Error", "You need to fill in a name for the server.");
    		return;
    	}
    	// The keystore file must exist only when SSL is on and the built-in certificate is off.
    	if(sslCheck.isChecked() && !useDefaultCertCheck.isChecked() && !FileUtils.exists(keystoreFileEdit.getText().toString())) {
    		ServerUtils.showAlert(this, "Error", "The keystore file could not be found, please select a valid keystore.");
    		return;
    	}

    	boolean foundName = false;
    	for(ServerConfig entry : DataAccess.getInstance().servers) {
			// The comparison ignores case and skips the server being edited, so renaming "Home" to
			// "home" on the same server passes.
			if(entry.name.toLowerCase().equals(name.toLowerCase()) && !entry.uniqueId.equals(serverId)) {
				foundName = true;
				break;
			}
    	}
		// The reserved names are also compared in lower case, so "FTP" or "Wifi" is rejected just
		// like an existing name.
		if(foundName 
				|| name.toLowerCase().equals("mail")
				|| name.toLowerCase().equals("ftp")
				|| name.toLowerCase().equals("system")
				|| name.toLowerCase().equals("dydns")
				|| name.toLowerCase().equals("wifi")) {
			ServerUtils.showAlert(this, "Error", "The name for the server is already in use or not allowed.");
			return;
		}
		
		
		if(restrictIpCheck.isChecked()) {
			// With IP restriction on, the DataAccess ips list must hold at least one entry.
			if(DataAccess.getInstance().ips.size()==0) {
				ServerUtils.showAlert(this, "Error", "You need to add at least one IP before you can save.");
				return;
			}
		}
		
		
		// A port that cannot be parsed falls back to 2121 for the checks. For example, "abc" is
		// tested as 2121.
		int portInt = 0;
		try {
			portInt = Integer.parseInt(portEdit.getText().toString());
		} catch (Exception e) { portInt = 2121; }
		if(!ServerUtils.isPortAvailable(portInt)) {
			ServerUtils.showAlert(viewServerTelnet.this, "Error", "The port you entered is not valid, try another one (this normally happens because Android doesn't allow a server on that port or another app is using the port).");
			return;
		}
		
		
		boolean foundPort = false;
    	// Only other servers count, so keeping a server's own port does not clash with itself.
    	for(ServerConfig entry : cl.configs) {
			if(!entry.uniqueId.equals(serverId)) {
				if(entry.port==portInt) {
					foundPort = true;
					break;
				}
			}
    	}
    	if(foundPort) {
    		ServerUtils.showAlert(viewServerTelnet.this, "Error", "The port you entered is already in use by another server, try another one.");
			return;
    	}
		
		
	    // The edited server's old entry is removed. The replacement added below gets a freshly
	    // generated id, so saving an edit changes the server's uniqueId.
	    if(!serverId.equals("")) { // Remove old one
	    	for(Iterator<ServerConfig> it = cl.configs.iterator();it.hasNext();) {
				ServerConfig entry = it.next();
				if(entry.uniqueId.equals(serverId)) it.remove();
	    	}
	    }
	    
	    // Create unique id
		String newUniqueId = ServerUtils.generateUniqueId();
		// If the new id matches an existing server, one fresh id is drawn and the loop stops
		// without checking it again.
		if(DataAccess.getInstance().servers.size()>0) {
			for(ServerConfig entry : DataAccess.getInstance().servers) {
				if(entry.uniqueId.equals(newUniqueId)) {
					newUniqueId = ServerUtils.generateUniqueId();
					break;
				}
			}
	    }
	    
	    String serverName = serverNameEdit.getText().toString();
	    String ssid = wifiSsidEdit.getText().toString();
	    // Parsed again with the same 2121 fallback, so it always equals the portInt that was
	    // validated above.
	    int savePort = 2121;
	    try {
	    	savePort = Integer.parseInt(portEdit.getText().toString());
	    } catch (Exception e) { }
	    
	    cl.configs.add(new ServerConfig(newUniqueId, serverName, "telnet1", wifiCheck.isChecked(), ssid,
	    		savePort,
	    		loggingCheck.isChecked(), errorsOnlyCheck.isChecked(), restrictIpCheck.isChecked(), vibrateCheck.isChecked(),
	    		DataAccess.getInstance().ips, 
	    		DataAccess.getInstance().users,
	    		DataAccess.getInstance().groups, 
	    		startOnBootCheck.isChecked(), respawnCheck.isChecked(), sslCheck.isChecked(), useDefaultCertCheck.isChecked(),
	    		keystoreFileEdit.getText().toString(), keystoreTypeSpinner.getSelectedItemPosition(), keystorePasswordEdit.getText().toString(),
	    		keyManagerPasswordEdit.getText().toString(), startDirectlyCheck.isChecked(), customShellCheck.isChecked(),
	    		shellCommandEdit.getText().toString(), shellArgsEdit.getText().toString(), armExecAvailable));
	    
	    // Saves first and then reloads, so that DataAccess.servers reflects the new list.
	    // super.onBackPressed then closes the screen without rerunning the change check in this
	    // class.
	    ServerUtils.saveConfigList(viewServerTelnet.this, cl);
		DataAccess.getInstance().reloadServers(viewServerTelnet.this);
	    super.onBackPressed();
    }

    /**
     * Any field that differs from its seeded value, or startDisabled being true, triggers the save
     * prompt; otherwise the screen closes directly. A port that cannot be parsed compares as 2121,
     * so clearing the field on a server using 2121 counts as unchanged.
     */
    @Override public void onBackPressed() {
    	int compareToPort = 2121;
    	try {
    		compareToPort = Integer.parseInt(portEdit.getText().toString());
    	} catch(Exception e) { } 
    	
		if(
			serverNameEdit.getText().toString().equals(initialServerName)
			&& wifiSsidEdit.getText().toString().equals(initialSsid)
			&& shellCommandEdit.getText().toString().equals(initialShellCommand)
			&& shellArgsEdit.getText().toString().equals(initialShellArgs)
			&& keyManagerPasswordEdit.getText().toString().equals(initialKeyManagerPassword)
			&& keystorePasswordEdit.getText().toString().equals(initialKeystorePassword)
			&& keystoreFileEdit.getText().toString().equals(initialKeystoreFile)
			&& initialPort == compareToPort
			&& initialKeystoreType == keystoreTypeSpinner.getSelectedItemPosition()
			&& initialSsl == sslCheck.isChecked()
			&& initialUseDefaultCert == useDefaultCertCheck.isChecked()
			&& initialLogging == loggingCheck.isChecked()
			&& initialErrorsOnly == errorsOnlyCheck.isChecked()
			&& initialRestrictIps == restrictIpCheck.isChecked()
			&& initialVibrate == vibrateCheck.isChecked()
			&& initialStartOnBoot == startOnBootCheck.isChecked()
			&& initialRespawn == respawnCheck.isChecked()
			&& initialWifi == wifiCheck.isChecked()
			&& startDisabled == false
			&& initialStartDirectly == startDirectlyCheck.isChecked()
			&& initialCustomShell == customShellCheck.isChecked()
			) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(viewServerTelnet.this)
				.setTitle("Choice")
				.setMessage("Do you want to save the settings?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				// If saveServer fails a validation, it shows an alert and the screen stays open
				// for correction.
				public void onClick(DialogInterface dialog, int id) {
					saveServer();
				}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The qualified super call skips this override, so the change check does not
					// run again and nothing is saved.
					viewServerTelnet.super.onBackPressed();
				}
				})
				.setCancelable(true)
				.create()
				.show();
		}
    }
    
    
    /**
     * Rebuilds from scratch each time. Settings and Users are always added, while IP and SSL
     * appear only when their checkboxes are on, keeping the order Settings, IP, Users, SSL.
     */
    public final void updateTabs() {
    	tabHost.clearAllTabs();
		tabHost.addTab(settingsTab);
		if(restrictIpCheck.isChecked()) tabHost.addTab(ipTab);
		tabHost.addTab(usersTab);
		if(sslCheck.isChecked()) tabHost.addTab(sslTab);
    }
    
    /**
     * Binding to port 0 makes the system pick a free port. Its number is copied into the field and
     * the socket is closed, so the port is released. Any failure puts 2121 in the field instead.
     */
    public final void setRandomPort() {
    	try {
    		ServerSocket tmpPortSocket = new ServerSocket(0);
    		tmpPortSocket.setReuseAddress(true);
    		portEdit.setText(tmpPortSocket.getLocalPort()+"");
    		tmpPortSocket.close();
    	} catch (Exception e) {
    		portEdit.setText("2121");
    	}
    }

}
