/*
 * Shows the event history kept in HistoryManager as a list, optionally narrowed to the active
 * vehicle, and lets the user open an event's details or mark it read. onCreateView inflates the
 * layout, onActivityCreated binds the views, registers the fragment as
 * CommonUtils.updateController and wires the listeners, and onResume starts a one-second timer and
 * refreshes through onUpdate. Each refresh copies the matching store items into items, which the
 * adapter shares. Each row and each click maps back to the store by itemId and turns the store
 * item into a VehicleInfo through buildHistoryItem. Static scroll fields carry the list position
 * across opening details and coming back.
 */
package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Handles its own list clicks and long clicks and receives refresh calls as UpdateCallback through
 * CommonUtils.updateController; of the StatusListener callbacks only onLogout does anything here.
 */
public class HistoryFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateCallback, StatusListener{
	
	/**
	 * Scroll state shared across fragment instances: onItemClick saves the first visible row and
	 * its top offset before opening details, and onResume applies them once while restoreScroll is
	 * set, then clears the flag.
	 */
	static int savedListPosition = -1;
	static int savedListOffset;
	static boolean restoreScroll;
	/**
	 * itemId of the last row opened as details, -1 until a row is opened.
	 */
	static int pendingItemId = -1;
	
	TextView currentTimeView;
	TextView activeCarView;
	TextView activeCarDescView;
	RadioButton filterAllButton;
	RadioButton filterSelectedButton;
	Button routeHistoryButton;
	ListView listView;
	TextView emptyInfoView;
	/**
	 * A new timer is created in each onResume and cancelled in onPause and onDestroy, so ticks run
	 * only while the fragment is resumed.
	 */
	Timer refreshTimer;
	/**
	 * Filtered copy of HistoryManager.historyItems. The adapter holds this same list, so
	 * rebuildItemList refills it in place and notifyDataSetChanged is enough to redraw.
	 */
	ArrayList<HistoryManager.HistoryItem> items = new ArrayList<HistoryManager.HistoryItem>(10000);
	/**
	 * Position of a row just marked read by a long press, or -1. While it is set, the next
	 * onItemClick only resets it and returns, so that press does not also open details.
	 */
	int suppressClickPosition = -1;
	/**
	 * Last result of CommonUtils.isNetworkAvailable, compared on each timer tick. Because it
	 * starts at true, a first tick without network refreshes the car view and a first tick with
	 * network does nothing.
	 */
	boolean wasLoggedIn = true;
	
	//ustawia wyświetlane historia po wyborze filtra "pokaż wszystko"
	void onShowAllVehicles()
	{
		// The filter is written and saved only when it changes, but the list is rebuilt on every
		// tap. Value 0 shows every vehicle; rebuildItemList treats 1 as active vehicle only.
		if(CommonUtils.historyFilter != 0)
		{						
			CommonUtils.historyFilter = 0;
			CommonUtils.saveHistoryFilter(MainActivity.instance);

		}
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryListItem onClick_ShowAllVehicles() historyFilter:" + CommonUtils.historyFilter);
		refreshAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	//ustawia wyświetlane historia po wyborze filtra "pokaż tylko wybrany pojazd"
	void onShowOnlySelectedVehicle()
	{
		// Same flow as onShowAllVehicles, but with filter value 1.
		if(CommonUtils.historyFilter != 1)
		{
			CommonUtils.historyFilter = 1;
			CommonUtils.saveHistoryFilter(MainActivity.instance);

		}
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryListItem onClick_ShowOnlySelectedVehicle() historyFilter:" + CommonUtils.historyFilter);
		refreshAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	void openRouteHistory()
	{
		Navigator.showLocator(MainActivity.instance);
	}
	
	/**
	 * Static, so it can be opened without a fragment instance; MainActivity.instance is the
	 * context, and any failure while building or showing the dialog is only printed.
	 */
	public static void showMarkAllReadDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
			builder.setTitle(R.string.STR_SETTINGS_HISTORY_SET_ALL_AS_READ_TITLE);
			builder.setMessage(R.string.STR_SETTINGS_HISTORY_SET_ALL_AS_READ_TEXT);

			// Set up the buttons
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
			{ 
				@Override
			    public void onClick(DialogInterface dialog, int which) 
			    { 
			    	// After marking, the badge is refreshed and the registered fragment, if any,
			    	// rebuilds its list so rows lose their unread highlight; HomeFragment is then
			    	// set to display mode 1.
			    	HistoryManager.markAllAsRead();
					CommonUtils.vibrateMarkAsRead(MainActivity.instance);
			        MainActivity.instance.refreshUnreadEventsBadge();
					if(CommonUtils.updateController != null)
						CommonUtils.updateController.onUpdate();
					else
						Logger.logDebug(MainActivity.LOG_TAG, System.currentTimeMillis() + 
								"HistoryFragment showPopupMarkHistoryAllRead() CommonUtils.updateController == null");
					HomeFragment.displayMode = 1;
			    } 
			});
			builder.setNegativeButton(android.R.string.no, null).show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();	
		}
	}
		
	/**
	 * Runs on each timer tick on the UI thread. Only changes act: going from no network to network
	 * asks the server for vehicles, going from network to none refreshes the active car view, and
	 * a steady state only stores the value again.
	 */
	void checkLoginState()
	{
		//status internetu i konta
		boolean NetworkPresentAndLogged = CommonUtils.isNetworkAvailable(getActivity());
		
		//jesteśmy niezalogowani i zalogowaliśmy się
		if(wasLoggedIn == false && NetworkPresentAndLogged == true)
		{
			ServerApi.instance.serverGetVehicles(this.getActivity(), 0);
		}
		
		if(wasLoggedIn == true && NetworkPresentAndLogged == false)
		{
			updateActiveCarView();
		}
		
		//zapisujemy nowy stan zalogowania
		wasLoggedIn = NetworkPresentAndLogged;
	}
	
	String getVehicleText(int vehicleId)
	{
		// Returns "" when isDetached() is true or the store does not exist.
		if(!this.isDetached())
			return (HistoryManager.instance != null) ? HistoryManager.instance.getDescription(this.getActivity(), vehicleId) : "";
		else
			return "";
	}
	
	String getEventText(int eventId)
	{
		if(!this.isDetached())
			return (HistoryManager.instance != null) ? HistoryManager.instance.getEventTitle(this.getActivity(), eventId) : "";
		else
			return "";
	}
	
	//wypełnia listę pozycji na liście dla adaptera 
	void rebuildItemList()
	{
		// Cleared and refilled in place rather than replaced, because the adapter holds this same
		// list reference.
		items.clear();
		
		for(int i = 0; i < HistoryManager.historyItems.size(); i++)
		{
			// An item is kept when no usable active vehicle is set (null or shorter than 2
			// characters), when the filter is not 1, when the item has no deviceId, or when the
			// ids match ignoring case. With filter 1 and active id "AB12", an item of "ab12" is
			// kept and one of "CD34" is dropped. Kept items are copied field by field, itemId
			// included, so rows can be mapped back to the store.
			HistoryManager.HistoryItem item = HistoryManager.historyItems.get(i);
				
			//sprawdzamy czy pojazd zgodny z filtrem
			if(CommonUtils.activeVehicleId == null || 
				CommonUtils.activeVehicleId != null && CommonUtils.activeVehicleId.length() < 2 || 
				CommonUtils.historyFilter != 1 || 
				item.deviceId == null || 
				CommonUtils.activeVehicleId.equalsIgnoreCase(item.deviceId))
			{
				//wrzucamy z zachowaniem indeksu na liście historii
				items.add(HistoryManager.instance.new HistoryItem(
						item.eventId, 
						item.ackType, 
						item.date, 
						item.time,
						item.hexCode,
						item.previousHexCode,
						item.carName,
						item.wasRead,
						item.commandId,
						item.isGpsForLocator,
						item.isVoltageLowAlert,
						item.deviceId,
						item.itemId,
						item.timeMillis
						));
			}
		}
		
		// Visibility follows the unfiltered store size, so the empty message shows only when the
		// store itself is empty, not when the filter hides every row.
		if(this.emptyInfoView != null)
			this.emptyInfoView.setVisibility(HistoryManager.historyItems.size() < 1 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onTokenReceived(String token)
	{

	}
	
	@Override
	public void onLoggedStateChanged(boolean loggedIn)
	{

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// Registered here and cleared in onDestroy; showMarkAllReadDialog reaches the visible list
		// through this reference.
		CommonUtils.updateController = this;
		// W tym momencie dopiero mamy dostęp do kontrolek
		this.listView = (ListView)getView().findViewById(R.id.listView_history);
		this.emptyInfoView = (TextView)getView().findViewById(R.id.textView_empty_info);
		this.currentTimeView = (TextView)getView().findViewById(R.id.textView_history_current_time);
		this.activeCarView = (TextView)getView().findViewById(R.id.textView_history_active_car);
		this.activeCarDescView = (TextView)getView().findViewById(R.id.textView_history_active_car_description);
		this.filterAllButton = (RadioButton)getView().findViewById(R.id.radioButton_history_filter_all);
		this.filterSelectedButton = (RadioButton)getView().findViewById(R.id.radioButton_history_filter_only_selected);
		this.routeHistoryButton = (Button)getView().findViewById(R.id.button_history_get_route_history); // the set-time screen, fading out, has one too
				
		// setupListeners uses the views found above and builds the first adapter, so it has to
		// come after the lookups.
		setupListeners();
		updateCurrentTime();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The locale is applied before inflating so the layout's strings resolve in the app
		// language. If inflation throws, the error is logged and null is returned.
		CommonUtils.setLocale(getActivity(), CommonUtils.appLocale);
		View v = null;
        try 
        {
        	v = inflater.inflate(R.layout.fragment_history, container, false);
		} 
        catch (Exception ex) 
        {
			Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment onCreateView() Exception" + ex.toString());
			ex.printStackTrace();
		}
		return v;
	}
	
	@Override
	public void onLogout() {
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment receiveLogout");
		
		// The vehicle list is emptied first so the car view refresh that follows runs with no
		// vehicles left.
		MainActivity.remoteVehicles.clear();

		updateActiveCarView();
	}

	void setupListeners()
	{
		try
		{
			// Builds the first adapter and fills the header before the listeners are attached. Any
			// exception, such as a missing view, is printed and skips the rest of the setup.
			refreshAdapter();
			updateActiveCarView();
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
	
			// The checked radio button mirrors the saved filter: 0 checks the "all" button, and
			// any other value checks "only selected".
			RadioButton toCheck = CommonUtils.historyFilter == 0 ? this.filterAllButton : this.filterSelectedButton;
			toCheck.setChecked(true);
			
			this.filterAllButton.setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View v)
				{
					// Perform action on click
					onShowAllVehicles();
				}
			});
			
			this.filterSelectedButton.setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View v)
				{
					// Perform action on click
					onShowOnlySelectedVehicle();
				}
			});
			
			this.routeHistoryButton.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					openRouteHistory();
				}
			});
			
			updateFilterButtons();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	void updateActiveCarView()
	{

		// Does nothing while MainActivity has no instance.
		if(MainActivity.instance != null)
			MainActivity.instance.refreshActiveCarInfo(this.activeCarView, this.activeCarDescView);
	}
	
	//pokazuje filtry wybranego pojazdu jeśli w historii są zdarzenia co najmniej dwóch pojazdów
	void updateFilterButtons()
	{
		try
		{
			if(HistoryManager.historyItems != null)
			{
				// A second vehicle is detected by comparing each deviceId with the first one,
				// ignoring case. A single item, or ids that are all equal, leave the flag false.
				boolean hasManyVehicles = false;
	
				if(HistoryManager.historyItems.size() > 1)
				{
					String theSameId = HistoryManager.historyItems.get(0).deviceId;
					for(HistoryManager.HistoryItem item : HistoryManager.historyItems)
					{
						if(!theSameId.equalsIgnoreCase(item.deviceId))
						{
							hasManyVehicles = true;
							break;
						}
					}
				}
				
				// Both buttons are shown only when the store has at least two vehicles and the
				// active vehicle id is longer than 2 characters; otherwise both are hidden. Any
				// exception, such as a null deviceId on the first item, is swallowed and leaves
				// visibility as it was.
				if(hasManyVehicles && 
						CommonUtils.activeVehicleId != null && 
						CommonUtils.activeVehicleId.length() > 2)
				{
					
					this.filterAllButton.setVisibility(View.VISIBLE);
					this.filterSelectedButton.setVisibility(View.VISIBLE);
				}
				else
				{
					this.filterAllButton.setVisibility(View.GONE);
					this.filterSelectedButton.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	void updateCurrentTime()
	{
		if(this.currentTimeView != null)
		{
			this.currentTimeView.setText(CommonUtils.getCurrentDate() + " " + CommonUtils.getCurrentTime());
		}
	}
	
	@Override
	public void onDestroy()
	{
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment onDestroy()");
	    if(this.refreshTimer != null)
	    {
	    	this.refreshTimer.cancel();
	    	this.refreshTimer = null;
	    }
	    // Cleared so no one reaches this instance after it is destroyed; it is set again in onActivityCreated.
	    if (CommonUtils.updateController == this) CommonUtils.updateController = null;
	    
		super.onDestroy();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		try
		{
			// Exceptions are swallowed; onResume replaces the timer anyway.
			this.refreshTimer.cancel();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		// A fresh Timer is needed because onPause cancelled the old one and a cancelled Timer
		// cannot schedule again. The first tick comes after one second and then every second.
		this.refreshTimer = new Timer();
	    this.refreshTimer.schedule(new RefreshTimerTask(), 1000, 1000);
	    
	    // The scroll saved by onItemClick is applied only on the first resume after opening
	    // details, and the flag is cleared either way.
	    if(restoreScroll == true && savedListPosition >= 0 && this.listView != null)
	    	this.listView.setSelectionFromTop(savedListPosition, savedListOffset);
	    
	    restoreScroll = false;
	    
	    onUpdate();
	}
	
	@Override
	public void onUpdate()
	{
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment refreshUI()");
		// Called from onResume and through CommonUtils.updateController when the store changes.
		// The copy is rebuilt before the adapter is notified, so the redraw shows the new rows.
		rebuildItemList();
		updateActiveCarView();
		if(this.adapter != null)
			this.adapter.notifyDataSetChanged();
		updateFilterButtons();
		
		MainActivity activity = MainActivity.instance;
		// The unread badge is refreshed only while the activity is not paused.
		if(activity != null && !activity.paused)
			activity.refreshUnreadEventsBadge();
	}
	
	class RefreshTimerTask extends TimerTask
	{
		/**
		 * Runs on the Timer's background thread, so the view work is posted to the UI thread.
		 * Nothing is posted while MainActivity has no instance.
		 */
		@Override
		public void run() 
		{
			Activity activity = MainActivity.instance;
			if(activity != null)
			{
				activity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if(MainActivity.instance.paused)
							Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment refreshCurrentTimeViewTask");
						HistoryFragment.this.updateCurrentTime();
						checkLoginState();
					}
				});
			}
		}
	}
		
	class HistoryAdapter extends ArrayAdapter<HistoryManager.HistoryItem>
	{
		/**
		 * The same list object as the fragment's items field, handed in by refreshAdapter.
		 */
		private List<HistoryManager.HistoryItem> items;
		/**
		 * Field initialisers run after the superclass constructor, so getContext() already returns
		 * the context passed in.
		 */
		LayoutInflater inflater = LayoutInflater.from(getContext());

		public HistoryAdapter(Context context, int textViewResourceId, List<HistoryManager.HistoryItem> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public HistoryManager.HistoryItem getItem(int i)
		{
			return items.get(i);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			VehicleInfo historyItem = null;

			// Recycled rows keep whatever an earlier row set on them, which is why each branch
			// below sets both the image and the visibility.
			if (v == null)
			{
				v = inflater.inflate(R.layout.history_list_item, null);
			}
			
			// While isRemoving() is true, the row is returned without binding data.
			if (HistoryFragment.this.isRemoving())
			{
				return v;
			}
			
			// The position indexes the filtered copy, so the row is mapped back to its
			// HistoryManager index through itemId before building.
			int historyIndex = HistoryManager.instance.indexOfItemId(HistoryFragment.this.items.get(position).itemId);
			historyItem = buildHistoryItem(MainActivity.instance, historyIndex);	
			
			if(historyItem != null)
			{				
				TextView event = (TextView)v.findViewById(R.id.textView_history_event);
				TextView car = (TextView)v.findViewById(R.id.textView_car_name);
				TextView date = (TextView)v.findViewById(R.id.textView_park_time);
				ImageView detailsIcon = (ImageView)v.findViewById(R.id.imageView_icon_details);
				ImageView gpsLocatorIcon = (ImageView)v.findViewById(R.id.imageView_icon_gps_locator);
				RelativeLayout relativeLayoutItem = (RelativeLayout)v.findViewById(R.id.RelativeLayout_history_item);
				
				int historyTextColor = Color.WHITE;
				
				// Colour is chosen by event id, which buildHistoryItem stores in id;
				// unlisted ids stay white.
				switch(historyItem.id)
				{
					case 100:
						historyTextColor = Color.RED; // red		
						break;
	
					case 101:
						historyTextColor = 0xFF227F0F; // green	
						break;
	
					case 1001:
					case 1011:
					case 1019:
						historyTextColor = 0xFFF58220; // orange
						break;
						
					case 200:
					case 201:
					case 202:
					case 203:
					case 1010:
					case 1012:
					case 1013:
					case 1014:
					case 1020:
					case 1021:
						historyTextColor = 0xFF16C1F3; // light blue
						break;
	
					case 1015:
					case 1016:
					case 1022:
					case 1023:
						historyTextColor = 0xFFBBBB00; // dark yellow
						break;
						
					case 1017:
					case 1018:
						historyTextColor = Color.YELLOW; // yellow
						break;
				}
						
				event.setTextColor(historyTextColor);
				
				// Ids 116, 117 and 2001 get icon_bt_white. Other rows show the error icon when
				// owner, the raw hexCode, equals "error"; otherwise they show the details icon,
				// visible only for actionable items.
				if(historyItem.id == 116 || 
					historyItem.id == 117 ||
					historyItem.id == 2001)
				{
					detailsIcon.setImageResource(R.drawable.icon_bt_white);
					detailsIcon.setVisibility(View.VISIBLE);
				}
				else if(detailsIcon != null)
				{
					if(historyItem.owner != null && historyItem.owner.compareTo("error") == 0)
					{
						detailsIcon.setImageResource(R.drawable.icon_error);	
						detailsIcon.setVisibility(View.VISIBLE);
					}
					else
					{
						detailsIcon.setImageResource(R.drawable.icon_details);
						detailsIcon.setVisibility(historyItem.isLocked ? View.VISIBLE : View.INVISIBLE);
					}
				}
								
				// The locator icon shows only for GPS-locator items whose event id is 1003 or
				// 1005.
				if (historyItem.isAlarmOn)
				{
					if(historyItem.id == 1003 || historyItem.id == 1005)
						gpsLocatorIcon.setVisibility(View.VISIBLE);
					else
						gpsLocatorIcon.setVisibility(View.INVISIBLE);
				}
				else
				{
					gpsLocatorIcon.setVisibility(View.INVISIBLE);
				}
				
				// nieprzeczytane zdarzenia są podświetlone
				if(historyItem.isActive)
					relativeLayoutItem.setBackgroundColor(Color.TRANSPARENT);
				else
					relativeLayoutItem.setBackgroundColor(0x50FFFFFF);
				
				// Rows are numbered from 1 by list position. A negative ackType (carried in
				// eventCode) uses the event title for the id; otherwise the ackType value is
				// passed to getVehicleText. For position 0, ackType -1 and id 100, the text is "1.
				// " followed by the title for event 100.
				if (event != null)
				{
					event.setText((position + 1) + ". " + (historyItem.eventCode < 0 ? getEventText(historyItem.id) : getVehicleText(historyItem.eventCode)));					
				}
				
				if (car != null)
				{
					car.setText(historyItem.plate);
				}

				if (date != null)
				{
					// name and model hold the formatted date and time, joined by three spaces.
					date.setText(historyItem.name + "   " + historyItem.model);
				}
			}
			return v;
		}

	}
	
	HistoryAdapter adapter;

	/**
	 * Makes a new adapter over the shared items list and sets it on the ListView. It runs at first
	 * setup and on filter changes; other refreshes only call notifyDataSetChanged.
	 */
	void refreshAdapter()
	{
		rebuildItemList();
		this.adapter = new HistoryAdapter(getActivity(), 0, items);
		listView.setAdapter(this.adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Drops the click that follows a long press which marked a row read.
		if (suppressClickPosition >= 0)
		{
			suppressClickPosition = -1;
			return;
		}
		// position indexes the filtered copy, so the store index is found through itemId before
		// the item is built.
		int historyIndex = HistoryManager.instance.indexOfItemId(items.get(position).itemId);
		VehicleInfo item = buildHistoryItem(MainActivity.instance, historyIndex);
			
		//wybrano wiersz bez danych
		if(item.note == null)
		{
			return;
		}
		
		// Only actionable items, as judged by HistoryManager.isAlertItem, open details. Before
		// leaving, the first visible row and its pixel offset are saved for onResume; a list
		// scrolled to row 12, with that row's top 30 px above the edge, saves 12 and -30.
		if (item.isLocked)
		{
			if (listView != null)
			{
				HistoryFragment.savedListPosition = listView.getFirstVisiblePosition();
				final View first = listView.getChildAt(0);
				HistoryFragment.savedListOffset = (first != null) ? first.getTop() : 0;
			}
	        // speed carries the store itemId, so the item is remembered and marked read by id.
	        HistoryFragment.pendingItemId = item.speed;
	        HistoryFragment.restoreScroll = true;
			HistoryManager.markItemAsRead(item.speed);
			MainActivity.instance.refreshUnreadEventsBadge();
			
			// Opening the top row while HomeFragment is in display mode 3 switches it to mode 1.
			// DetailsFragment.lastState receives the filtered position.
			if(position == 0 && HomeFragment.instance.displayMode == 3)
			{
				HomeFragment.instance.displayMode = 1;
			}
			DetailsFragment.lastState = position;
			Navigator.showDetails(this.getActivity(), item, true);
		}
		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment onItemLongClick() position:" + position);
		try
		{
			int historyIndex = HistoryManager.instance.indexOfItemId(items.get(position).itemId);
			VehicleInfo item = buildHistoryItem(MainActivity.instance, historyIndex);
			if(item.note == null)
				return false;
			
			// Only unread actionable rows are marked here. suppressClickPosition is set so that
			// onItemClick drops the next click. The method returns false on every path, so the
			// long press is not consumed.
			if (item.isLocked && !item.isActive)
			{
				// mark read
				this.suppressClickPosition = position;
				HistoryManager.markItemAsRead(items.get(position).itemId);
				CommonUtils.vibrateMarkAsRead(MainActivity.instance);
				MainActivity.instance.refreshUnreadEventsBadge();
				// The copy is rebuilt so wasRead is taken fresh from the store, and the rows then
				// redraw without their highlight.
				rebuildItemList();
				if (this.adapter != null)
					this.adapter.notifyDataSetChanged();
				return false;
			}
		}
		catch (Exception ex)
		{
			Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment onItemLongClick() Exception:" + ex);
		}
		return false;
	}
	
	/**
	 * Store fields are carried in reused VehicleInfo fields: id is eventId, owner is hexCode, eventCode is
	 * ackType, speed is itemId, name and model are the formatted date and time, isAlarmOn is
	 * isGpsForLocator, isActive is wasRead, isLocked is actionable. The item is created first, so
	 * a later exception returns it partly filled.
	 */
	static public VehicleInfo buildHistoryItem(Context context, int index)
	{		
		VehicleInfo history = null;
		try
		{
			history = new VehicleInfo();
			// get throws for an index outside the store, and the outer catch then returns the
			// empty VehicleInfo created above.
			HistoryManager.HistoryItem historyItem = HistoryManager.historyItems.get(index);
			history.id = historyItem.eventId;
			history.eventCode = historyItem.ackType;
			history.timestamp = historyItem.timeMillis;
			history.name = CommonUtils.formatDate(historyItem.timeMillis);
			history.model = CommonUtils.formatTime(historyItem.timeMillis);
			history.plate = historyItem.carName;

			history.isAlarmOn = historyItem.isGpsForLocator;
			history.speed = historyItem.itemId;
			
			String title = "";
			
			// The note depends on the event id, and only one branch below runs. Event 1010 shows
			// hexCode as it is.
			if (history.id == 1010)
			{
				history.note = HistoryManager.historyItems.get(index).hexCode;
			}
			else if(history.id == 102 || 
					history.id == 1003 || 
					history.id == 1005)
			{
				// The full hexCode is parsed with the last flag false when previousHexCode is
				// non-empty or commandId is null or empty. Otherwise the text from the first "|"
				// onward is dropped and the rest is parsed with the flag true.
				if(historyItem.previousHexCode != null && historyItem.previousHexCode.length() > 0 || 
						historyItem.commandId == null || 
						historyItem.commandId != null && historyItem.commandId.length() < 1)
				{
					history.note = ResponseParser.parseResponseSimple(context, historyItem.hexCode, history.name, history.model, false, history.timestamp);
					// ResponseParser.dateText and timeText are static fields, read straight after
					// each parse call.
					history.address = ResponseParser.dateText;
					history.phone = ResponseParser.timeText;
				}
				else
				{
					// odcinamy część po "|"
					int pipeIndex = historyItem.hexCode.indexOf("|");
					if (pipeIndex >= 0)
						historyItem.hexCode = historyItem.hexCode.substring(0, pipeIndex);
					history.note = ResponseParser.parseResponseSimple(context, historyItem.hexCode, history.name, history.model, true, history.timestamp);
					history.address = ResponseParser.dateText;
					history.phone = ResponseParser.timeText;
				}
				
				//jeśli pojawił się błąd przy wysyłaniu komendy do serwera
				if(historyItem.hexCode != null && historyItem.hexCode.compareTo("error") == 0)
				{
					history.note = MainActivity.instance.getResources().getString(R.string.STR_COMMAND_ERROR);
				}
			}
			else if(history.id == 1001 || history.id == 1011)
			{
				history.note = ResponseParser.parseResponseSimple(context, historyItem.hexCode, history.name, history.model, true, history.timestamp);
				history.address = ResponseParser.dateText;
				history.phone = ResponseParser.timeText;
			}
			else if(history.id == 1013)
			{
				try
				{
					// A hexCode starting with "##" goes to the parser; any other text is read as
					// ";"-separated fields.
					if(historyItem.hexCode.startsWith("##"))
					{
						history.note = ResponseParser.parseResponseSimple(context, historyItem.hexCode, history.name, history.model, true, history.timestamp);
						history.address = ResponseParser.dateText;
						history.phone = ResponseParser.timeText;
					}
					else
					{
						// wartości rozdzielone ";": wartość 1; wartość 2; szerokość; długość
						String[] parts = historyItem.hexCode.split(";");
						String speedUnit = context.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT);
						String degreeSign = context.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);
						String secondValue = "0";
						String firstValue;
						if(parts != null)
						{
							// Missing fields take defaults: first value "0", second "0", latitude
							// empty. The position is parsed only when there are four or more
							// fields, and a bad number is logged and leaves latitude and longitude
							// as they were.
							firstValue = parts.length >= 1 ? parts[0] : "0";
							if(parts.length >= 2)
								secondValue = parts[1];
							String lat = "";
							if(parts.length >= 3)
								lat = parts[2];
							if(parts.length >= 4)
							{
								String lng = parts[3];
								try
								{
									history.latitude = Float.parseFloat(lat);
									history.longitude = Float.parseFloat(lng);
								}
								catch(Exception ex)
								{
									Logger.logDebug(MainActivity.LOG_TAG, "position parse exception:" + ex.toString());
								}
							}
						}
						else
						{
							firstValue = "0";
						}
						
						String header = context.getResources().getString(R.string.STR_DETAILS_SPEED_LIMIT_0);
						// line1 shows the second field and line2 the first. For "50;70;52.1;21.0",
						// line1 ends with 70 and line2 with 50, each followed by the speed unit,
						// and the position lines show the coordinates to six decimals with the
						// degree sign.
						String line1 = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_DETAILS_SPEED_LIMIT_1) 
								+ "</font></b> " + secondValue + " " + speedUnit;
						String line2 = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_DETAILS_SPEED_LIMIT_2) 
								+ "</font></b> " + firstValue + " " + speedUnit;
						history.note = header + "<br>" + line1 + "<br>" + line2;
						
						// Position lines are added only when four fields were present, and they
						// use the floats parsed above.
						if(parts.length >= 4)
						{
							String positionLine = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_POSITION) 
									+ "</font></b>";
							String latitudeLine = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_LATITUDE) 
									+ "</font></b> " + String.format("%.6f", history.latitude) + degreeSign;
							String longitudeLine = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_LONGITUDE) 
									+ "</font></b> " + String.format("%.6f", history.longitude) + degreeSign;
							history.note = history.note + "<br>" + positionLine + "<br>" + latitudeLine + "<br>" + longitudeLine + "<br>";
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Logger.logDebug(MainActivity.LOG_TAG, "speed limit parse exception:" + ex.toString());
				}
			}
			else if(history.id == 1014)
			{
				title = MainActivity.instance.getResources().getString(R.string.STR_DETAILS_GEOFENCE_ALERT);
				history.note = title;
			}
			else if(history.id == 1015)
			{
				// hexCode holds an integer for getSubscriptionExpireSoonInfo. If it does not
				// parse, the exception is printed and the note stays empty. Event 1022 differs
				// only in passing true as the last flag.
				String expireSoonText = historyItem.hexCode.trim();
				
				try
				{
					title = CommonUtils.getSubscriptionExpireSoonInfo(context, Integer.parseInt(expireSoonText.trim()), true, false);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();				
				}				
				
				history.note = title;
			}
			else if(history.id == 1022)
			{
				String expireSoonText = historyItem.hexCode.trim();
				
				try
				{
					title = CommonUtils.getSubscriptionExpireSoonInfo(context, Integer.parseInt(expireSoonText.trim()), true, true);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();				
				}				
				
				history.note = title;
			}
			else if(history.id == 1016)
			{
				// Events 1016 and 1023 likewise differ only in the last flag.
				title = CommonUtils.getSubscriptionExpiredInfo(MainActivity.instance, true, false);
				history.note = title;				
			}
			else if(history.id == 1023)
			{
				title = CommonUtils.getSubscriptionExpiredInfo(MainActivity.instance, true, true);
				history.note = title;				
			}
			else if(history.id == 1017)
			{
				String subscriptionExpireDateTimeUtc = historyItem.hexCode;
				long subcriptionExpire_unix_utc_timestamp = -1;
				
				try
				{
					// hexCode is whole seconds since the epoch. parseInt limits it to the int
					// range, and on failure -1 stays, which gives -1000 ms.
					subcriptionExpire_unix_utc_timestamp = Integer.parseInt(subscriptionExpireDateTimeUtc.trim());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();				
				}
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();	
				// Seconds become milliseconds through a long multiply so the product cannot
				// overflow int; 90 becomes 90000. The date is formatted in the device's default
				// time zone and replaces "#date#" in the resource text.
				cal.setTimeInMillis((subcriptionExpire_unix_utc_timestamp * 1000L));
				String dateFormatted = sdf.format(cal.getTime());
				title = MainActivity.instance.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_RENEWED);
				title = title.replace("#date#", dateFormatted);
				history.note = title;				
			}
			else if(history.id == 1018)
			{
				// treść w JSON z wersjami językowymi
				history.note = "";
				try
				{
					// hexCode is a JSON object keyed by language code. The lookup order is
					// CommonUtils.appLocale, then "en", then "pl", then the first key. getString
					// throws on a missing key, and each failure is swallowed so the next key is
					// tried. If none yields text, or hexCode is not JSON, the note stays empty.
					JSONObject obj = new JSONObject(historyItem.hexCode);
					
					String strVal = null;
					
					try
	    	        {
						strVal = obj.getString(CommonUtils.appLocale);
	    	        }
	    	        catch (Exception ex)
	    	        {	      
	    	        }
					
					if(strVal == null)
					{
		    	        try
		    	        {
		    	        	strVal = obj.getString("en");
		    	        }
		    	        catch (Exception ex)
		    	        {	      
		    	        }					
					}
					
					if(strVal == null)
					{
		    	        try
		    	        {
		    	        	strVal = obj.getString("pl");
		    	        }
		    	        catch (Exception ex)
		    	        {	      
		    	        }					
					}					
					
					try
	    	        {
	    	        	if(strVal == null && obj.keys().hasNext())
							strVal = obj.getString(obj.keys().next());
	    	        }
	    	        catch (Exception ex)
	    	        {	      
	    	        }					
					
					if(strVal != null)
					{
						history.note = strVal;									
					}
				}
		        catch (Exception ex)
		        {
		        	ex.printStackTrace();				        
		        }		        
			}
			else if(history.id == 1020)		
			{
				title = context.getResources().getString(R.string.STR_DETAILS_BLE_PAIR_FINISHED_EVENT);
				
				history.note = title; 
			}
			else if(history.id == 1021)		
			{
				title = CommonUtils.buildBleChangedMessage(historyItem.hexCode);
				
				history.note = title;
			}
			else if(history.id == 1019)
			{
				try
				{
					title = context.getResources().getString(R.string.STR_DETAILS_CONNECTION_LOST);
					// "#pojazd#" is replaced with the plate, and newlines become <br> for HTML
					// display. A null plate makes replace throw, which leaves the title empty.
					title = title.replace("#pojazd#", history.plate); 
					title = title.replace("\n", "<br>");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Logger.logDebug(MainActivity.LOG_TAG, "HistorFragment prepareHistoryItem() EVENT_ID_SMS_CONNECTION_LOST Exception:" + ex.toString());
				}
				
				history.note = title;
			}
			else if (history.id == 201)
			{
				try
				{
					title = context.getResources().getString(R.string.STR_GLOBAL_INFORMATION_VEHICLE_ADDED_BY_USER);
					// "#car_name" is filled from carName and "#user_name" from hexCode. A failure
					// leaves the title empty.
					title = title.replace("#car_name", historyItem.carName); 
					title = title.replace("#user_name", historyItem.hexCode); 
				}
				catch(Exception ex)
				{
					ex.printStackTrace();					
					Logger.logDebug(MainActivity.LOG_TAG, "HistorFragment prepareHistoryItem() EVENT_ID_PUSH_VEHICLE_ADDED_BY_USER Exception:" + ex.toString());
				}
				
				history.note = title;
			}
			else
			{
				if(historyItem.hexCode != null && historyItem.hexCode.compareTo("error") == 0)
					//jeśli pojawił się błąd przy wysyłaniu komendy do serwera
				{
					history.note = MainActivity.instance.getResources().getString(R.string.STR_COMMAND_ERROR);
				}
				else
				{
					String result = ResponseParser.parseResponseSimple(context, historyItem.hexCode, history.name, history.model, false, history.timestamp);
					history.note = result;
					history.address = ResponseParser.dateText;
					history.phone = ResponseParser.timeText;
					
					// A null or empty parser result is replaced with the generic done text.
					if(result == null || result.length() <= 0)
					{
						result = MainActivity.instance.getResources().getString(R.string.STR_COMMAND_DONE);
						history.note = result;
					}
				}
			}

			// owner keeps the raw hexCode for every id, and getView compares it with "error" to
			// choose the error icon.
			history.owner = historyItem.hexCode;
			
			if(history.id == 1014)
			{
				try
				{
					String coords = historyItem.hexCode;
					
					// The geofence hexCode is read as "lat;lng;..." and needs a second ";" after
					// the longitude. "52.1;21.0;x" gives 52.1 and 21.0, while "52.1;21.0" leaves
					// both unchanged. Text with no ";", or with ";" as its first character, sets
					// both to 0.
					int separatorIndex = coords.indexOf(";");
					if(separatorIndex > 0)
					{
						String lat = coords.substring(0, separatorIndex).trim();
						coords = coords.substring(separatorIndex + 1).trim();
						
						separatorIndex = coords.indexOf(";");
						if(separatorIndex > 0)
						{
							String lng = coords.substring(0, separatorIndex).trim();
							
							history.latitude = Float.parseFloat(lat);
							history.longitude = Float.parseFloat(lng);
						}
					}
					else
					{
						history.latitude = 0;
						history.longitude = 0;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if(history.id != 1013 || historyItem.hexCode.startsWith("##")) // 1013 read its own position above
			{	
				// Other ids take ResponseParser's static latitude and longitude as they stand
				// after the parse calls above.
				history.latitude = ResponseParser.latitude;
				history.longitude = ResponseParser.longitude;
			}
		
			history.isActive = historyItem.wasRead;
			// isLocked decides whether a row opens details on click and whether a long press can
			// mark it read.
			history.isLocked = HistoryManager.isAlertItem(historyItem);
			
			return history;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "HistoryFragment prepareHistoryItem Exception:" + ex.toString());
		}
		
		return history;
	}
}
