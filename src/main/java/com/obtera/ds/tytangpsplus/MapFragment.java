package com.obtera.ds.tytangpsplus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MapFragment extends Fragment
{
	public static float latitude = 0;
	public static float longitude = 0;
	public static String carName = "";
	public static String dateAndTime = "";
	public static double[] coordinates;

	TextView carNameView; // refers to widgets on the page
	TextView dateAndTimeView;
	WebView mapView;
	public static String mapUrl;

	private Handler handler = new Handler();

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Activity activity = MainActivity.instance;

		try
		{
			carNameView = (TextView) activity.findViewById(
					R.id.textView_map_car_name);
			dateAndTimeView = (TextView) activity.findViewById(
					R.id.textView_map_date_and_time);
			mapView = (WebView) activity.findViewById(R.id.webView_map);

			carNameView.setText(carName);
			dateAndTimeView.setText(dateAndTime);

			// The local map page needs JavaScript.
			mapView.getSettings().setJavaScriptEnabled(true);
			mapView.setWebViewClient(new WebViewClient()); // opens the map
			// inside the app
			// rather the another
			// Google app

			mapView.loadUrl(
					"file:///android_asset/gps-" +
							LanguageFragment.getSavedLanguage() + ".html"); // loads
			// the
			// file
			// with
			// the
			// map

			// Delay https map URL call until the main html map to be loaded.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The remote map loads one second after the local page. It is posted
						// through the handler because the WebView must be touched on the thread
						// that created the fragment.
						Thread.sleep(1000L);
					}
					catch (Exception ex)
					{
					}

					handler.post(new Runnable()
					{
						public void run()
						{
							// Built from the static coordinates, for example "48.5+17.25".
							String url =
									"https://www.google.com/maps/place/" +
											latitude + "+" + longitude;

							mapView.loadUrl(url); // loads the https map page
							// inside the main map
						}
					});
				}
			}).start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		try
		{
			view = inflater.inflate(R.layout.fragment_maps, container, false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return view;
	}
}
