/*
 * Adapts a list of Client objects to two-line rows of name and id. Counts, items and ids read from
 * shownClients, which a Filter from getFilter replaces with its matches, while the filtering
 * itself always searches the full list.
 */
package com.syrovio.devicetesterclone.workorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syrovio.devicetesterclone.workorder.models.Client;

import java.util.ArrayList;
import java.util.List;

/* Rows of clients; getFilter() keeps the clients whose name contains the search text */
public class ClientListAdapter extends BaseAdapter implements Filterable {
    private final List<Client> clients;
    /**
     * Same object as clients until the first filter result replaces it.
     */
    private List<Client> shownClients;
    private final Context context;

    public ClientListAdapter(List<Client> clients, Context context) {
        this.clients = clients;
        this.shownClients = clients;
        this.context = context;
    }

    @Override
    public int getCount() {
        return shownClients.size();
    }

    @Override
    public Client getItem(int i) {
        return shownClients.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the client's own id, not the row position.
        return shownClients.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled row is reused as is; only a null view inflates a new one.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Client client = getItem(i);

        ((TextView) view.findViewById(android.R.id.text1)).setText(client.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText("ID: " + client.getId());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Matching ignores case; an empty search is contained in every name, so it shows
                // all clients again.
                String search = text.toString().toLowerCase();
                List<Client> found = new ArrayList<>();

                // Searched from the full list each time, so widening the search after narrowing it
                // finds clients again.
                for (Client client : clients) {
                    if (client.getName().toLowerCase().contains(search)) {
                        found.add(client);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Filter runs performFiltering off the main thread and this method on it, so the
                // shown list is swapped only here.
                shownClients = (List<Client>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
