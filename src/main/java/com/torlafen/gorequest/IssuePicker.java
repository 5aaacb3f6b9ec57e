/*
 * Lets the user pick a request topic from the list GORequestApp supplies, with the current topic's
 * row checked and scrolled into view and a checkbox for remembering the choice. A tap stores the
 * topic, its row and the checkbox state in the app object and closes the screen with RESULT_OK.
 * The rows and the list background take their colors from the app's button colors.
 */
package com.torlafen.gorequest;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class IssuePicker extends ListActivity {
	private GORequestApp ad;
	private CheckBox rememberCheckBox;
	private ListView topicView;

//------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    ad = (GORequestApp)getApplication();
	    setContentView(R.layout.pick_topic);
	    ad.setTitleColor(this);
		
	    String [] items = ad.getAllTopics();
		
	    rememberCheckBox = (CheckBox) findViewById (R.id.remember);
	    rememberCheckBox.setChecked(ad.isRememberTopic());
	    rememberCheckBox.setTextColor(Color.BLACK);
	    
	    setListAdapter(new goAdapter(this, R.layout.topic_row, items));
	    
	    topicView = getListView();
	    // getTopicRow is used as a list position, so it must fall within the array from
	    // getAllTopics.
	    topicView.setItemChecked(ad.getTopicRow(), true);
	    topicView.setSelection(ad.getTopicRow());
	
	    // Set colors
	    topicView.setBackgroundColor(Color.parseColor(ad.getButtonColor()));
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
    	try {
    		// The topic list is fetched again and indexed by the clicked position, which relies on
    		// it being in the same order as the adapter's copy.
    		String [] all = ad.getAllTopics();
    		String topic = all[position];
    		ad.setTopic(topic);
    		ad.setTopicRow(position);
    		ad.setRememberTopic(rememberCheckBox.isChecked());
    	} catch (Exception e) {
    	}
    	// An exception while storing is ignored and leaves the earlier settings in place, yet the
    	// result is still RESULT_OK.
    	setResult(RESULT_OK);
    	finish();
	}
	
	private class goAdapter extends ArrayAdapter {

	    public goAdapter(Context context, int resource, String[] items) {
	        super(context, resource, items);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        // The default row view is reused and only recolored. Both color strings must be in a
	        // form Color.parseColor accepts, such as "#336699", or it throws
	        // IllegalArgumentException.
	        View view = super.getView(position, convertView, parent);

	    	view.setBackgroundColor(Color.parseColor(ad.getButtonColor()));

	        TextView textView = (TextView) view.findViewById(android.R.id.text1);  // Text view of the list row
	        textView.setTextColor(Color.parseColor(ad.getButtonTextColor()));

	        return view;
	    }

	}
}
