package com.zenmemex.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * TextAdapterStationList Connects the data array to the ListView control by using an adapter
 */
class TextAdapterStationList extends BaseAdapter
{
	/**
	 * Copy of the list taken at construction; later changes to the caller's list are not shown.
	 */
	private final String[] mStationItem;
	private int stringPos = 0;
	private final Context mContext;

	//-------- TextAdapterStationList constructor -----//
	public TextAdapterStationList(Context c, ArrayList<String> stationList)
	{
		Iterator<String> stationListIterator = stationList.iterator();

		// The array is sized from the list and filled by the iterator, so an empty list gives zero
		// rows.
		mStationItem = new String[stationList.size()];

		while(stationListIterator.hasNext()){
			mStationItem[stringPos] = stationListIterator.next();
			stringPos++;
		}

		mContext = c;
	}//----------end constructor---------//

	/**
	 * getCount Gets the number of elements in the array
	 * 
	 * @return Returns the number of elements in the array
	 */
	@Override
	public int getCount()
	{
		return mStationItem.length;
	}//---------end getCount()--------//

	/**
	 * getItem Retrieves an array item based on position
	 * 
	 * @param position Retrieves an array item based on position
	 * @return Returns the array item
	 */
	@Override
	public Object getItem(int position)
	{
		return mStationItem[position];
	}//----------end getItem()----------//

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}//-------end getItemId()----------//

	/**
	 * getView Override that inflates the layout, populates the control with the array element
	 * and returns the newly created view
	 * 
	 * @return Returns the newly created view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflate the station_list_cell layout
		LayoutInflater layoutInflater =
				(LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// A new row is inflated on every call and convertView is never reused.
		convertView = layoutInflater.inflate( R.layout.station_list_cell, null );


		// Populate the text view with the station callsign
		String theStationCallsign = mStationItem[position];
		TextView stationCallSign = (TextView) convertView.findViewById(R.id.station_list_callsign);
		stationCallSign.setText( theStationCallsign );

		// Return the inflated view
		return convertView;
	}//-------end getView()----------//

}//--------end TextAdapterStationList-------//
