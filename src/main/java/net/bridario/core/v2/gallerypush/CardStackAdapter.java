/*
 * Keeps the card models in the order they were added and turns each one into a view through the
 * subclass's getCardView. Adding a card notifies the registered observers, so a CardContainer
 * listening to this adapter lays its cards out again.
 */
package net.bridario.core.v2.gallerypush;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a CardContainer, first card on top; subclasses make each card's view.
 */
public abstract class CardStackAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<CardModel> mData = new ArrayList<CardModel>();

	public CardStackAdapter(Context context) {
		mContext = context;
	}

	public abstract View getCardView(int position, CardModel model, View convertView, ViewGroup parent);

	public void add(CardModel item) {
		mData.add(item);
		// Without this notice an attached CardContainer would keep showing the old stack.
		notifyDataSetChanged();
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CardModel getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCardView(position, getItem(position), convertView, parent);
	}
}
