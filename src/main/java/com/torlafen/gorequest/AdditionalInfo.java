package com.torlafen.gorequest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen of extra fields for the current topic. Fields are rebuilt on every resume, and their
 * values are written back to the app on every pause.
 */
public class AdditionalInfo extends Activity {

	private Set<View> allFields; // all fields on screen, stored when content is drawn
	private GORequestApp ad;

	/**
	 * Tag set on every field view. onPause reads displayType to choose how to read the view, and
	 * pickList to turn positions back into values.
	 */
	public class AViewInfo { // used for view Tag, used in OnPause()
		public String objectName;
		public int displayType;
		public String[] pickList;

		public AViewInfo(String inObjectName, int inDisplayType) {
			objectName = inObjectName;
			displayType = inDisplayType;
		}

		public AViewInfo(String inObjectName, int inDisplayType, String[] inPickList) {
			objectName = inObjectName;
			displayType = inDisplayType;
			pickList = inPickList;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ad = (GORequestApp) getApplication();

		super.onCreate(savedInstanceState);
		ad.setTitleColor(this);

		allFields = new HashSet<View>();
		// want the keyboard to be closed unless someone touches one of the text
		// boxes
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

	/**
	 * onResume
	 * 
	 * Redraws the fields each time the activity is resumed
	 */

	@Override
	public void onResume() {
		super.onResume();

		setContent(); // draw these fields on the screen
	}

	/**
	 * onDestroy
	 * 
	 * leave trail of onDestroy calls in android log
	 */

	@Override
	public void onDestroy() {
		ad.GOLog("AdditionalInfo: onDestroy");
		super.onDestroy();
		return;
	}

	/**
	 * onPause - gets contents of all fields and save them in the application
	 * block private Set<View> allFields holds all the fileds to grab the
	 * information from
	 */

	@Override
	public void onPause() {
		ad.GOLog("AdditionalInfo: onPause");

		try { // want to allow for empty form to be saved
			// An exception on any field ends the whole loop, so fields after it are not saved on
			// that pause.
			for (View view : allFields) { // for-each loop
				AViewInfo tag = (AViewInfo) view.getTag(); // tag is set in setContent() for each view
				String value = "";
				switch (tag.displayType) { // switch() on the type of field and
											// do appropriate action
				case 0: // text box
					EditText txtView = (EditText) view;
					value = txtView.getText().toString();
					break;

				case 1: // pick list
					Spinner spin = (Spinner) view;
					int curItem = spin.getSelectedItemPosition();
					// Position 0 is the "(Please Select)" row and saves as empty. Position 3 maps
					// to pickList[2].
					if (curItem == 0)
						value = "";
					else // minus one to account for the "(Please Select)"
							// position
						value = tag.pickList[curItem - 1];
					break;

				case 2: // multiple choice
					ListView lv = (ListView) view;
					SparseBooleanArray checked = lv.getCheckedItemPositions();
					StringBuilder bValue = new StringBuilder("");
					String curValue;
					// The array can hold unchecked positions as false, so only true entries are
					// joined. For example, 0 and 2 checked in {"A","B","C"} gives "A|C".
					for (int index = 0; index < checked.size(); index++) {
						if (checked.valueAt(index)) { // true means it's checked
														// on screen
							curValue = tag.pickList[checked.keyAt(index)];
							if (bValue.length() > 0)
								bValue.append("|");
							bValue.append(curValue);
						}
					}
					value = bValue.toString();
					break;
				}

				// Empty values are saved too, so a cleared field overwrites the earlier value.
				ad.setAdditionalField(tag.objectName, value); // save value in ad block
			}
		} catch (Exception e) {
			ad.GOLog("AdditionalInfo: onPause: exception: " + e.toString());
		}

		super.onPause();
	}

	/**
	 * Draws the fields in the the content area with the existing values from
	 * the ad block In the constructor for each field make sure to store the
	 * object name and display type in the view's tag
	 */

	private void setContent() {

		LinearLayout lLayout = new LinearLayout(this); // build the scroll bar
		lLayout.setOrientation(LinearLayout.VERTICAL);
		lLayout.setBackgroundColor(Color.WHITE);
		lLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// get available information from the ad block on all the current fields
		JSONArray allParameters;
		try {
			// If the parameters can't be read, nothing is redrawn and allFields keeps the views of
			// the last draw.
			allParameters = ad.getCurrentTopicAdditionalParameters();
		} catch (Exception e) {
			return;
		}

		// the fields of an earlier draw are replaced by the ones built below
		allFields.clear();

		int maxLength = allParameters.length();
		for (int i = 0; i < maxLength; i++) {
			try {
				// read the cur object and display what is there
				JSONObject curObj = allParameters.getJSONObject(i);
				// Keys used below: "o" object name, "l" label, "r" required when 1, "d" display
				// type 0, 1 or 2, and "p" the name passed to getPickList.
				String objName = curObj.getString("o");
				// Special parms get no view and are not in allFields, so onPause never writes
				// them.
				if (ad.isSpecialParm(objName)) { // parm is special so don't
													// display
					continue; // do nothing, continue loop
				} else {
					TextView tView = new TextView(this);
					tView.setBackgroundColor(Color.WHITE);

					// set up the fields for the component, use labels that are on server and from parameters
					StringBuilder label = new StringBuilder(curObj.getString("l"));
					if (curObj.getInt("r") == 1) { // is this required
						label.append(" *");
					}
					tView.setText(label.toString());

					// Multiple choice values are stored "|"-joined, as built in onPause.
					String curValue = ad.getAdditionalField(curObj.getString("o"));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = 5;
					tView.setLayoutParams(lp);

					tView.setTextColor(getResources().getColor(
							R.color.label_color));
					lLayout.addView(tView);

					// Display types other than 0, 1 and 2 get the label only and no field.
					switch (curObj.getInt("d")) {
					case 0: // text box
						EditText eView = new EditText(this);
						eView.setTag(new AViewInfo(objName, 0));
						allFields.add(eView);

						eView.setText(curValue);
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp1.bottomMargin = 10;
						lp1.leftMargin = 5;
						lp1.rightMargin = 5;
						eView.setLayoutParams(lp1);

						eView.setLines(1);
						eView.setInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
						ad.setBorderColor(eView);

						lLayout.addView(eView);
						break;
					case 1: // pick list
						Spinner sView = new Spinner(this);

						String[] curPick = ad.getPickList(curObj.getString("p"));
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp2.bottomMargin = 10;
						sView.setLayoutParams(lp2);

						sView.setTag(new AViewInfo(objName, 1, curPick));

						// the spinner gets a "(Please Select)" first row, so
						// its positions are off by one against the pick list
						String[] newArray = new String[curPick.length + 1];
						newArray[0] = "(Please Select)";
						System.arraycopy(curPick, 0, newArray, 1, curPick.length);

						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
								this, R.layout.simple_spinner_item, newArray);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						sView.setAdapter(adapter);

						// A saved value not found in the pick list leaves the spinner on its first
						// row.
						if (curValue.length() > 0) { // only do a search if
														// something in the
														// options is selected
							for (int pi = 0; pi < curPick.length; pi++) {
								if (curValue.equals(curPick[pi])) {
									sView.setSelection(pi + 1, false); // off by
																		// one
																		// like
																		// above
									break;
								}
							}
						} else { // Set dropdown to "(Please Select)"
							sView.setSelection(0, false);
						}

						// added only once complete, since onPause reads its tag and pick list
						allFields.add(sView);
						lLayout.addView(sView);

						break;
					case 2: // multiple choice
						ListView lmView = new ListView(this);

						curPick = ad.getPickList(curObj.getString("p"));

						float lh = getListItemHeight();

						// list is tall enough to show every item
						int totalHeight = (int) (lh * curPick.length);
						LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								totalHeight);
						lmView.setHorizontalScrollBarEnabled(false);
						lp3.bottomMargin = 10;
						lp3.leftMargin = 5;
						lp3.rightMargin = 5;
						lmView.setLayoutParams(lp3);

						lmView.setTag(new AViewInfo(objName, 2, curPick));
						lmView.setAdapter(new ArrayAdapter<String>(this,
								R.layout.additional_multiple_row, curPick));
						lmView.setDividerHeight(0); // no dividers, so the items
													// fit in the height computed above
						lmView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

						// check all the checkboxes we need to
						String[] eachValue = curValue.split("\\|"); // need to
																	// escape it
																	// since |
																	// is
																	// special
						for (int vi = 0; vi < eachValue.length; vi++) {
							for (int pi = 0; pi < curPick.length; pi++) {
								if (eachValue[vi].equals(curPick[pi])) {
									lmView.setItemChecked(pi, true);
									break;
								}
							}
						}

						allFields.add(lmView);
						lLayout.addView(lmView);

						break;
					}

				}

			} catch (Exception e) { // skip fields that can't be read
			}
		}

		// After all views are added show them to the user
		final ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setFillViewport(true);

		scrollView.addView(lLayout);
		setContentView(scrollView);

		// Posted so the scroll runs after the new content is laid out, leaving the screen at the
		// top.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});

	}

	// height of one list item from the theme, used to size the multiple
	// choice list view
	private float getListItemHeight() {
		// get an int representation of the attr in the theme
		final TypedValue value = new TypedValue();
		// Resolves the theme's list item height and converts it to pixels with the current display
		// metrics.
		getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight,
				value, true);
		DisplayMetrics displayMetrics = getBaseContext().getResources()
				.getDisplayMetrics();
		return value.getDimension(displayMetrics);
	}

}
