/*
 * Adapts a list of Board objects for an Android list widget. The base ArrayAdapter builds each
 * row's text from getItem, which is overridden to return the board's name, while getItemId returns
 * the board's id.
 */
package com.zallatia.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallatia.bo.Board;

import java.util.List;

public class BoardAdapter extends ArrayAdapter {

	LayoutInflater inflater = null;
	List<Board> boards = null;

	public BoardAdapter(Context context, int textViewResourceId, List<Board> objects) {
		super(context, textViewResourceId, objects);
		boards = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the name, not the Board, so callers receive a String.
	 */
	@Override
	public Object getItem(int position) {
		Board b = (Board) super.getItem(position);
		return b.name;
	}

	@Override
	public long getItemId(int position) {
		Board b = (Board) super.getItem(position);
		return b.id;
	}

	/**
	 * The cast requires the row layout given to the constructor to be a TextView; size 14 is in
	 * scaled pixels.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setTextSize(14);
		return v;
	}

}
