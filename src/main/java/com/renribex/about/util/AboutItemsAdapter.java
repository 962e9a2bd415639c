package com.renribex.about.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renribex.about.R;

import java.util.ArrayList;

public class AboutItemsAdapter extends BaseExpandableListAdapter {

    private Context context;

    /**
     * The list of group items
     */
    private ArrayList<AboutItem> items;

    /**
     * Construct an ExpandableListAdapter with the Context and
     * the list of group items.
     * @param context The application context, to get at the system service to inflate views.
     * @param items The list of groups to be depicted.
     */
    public AboutItemsAdapter(Context context, ArrayList<AboutItem> items) {
        this.context = context;
        // The list is held, not copied, so later changes by the caller reach the adapter; the list
        // view refreshes only after notifyDataSetChanged.
        this.items = items;
    }

    /**
     * @see ExpandableListAdapter:#getGroupCount()
     * @return The number of group items.
     */
    @Override
    public int getGroupCount() {
        return items.size();
    }

    /**
     * @see ExpandableListAdapter:#getChildrenCount(int)
     * @param groupPosition The group we are currently displaying.
     * @return The number of children items for the indicated group.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // getChildCount creates an empty Children list on groups without one; such a group shows
        // no child rows.
        return ((AboutItem) getGroup(groupPosition)).getChildCount();
    }

    /**
     * @see ExpandableListAdapter:#getGroup(int)
     * @param groupPosition The group position we want to retrieve.
     * @return The item at the given position.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    /**
     * @see ExpandableListAdapter:#getChild(int, int)
     * @param groupPosition The group we are currently displaying.
     * @param childPosition The child we want to retrieve.
     * @return The child item at the given position.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions are not checked; out-of-range values throw IndexOutOfBoundsException from the
        // lists.
        return items.get(groupPosition).getChild(childPosition);
    }

    /**
     * @see ExpandableListAdapter:#getGroupId(int)
     * @param groupPosition The group we are currently displaying.
     * @return The ID of the given group (just the position in this implementation.)
     */
    @Override
    public long getGroupId(int groupPosition) {
        // The id is the position, so group ids shift when groups are inserted or removed.
        return groupPosition;
    }

    /**
     * @see ExpandableListAdapter:#getChildId(int, int)
     * @param groupPosition The group we are currently displaying.
     * @param childPosition The child of that group to retrieve
     * @return The ID of the specific child at the given position.  (Here this is
     *         simply (child + 1) * group.)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Example: group 2, child 1 gives 4; every child of group 0 gets 0. Ids can repeat across
        // and within groups, which is why hasStableIds returns false.
        return (childPosition + 1) * groupPosition;
    }

    /**
     * Stable ids are not used in this implementation as groups
     * cannot garunte the uniqueness of their associated children.
     * @return Hard-coded FALSE, no stable Ids implemented here.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Apply a given item's properties to the provided (Text)View.
     * @param item The item to use as the source for all Fields with properties.
     * @param view The view in which we are applying the Item's properties.
     */
    private static void applyItemStyle(TextView view, AboutItem item) {
        //first set the text of the view
        view.setText(item.toString());
        //next update the properties of the view
        if (item.has(AboutItem.Field.TEXT_COLOR))
            view.setTextColor((int)item.get(AboutItem.Field.TEXT_COLOR));
        // TEXT_UNIT is read only when TEXT_SIZE is set; without a unit, setTextSize(float) uses
        // scaled pixels. Each cast unboxes an Integer or Float, and any other stored type throws
        // ClassCastException.
        if (item.has(AboutItem.Field.TEXT_SIZE))
            if (item.has(AboutItem.Field.TEXT_UNIT))
                view.setTextSize((int)item.get(AboutItem.Field.TEXT_UNIT),
                        (float)item.get(AboutItem.Field.TEXT_SIZE));
            else
                view.setTextSize((float)item.get(AboutItem.Field.TEXT_SIZE));
        if (item.has(AboutItem.Field.TEXT_SCALE))
            view.setTextScaleX((float)item.get(AboutItem.Field.TEXT_SCALE));
        // A null typeface with a style applies that style, such as Typeface.BOLD, to the default
        // typeface.
        if (item.has(AboutItem.Field.TYPE_FACE))
            view.setTypeface(null, (int)item.get(AboutItem.Field.TYPE_FACE));
        if (item.has(AboutItem.Field.BACKGROUND_COLOR))
            view.setBackgroundColor((int)item.get(AboutItem.Field.BACKGROUND_COLOR));
    }

    /**
     * On first call, create a View describing the group item.  On subsequent calls
     * reuse the passed in view.
     * @param groupPosition The position of item to construct the View for.
     * @param isExpanded Tells us if the list item (hence View) is currently displayed.
     * @param convertView The View that was passed in but not converted (again first call may be null)
     * @param parent The parent view group that this group belongs to.
     * @return The text view describing the given group item.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            //Inflate (create) as this is the first time we're creating the view
            //Retrieve the inflater service, and then inflate the view.
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are recycled; only a null convertView inflates the layout, and every call
            // restyles whichever view is reused.
            convertView = inflater.inflate(R.layout.about_group, null);
        }

        //now that we guarantee to have a view, find the text view to update
        TextView tvName = (TextView)convertView.findViewById(R.id.tvAboutGroup);

        //now, apply the current item properties to the view
        applyItemStyle(tvName, items.get(groupPosition));

        // The returned view comes back later as convertView, so the next findViewById runs on this
        // TextView; it finds it only while tvAboutGroup is that view's own id.
        return tvName;
    }

    /**
     * Get the view describing a child item of a group.
     * @param groupPosition The current group we are displaying.
     * @param childPosition The child of that group from which we are creating a view from.
     * @param isLastChild Indicate that this is the last child for this group
     * @param convertView The passed in view that has yet to be converted.
     * @param parent The view's group that owns this position.  No used for this method.
     * @return The text view describing the given item.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            //Inflate (create) as this is the first time we're creating the view
            //Retrieve the inflater service, and then inflate the view.
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same reuse rule as getGroupView, with the child layout.
            convertView = inflater.inflate(R.layout.about_child, null);
        }

        //now that we guarantee to have a view, find the text view to update
        TextView tvName = (TextView)convertView.findViewById(R.id.tvAboutChild);
        //update the child properties of the view
        applyItemStyle(tvName, (AboutItem)getChild(groupPosition, childPosition));

        // Same as getGroupView: the next findViewById runs on this TextView and needs tvAboutChild
        // to be its own id.
        return tvName;
    }

    /**
     * @see ExpandableListAdapter:#isChildSelectable(int, int)
     * @param groupPosition The group we are currently displaying.
     * @param childPosition The child of that group we wish to display.
     * @return Hard-coded to always be FALSE (no child selection allowed)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows ignore taps.
        return false;
    }
}
