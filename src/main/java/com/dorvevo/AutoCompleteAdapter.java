/*
 * Offers address-bar suggestions. The filter copies allItems under the lock on its worker thread
 * and keeps, in order, the entries whose lower-cased text contains the lower-cased typed text, up
 * to maxMatch of them. publishResults then replaces items, which getCount, getItem and getView
 * read. allItems is the list the caller passed in, not a copy, so AddItem appends to that same
 * list.
 */
package com.dorvevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the address bar: every saved address containing the typed text, ignoring case.
 * maxMatch caps the number shown; -1 shows them all.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;
    private ArrayList<String> allItems;
    private List<String> items = new ArrayList<String>();
    private int maxMatch;
    private AddressFilter filter;
    // The filter runs on a worker thread while AddItem runs on the UI thread.
    private final Object lock = new Object();

    public AutoCompleteAdapter(Context context, ArrayList<String> list, int maxMatch) {
        inflater = LayoutInflater.from(context);
        allItems = list;
        this.maxMatch = maxMatch;
    }

    public void AddItem(String item) {
        synchronized (lock) {
            allItems.add(item);
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and only a missing one is inflated; either way
            // its text is reset below.
            convertView = inflater.inflate(R.layout.simple_list_item_for_autocomplete, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.simple_item_0);
        text.setText(items.get(position));
        return convertView;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new AddressFilter();
        }
        return filter;
    }

    private class AddressFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            ArrayList<String> source;
            // Copying under the lock gives the loop a fixed snapshot, so an AddItem during
            // filtering cannot change the list while it is being iterated.
            synchronized (lock) {
                source = new ArrayList<String>(allItems);
            }
            ArrayList<String> matches = new ArrayList<String>();
            // A null prefix becomes the empty string, which every item contains, so all non-null
            // items match up to the cap.
            String typed = prefix == null ? "" : prefix.toString().toLowerCase();
            for (String item : source) {
                // The cap is checked before each item; with maxMatch 3 the loop stops once three
                // matches are kept, and with maxMatch 0 nothing is kept.
                if (maxMatch != -1 && matches.size() >= maxMatch) break;
                if (item != null && item.toLowerCase().contains(typed)) {
                    matches.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is swapped as a whole rather than edited in place, so getView never sees a
            // half-built result.
            items = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // With no matches, the adapter reports its data as invalid rather than just
                // changed.
                notifyDataSetInvalidated();
            }
        }
    }
}
