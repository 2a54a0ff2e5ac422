package com.caltatec.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltatec.chat.Chat;
import com.caltatec.chat.factory.IChatItem;

import java.util.ArrayList;

/**
 * Message list of one conversation. Each row is an IChatItem that builds or reuses its own view;
 * the row id from getType keeps recycled views of one kind apart.
 */
public class ChatAdapter extends BaseAdapter {

	private Chat mChat;
	private LayoutInflater mInflater;
	private ArrayList<IChatItem> mItems;

	/**
	 * The list is kept by reference, so the screen adds and removes items and then calls
	 * notifyDataSetChanged.
	 */
	public ChatAdapter(Chat chat, ArrayList<IChatItem> items) {
		mChat = chat;
		mItems = items;
		mInflater = LayoutInflater.from(chat);
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return IChatItem.TYPE_COUNT;
	}

	/**
	 * Row ids outside 0..TYPE_COUNT-1 are not recycled, so an item with an unknown id never gets
	 * another kind's view.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = mItems.get(position).getType();
		if (type < 0 || type >= IChatItem.TYPE_COUNT) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mItems.get(position).getView(mChat, mInflater, convertView);
	}
}
