/*
 * Shows a list of integer UIDs as text rows, looking each UID up first among the active protocol's
 * chapter groups and then among its entries for a title, text color and optional left icon. A
 * right-hand notes icon is added when the user has notes stored under that UID. Rows are recycled
 * through a ViewHolder kept in each row's tag, so only newly inflated rows pay for findViewById.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.util.ArrayList;

public class ChapterListAdapter extends ArrayAdapter<Integer> {
    /**
     * The same list given to the superclass; getItem reads positions from it directly.
     */
    private ArrayList<Integer> uids;

    static class ViewHolder {
        TextView textView;
    }

    ChapterListAdapter(Context context, int layoutResourceId, ArrayList<Integer> uids) {
        super(context, layoutResourceId, uids);
        this.uids = uids;
    }

    @Override
    public Integer getItem(int position) {
        return uids.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View row = convertView;

        // A null convertView means there is no recycled row, so one is inflated and its holder
        // stored in the tag; otherwise the tag already holds the holder from that earlier
        // inflation.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) Util.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.chapter_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = row.findViewById(R.id.listItemTextView);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        Drawable drawableLeft = null;
        Drawable drawableRight = null;

        int color = 0;
        int heightAdjustment = 32;

        // Icons are 32 pixels shorter than the text view's minimum height, e.g. a minimum height
        // of 96 gives 64-pixel icons.
        int iconHeight = viewHolder.textView.getMinHeight() - heightAdjustment;

        int uid = getItem(position);

        // Groups are checked before entries, so a UID found in both is shown as a group.
        if (Util.requireActiveProtocol().fileIndex.groups.get(uid) != null) {
            ChapterGroup chapterGroup = Util.requireActiveProtocol().fileIndex.groups.get(uid);
            viewHolder.textView.setText(chapterGroup.title);
            color = chapterGroup.textColor;
            if (chapterGroup.icon != null) {
                drawableLeft = Util.loadScaledDrawable(chapterGroup.icon, iconHeight);
            }
        } else if (Util.requireActiveProtocol().fileIndex.entries.get(uid) != null) {
            ProtocolEntry protocolEntry = Util.requireActiveProtocol().fileIndex.entries.get(uid);
            viewHolder.textView.setText(protocolEntry.title);
            color = protocolEntry.textColor;
            if (protocolEntry.icon != null) {
                drawableLeft = Util.loadScaledDrawable(protocolEntry.icon, iconHeight);
            }
        } else {
            Util.logError("No group or protocol entry for UID " + uid);
        }
        // If the UID matched neither map, color is still 0, which as an ARGB value is fully
        // transparent.
        viewHolder.textView.setTextColor(color);

        if (Util.requireActiveProtocol().userData.notes.containsKey(uid)) {
            drawableRight = Util.getAppResources().getDrawable(R.drawable.ic_notes);
            drawableRight.setBounds(0, 0, drawableRight.getIntrinsicWidth(), drawableRight.getIntrinsicHeight());
            // The notes icon keeps its intrinsic size unless it is taller than iconHeight; then
            // both sides scale by one factor, e.g. a 96x96 icon with iconHeight 64 gets factor
            // 0.666 and bounds of 64x64.
            if (drawableRight.getIntrinsicHeight() > iconHeight) {
                float scaledFactor = ((float) iconHeight) / drawableRight.getIntrinsicHeight();
                int scaledWidth = (int) (drawableRight.getIntrinsicWidth() * scaledFactor);
                int scaledHeight = (int) (drawableRight.getIntrinsicHeight() * scaledFactor);
                drawableRight.setBounds(0, 0, scaledWidth, scaledHeight);
            }
        }

        // Both sides are set on every call, so a recycled row loses the drawables left from its
        // previous UID.
        viewHolder.textView.setCompoundDrawables(drawableLeft, null, drawableRight, null);
        viewHolder.textView.setCompoundDrawablePadding(16);

        return row;
    }
}
