/*
 * Suggests client names by querying the "clients" table with a LIKE pattern built from the word at
 * the caret. ClientsFilter builds the list on the filtering path, publishResults copies it into
 * the filter's own list, and getCount, getItem and getView read that list. An empty string at the
 * end stands for a refresh row, which getView shows with a localized label. When a stored name
 * equals the search text, the list is emptied instead.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.CrashAvoidanceHelper;

import java.util.ArrayList;

public class AutoCompleteClientsAdapter extends AutoCompleteBaseAdapter {

    private ClientsFilter mFilter;

    public AutoCompleteClientsAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // getFilter creates the filter on its first call, so the count is the size of the last
        // published list, or zero before any results arrive.
        if (getFilter() != null && getFilter().getClients() != null) {
            return getFilter().getClients().size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        try {
            // Reads the filter field directly, so an uncreated filter or an out-of-range index
            // ends in the catch and yields null.
            return mFilter.mClients.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.list_item_client, parent, false);
        }

        TextView client = (TextView) convertView.findViewById(R.id.client);

        try {
            // The empty string is the refresh placeholder. A null item falls into the catch and
            // leaves the reused view's old text in place.
            String clientAsText = (String) getItem(position);
            String clientString = clientAsText;
            if (clientString.equals("")) {
                clientString = CrashAvoidanceHelper.getString(getContext(), R.string.update_clients);
            }

            client.setText(clientString);
            // The tag carries the displayed text, which is the refresh label for the placeholder
            // row.
            convertView.setTag(clientString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public ClientsFilter getFilter() {
        if (mFilter == null) {
            mFilter = new ClientsFilter(this);
        }
        return mFilter;

    }

    /**
     * Owns the list the adapter displays. Only publishResults changes it, replacing its contents
     * with each non-empty result set.
     */
    protected static final class ClientsFilter extends Filter {
        private final AutoCompleteBaseAdapter mAdapter;
        private final ArrayList<String> mClients;

        public ClientsFilter(AutoCompleteBaseAdapter adapter) {
            mClients = new ArrayList<>();
            mAdapter = adapter;
        }

        /**
         * Appends the empty-string placeholder to the result list passed in by performFiltering.
         */
        private void addDefaultItem(ArrayList<String> clients) {
            if (clients == null) clients = new ArrayList<>();
            clients.add("");
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<String> retVal = new ArrayList<>();
            FilterResults results = new FilterResults();
            boolean exactlyItemIsFound = false;
            if (constraint != null) {

                // Only the word around the caret is matched, not the whole field.
                CharSequence word = AutoCompleteHelper.extractWord(constraint, getAdapter().getCursorPosition()).text;

                // A "%" prefix is added unless present. For example, "acme" becomes "%acme" and
                // the pattern becomes \%acme% with backslash as escape, which matches a stored
                // "%Acme Ltd".
                if (word.length() > 0 && word.charAt(0) != '%') {
                    word = "%" + word;
                }

                String searchString = word.toString();
                // Apostrophes become spaces because the search text is joined straight into the
                // SQL string literal.
                searchString = searchString.replaceAll("\'", " ");
                // Queries only when the text is non-empty or empty searches are allowed, and never
                // for a bare "%". Otherwise it returns results with count 0, so publishResults
                // invalidates the list.
                if ((getAdapter().isEmptySearchAllowed() || !searchString.equals("")) && !searchString.equals("%")) {

                    String[] columns = new String[]{"id", "client"};
                    Cursor clientCursor = getAdapter().getDb()
                            .query("clients", columns, "client LIKE '\\" + searchString + "%' ESCAPE '\\'", null, null, null, "client asc");

                    int count = clientCursor.getCount();
                    clientCursor.moveToFirst();

                    Log.i("AutoCompleteClients", "Found: " + count);
                    for (int i = 0; (i < count); i++) {
                        String client = clientCursor.getString(1);
                        // Both sides keep their leading "%", so "%acme" equals a stored "%Acme".
                        // On a match the list is cleared and the loop stops, so no suggestions or
                        // refresh row appear.
                        if (client.equalsIgnoreCase(searchString)) {
                            exactlyItemIsFound = true;
                            retVal.clear();
                            break;
                        }
                        String clientModified = client;
                        // Strips the stored leading "%" before display, and skips names that
                        // become empty.
                        if (clientModified.length() > 0 && clientModified.charAt(0) == '%') {
                            clientModified = clientModified.substring(1);
                        }
                        if (!clientModified.equals(""))
                            retVal.add(clientModified);
                        clientCursor.moveToNext();
                    }
                    clientCursor.close();
                } else {
                    return new FilterResults();
                }
            }

            // The refresh row is added only when enabled and no exact match occurred. With a null
            // constraint it is the only possible entry.
            if (!exactlyItemIsFound && getAdapter().hasRefreshItem()) {
                addDefaultItem(retVal);
            }

            results.values = retVal;
            results.count = retVal.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Empty results keep the old list and only invalidate the view. Non-empty results
            // replace the list and notify a change.
            if (results.count > 0) {
                getClients().clear();
                ArrayList<String> filteredClients = (ArrayList<String>) results.values;
                getClients().addAll(filteredClients);
                getAdapter().notifyDataSetChanged();
            } else {
                getAdapter().notifyDataSetInvalidated();
            }
        }

        public AutoCompleteBaseAdapter getAdapter() {
            return mAdapter;
        }

        public ArrayList<String> getClients() {
            return mClients;
        }
    }
}
