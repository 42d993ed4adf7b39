/*
 * Lets the user pick a file by walking directories, returning its path in the "file" extra with
 * RESULT_OK, or RESULT_CANCELED when left without a choice. update() rebuilds the row list for
 * curPath, ListAdapter draws those rows, and the click listener either enters a directory or
 * returns the file. curPath is saved and restored across recreation.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class BrowseFileAct extends CommonAct {
	/**
	 * One list row, where path is the target to open or return and canRead decides whether a
	 * directory can be entered.
	 */
	private class Elem {
		public String name;
		public boolean isDir;
		public String path;
		public boolean canRead;
	}

	private class ListOnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			if (index < list.size()) {
				final Elem elem = list.get(index);
				if (elem.isDir) {
					// Unreadable directories do nothing on click; the adapter shows them disabled.
					if (elem.canRead) {
						curPath = elem.path;
						update();
					}
				} else {
					final Intent data = new Intent();
					data.putExtra("file", elem.path);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	private ArrayList<Elem> list = new ArrayList<>();

	private ListView listView;
	private ListAdapter listAdapter;
	/**
	 * Starting directory; when it cannot be listed, update() falls back to the root.
	 */
	private String curPath = "/sdcard/";
	private Activity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		context = this;

		// Set first so that leaving with Back reports a cancel.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.simple_list);
		listView = (ListView) findViewById(R.id.linearLayout);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());

		if (savedInstanceState != null) {
			// restore params from bundle
			curPath = savedInstanceState.getString("curPath");
		}

		update();
	}

	private void update() {
		list.clear();

		File curDir = new File(curPath);
		File[] files = curDir.listFiles();

		// listFiles gives null for a path that is not a listable directory, so the root is tried
		// next, and then an empty list.
		if (files == null) {
			curPath = "/";
			curDir = new File(curPath);
			files = curDir.listFiles();
			// nor can the root be listed: the list is empty
			if (files == null)
				files = new File[0];
		}

		// Off the root, a ".." row points to the parent and is always treated as readable.
		if (!curPath.equals("/")) {
			// add parent line
			Elem elem = new Elem();
			elem.name = "..";
			elem.isDir = true;
			elem.path = curDir.getParent();
			elem.canRead = true;
			list.add(elem);
		}

		for (File file : files) {
			final Elem elem = new Elem();
			elem.name = file.getName();
			elem.isDir = file.isDirectory();
			elem.path = file.getPath();
			elem.canRead = file.canRead();
			list.add(elem);
		}

		// sort list (dirs first)
		if (list.size() > 1) {
			// Sorting needs at least two rows; a root with no readable entries keeps an empty
			// list.
			sort(0, list.size() - 1);
		}

		listAdapter.notifyDataSetChanged();
		listView.setSelection(0);

		// set curPath in caption
		((TextView) findViewById(R.id.tv_caption)).setText(curPath);
	}

	/**
	 * In-place quicksort around the middle element: x skips rows before the pivot, y skips rows
	 * after it, and mismatched pairs are swapped until the indexes cross, then each side recurses.
	 * Directories come first and names sort ignoring case, so a file b.txt with directories Music
	 * and alarms becomes alarms, Music, b.txt.
	 */
	private void sort(int left, int right) {
		final Elem p = list.get((left + right) / 2);

		int x = left;
		int y = right;

		do {
			while (sortCompare(list.get(x), p) < 0) {
				x++;
			}

			while (sortCompare(list.get(y), p) > 0) {
				y--;
			}

			if (x <= y) {
				final Elem o = list.get(x);
				list.set(x, list.get(y));
				list.set(y, o);
				x++;
				y--;
			}
		} while (x <= y);

		if (left < y) {
			sort(left, y);
		}

		if ((x < right)) {
			sort(x, right);
		}
	}

	private int sortCompare(Elem e1, Elem e2) {
		// Two rows of the same kind compare by name; a directory always sorts before a file.
		if ((e1.isDir && e2.isDir) || (!e1.isDir && !e2.isDir)) {
			// dirs compare only with dirs or files compare with files
			return e1.name.compareToIgnoreCase(e2.name);
		} else if (e1.isDir) {
			return -1;
		} else {
			return 1;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("curPath", curPath);
	}

	// list adapter
	private class ListAdapter extends BaseAdapter {
		public int getCount() {
			return list.size();
		}

		public Object getItem(int index) {
			return null;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View view, ViewGroup parent) {
			// Reuses a recycled row when one is given; directories appear in brackets and are
			// disabled when unreadable, while files are always enabled.
			if (view == null) {
				view = context.getLayoutInflater().inflate(R.layout.simple_list_1row, null);
			}

			final TextView textView = (TextView) view.findViewById(R.id.text);
			if (list.get(index).isDir) {
				textView.setText("[ " + list.get(index).name + " ]");
				textView.setEnabled(list.get(index).canRead);
			} else {
				textView.setText(list.get(index).name);
				textView.setEnabled(true);
			}

			return view;
		}
	}

	public static boolean show(Activity activity) {
		try {
			// The result goes to the caller's onActivityResult with request code 0; it returns
			// false when the activity cannot be started.
			activity.startActivityForResult(new Intent(activity, BrowseFileAct.class), 0);
			return true;
		} catch (ActivityNotFoundException err) {
			return false;
		}
	}
}
