/*
 * Shows protocol sets grouped into category sections for a sectioned, fast-scrolling list, after
 * filtering them by download state. The constructor buckets the accepted items by category, drops
 * empty sections, sorts each remaining one, and records where each section begins in a
 * running-total array. Every position lookup (getItem, getCount, the SectionIndexer methods and
 * getView) goes through that array and the per-section lists rather than the list handed to the
 * superclass.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.ArrayList;
import java.util.Collections;

public class IndexListAdapter extends ArrayAdapter<ProtocolSet> implements SectionIndexer {

	/**
	 * Chooses which protocols the constructor accepts; SHOW_NOT_DOWNLOADED also drops protocols
	 * whose shouldNotify() is false.
	 */
	public enum IndexListFlags {
		SHOW_ALL,					// show all protocols
		SHOW_DOWNLOADED,			// only show downloaded protocols
		SHOW_NOT_DOWNLOADED			// only show non-downloaded protocols
	}
	
	/**
	 * One sorted list per non-empty section, in the same order as sectionLabels.
	 */
	private ArrayList<ArrayList<ProtocolSet>> sectionItems;
	private String[] sectionLabels;
	/**
	 * Running totals of section sizes with one extra slot, so sectionStarts[i] is the first flat
	 * position of section i and the last entry is the total count.
	 */
	private int[] sectionStarts;
	
	IndexListAdapter(Context context, int textViewResourceId, ArrayList<ProtocolSet> objects, ArrayList<String> categories, ArrayList<String> categoryNames, IndexListFlags listFlags) {
		super(context, textViewResourceId, objects);
		// create new lists from the lists passed in so we don't mess with the original
		categories = new ArrayList<String>(categories);
		categoryNames = new ArrayList<String>(categoryNames);
		
		// initialize the section list
		sectionItems = new ArrayList<ArrayList<ProtocolSet>>();
		for (int i=0; i<categories.size(); i++) {
			ArrayList<ProtocolSet> list = new ArrayList<ProtocolSet>();
			sectionItems.add(list);
		}

		// sort the protocols into the sections
		for (int i=0; i<objects.size(); i++) {
			ProtocolSet p = objects.get(i);
			
			boolean acceptProtocol = true;
			if (listFlags == IndexListFlags.SHOW_NOT_DOWNLOADED && (p.downloaded == true || !p.shouldNotify())) {
				acceptProtocol = false;
			}
			if (listFlags == IndexListFlags.SHOW_DOWNLOADED && p.downloaded == false) {
				acceptProtocol = false;
			}
			
			if (acceptProtocol)	{
				int section = categories.indexOf(p.category);
				// A protocol whose category is not in the list is still shown, filed under section
				// 0.
				if (section == -1) {
					// invalid category, so just add the protocol to the first section
					Util.logError("Invalid category for protocol ID " + p.protocolId);
					section = 0;
				}
				ArrayList<ProtocolSet> sectionList = sectionItems.get(section);
				sectionList.add(p);
			}
		}
		
		// remove empty sections and sort the non-empty ones
		for (int i=categories.size()-1; i>=0; i--) {
			if (sectionItems.get(i).size() == 0) {
				sectionItems.remove(i);
				categories.remove(i);
				categoryNames.remove(i);
			} else {
				ArrayList<ProtocolSet> list = sectionItems.get(i);
				// Uses ProtocolSet's natural ordering.
				Collections.sort(list);
			}
		}
		
		// initialize the section labels
		sectionLabels = new String[categories.size()];
		
		// initialize section start information
		sectionStarts = new int[sectionItems.size() + 1];
		sectionStarts[0] = 0;
		
		// copy the labels from the list passed in
		categories.toArray(sectionLabels);
		
		// compute the section start information
		for (int i=0; i<sectionItems.size(); i++) {
			sectionStarts[i+1] = sectionStarts[i] + sectionItems.get(i).size();
		}
	}

	@Override
	public ProtocolSet getItem(int position) {
		int sect = getSectionForPosition(position);
		int sectStart = getPositionForSection(sect);
		return sectionItems.get(sect).get(position - sectStart);
	}

	@Override
	public int getPosition(ProtocolSet p) {
		if (p == null) {
			return -1;
		}
		
		for (int i=0; i<getCount(); i++) {
			if (this.getItem(i).protocolId == p.protocolId) {
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public int getCount() {
		return sectionStarts[sectionStarts.length - 1];
	}
	
	@Override
	public int getPositionForSection(int section) {
		if (section >= sectionItems.size()) {
			Util.logFatalError("section " + section + "is out of bounds (" + sectionItems.size() + ")");
		}
		
		return sectionStarts[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the first section whose end lies past the position; a position at or beyond the
		// total count reaches the fatal log.
		for (int i=0; i<sectionItems.size(); i++) {
			if (sectionStarts[i+1] > position) {
				return i;
			}
		}
		
		Util.logFatalError("position " + position + " is out of bounds");
		return 0;
	}
	
	@Override
	public Object[] getSections() {
		return sectionLabels;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass binds the row text through getItem, which is overridden here; the cast
		// requires the row layout to be a TextView.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		
		ProtocolSet p = this.getItem(position);
		if (p.updateAvailable) {
			tv.setBackground(Util.getContext().getResources().getDrawable(R.drawable.list_item_red_background));
		} else {
			tv.setBackground(Util.getContext().getResources().getDrawable(R.drawable.list_item_white_background));
		}
		
		return tv;
	}
}
