/*
 * Lists the shared search results using each node's toString label and opens a detail dialog for
 * the tapped row. The selected row index is kept across recreation, and the dialog text is
 * refreshed before each showing because the dialog itself is reused.
 */
package com.raldedor.echoLinkFinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class EchoLinkNodeList extends Activity {

	private static final String STATE_SELECTED_INDEX = "STATE_SELECTED_INDEX";

	static final int DIALOG_SHOW_NODE = 0;

	ListView nodeList;
	ArrayAdapter<EchoLinkNode> adapter;

	private int selectedIndex;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.nodelist);

		nodeList = (ListView) this.findViewById(R.id.nodelist);

		// The adapter is built on the shared list itself, so the rows follow its order and each
		// row position equals the index used by the map markers.
		adapter = new ArrayAdapter<EchoLinkNode>(this,
				android.R.layout.simple_list_item_1, EchoLinkFinderApp.get().nodes);

		nodeList.setAdapter(adapter);
		nodeList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int index, long row) {
						// The row position is the list index that onPrepareDialog uses to pick the
						// node.
						selectedIndex = index;
						showDialog(DIALOG_SHOW_NODE);
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_SELECTED_INDEX, selectedIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// A bundle without the key falls back to row 0.
			selectedIndex = savedInstanceState.getInt(STATE_SELECTED_INDEX, 0);

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_SHOW_NODE:
			builder = new AlertDialog.Builder(this);
			// An index past the end of the list, for example after a newer search returned fewer
			// nodes, gives a placeholder message instead of a node.
			EchoLinkNode e = selectedIndex < EchoLinkFinderApp.get().nodes.size()
					? EchoLinkFinderApp.get().nodes.get(selectedIndex) : null;
			if (e != null) {
				builder.setMessage(e.describe());
			} else {
				builder.setMessage("No search results available.");
			}
			builder.setTitle("Node Detail");
			builder.setNegativeButton("Dismiss",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							d.cancel();
						}
					});

			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing of the reused dialog, so the dialog shows the text for the latest
	 * selectedIndex.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_NODE:
			EchoLinkNode e = selectedIndex < EchoLinkFinderApp.get().nodes.size()
					? EchoLinkFinderApp.get().nodes.get(selectedIndex) : null;
			if (e != null) {
				((AlertDialog) dialog).setMessage(e.describe());
			} else {
				((AlertDialog) dialog)
						.setMessage("No search results available.");
			}
			break;
		}
	}
}
