/*
 * Lists the rows of ExistingIssues through a CursorAdapter and re-reads them on every resume and
 * after each delete. A tap passes the row's id, URL and topic to ViewIssue. A long press asks for
 * confirmation and then deletes the row by its database id. The helper is opened in onCreate and
 * closed in onDestroy, and every cursor comes from it.
 */
package com.torlafen.gorequest;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The stored requests, newest first. A tap opens the request in ViewIssue, a long press offers to
 * delete it.
 */
public class TrackIssues extends ListActivity {
	private GORequestApp ad;
	private ExistingIssues helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad = (GORequestApp) getApplication();
		ad.setTitleColor(this);
		helper = new ExistingIssues(this);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// id is the row id that CursorAdapter reports for the row. Returning true consumes the
			// press, so no tap follows it.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				new AlertDialog.Builder(TrackIssues.this)
				.setTitle("Delete Request")
				.setMessage("Remove this request from the list?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						helper.delete(id);
						refresh();
					}
				})
				.setNegativeButton("No", null)
				.show();
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here shows rows that changed while another screen was in front, such as a
		// changed mark cleared by ViewIssue.
		refresh();
	}

	@Override
	public void onDestroy() {
		helper.close();
		super.onDestroy();
	}

	private void refresh() {
		// The first call creates the adapter. Later calls swap in a fresh cursor, and changeCursor
		// closes the old one.
		if (getListAdapter() == null)
			setListAdapter(new IssueAdapter(this, helper.getAll()));
		else
			((CursorAdapter) getListAdapter()).changeCursor(helper.getAll());
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The adapter returns its cursor moved to this position, so the helper getters read this
		// row.
		Cursor c = (Cursor) getListAdapter().getItem(position);
		Intent in = new Intent(this, ViewIssue.class);
		in.putExtra("curId", helper.getId(c));
		in.putExtra("URL", helper.getURL(c));
		in.putExtra("topic", helper.getTopic(c));
		startActivity(in);
	}

	private class IssueAdapter extends CursorAdapter {
		IssueAdapter(Context context, Cursor c) {
			super(context, c, true);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.track_row, parent, false);
		}

		@Override
		public void bindView(View row, Context context, Cursor c) {
			((TextView) row.findViewById(R.id.topic)).setText(helper.getTopic(c));
			((TextView) row.findViewById(R.id.issueDate)).setText(helper.getIssueDate(c));
			((TextView) row.findViewById(R.id.location)).setText(helper.getLocation(c));
			((TextView) row.findViewById(R.id.status)).setText(helper.getStatus(c));
			// The changed mark shows only when the status-changed column is 1.
			row.findViewById(R.id.changed).setVisibility(helper.getStatusChanged(c) == 1 ? View.VISIBLE : View.GONE);
			ImageView thumb = (ImageView) row.findViewById(R.id.thumbnail);
			String thumbnail = helper.getThumbnailLocation(c);
			// Thumbnails are stored as names relative to the app's files directory. A null or
			// empty name clears the image, so a reused row does not keep another request's
			// thumbnail.
			if (thumbnail != null && thumbnail.length() > 0)
				thumb.setImageBitmap(BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/" + thumbnail));
			else
				thumb.setImageDrawable(null);
		}
	}
}
