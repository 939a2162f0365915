/*
 * Serves ScoreHolder rows to a ListView, with count and items read straight from the holder, so
 * notifyDataSetChanged after a load is what makes new rows appear.
 */
package ru.valnovo.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.valnovo.R;
import ru.valnovo.http.ScoreHolder;
import ru.valnovo.http.ScoreHolder.Score;

public class ScoreAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final ScoreHolder scoreHolder;

	public ScoreAdapter(Context context, ScoreHolder scoreHolder) {
		this.scoreHolder = scoreHolder;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Builds its own holder with no handler, unlike the activity's holder.
	 */
	public ScoreAdapter(Context context, String gameName, String password) {
		scoreHolder = new ScoreHolder(null, gameName, password, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return scoreHolder.getSize();
	}

	public void getData(String userName) {
		scoreHolder.getData(userName);
	}

	@Override
	public Score getItem(int index) {
		return scoreHolder.getItem(index);
	}

	@Override
	public long getItemId(int index) {
		// The row index serves as the id.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// Reuses a recycled row when given one; otherwise inflates against parent without
		// attaching to it.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.scores_raw, parent, false);
		}
		else {
			v = convertView;
		}
		TextView pos = (TextView) v.findViewById(R.id.position);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView score = (TextView) v.findViewById(R.id.scores);
		Score s = scoreHolder.getItem(position);
		// Zero-based position shown plus one, as in the activity's user row.
		pos.setText("" + (s.position + 1));
		name.setText(s.name);
		score.setText("" + s.score);
		return v;
	}
}
