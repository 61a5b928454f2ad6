/*
 * Backs the server ListView with a list of servers and tracks one selected row. getView fills each
 * row from its server and colours the selected one. Each row's click handler records its position
 * and calls notifyDataSetChanged, so the list redraws and the colour moves to the tapped row. The
 * list passed in is kept by reference, so later changes to it show on the next redraw.
 */
package com.dorlenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlenia.R;
import com.dorlenia.Tools.Model.Server;

import java.util.List;

/**
 * The server list's rows: name and location; a tap selects a row and shows it selected.
 */
public class ServerListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Server> servers;
    /**
     * -1 means no row has been tapped yet; getSelectedPosition returns it unchanged.
     */
    private int selectedPosition = -1;

    public ServerListAdapter(Context context, List<Server> servers) {
        this.context = context;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Server getServer(int position) {
        return servers.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        Server server = servers.get(position);
        ((TextView) row.findViewById(R.id.serverName)).setText(server.getName());
        ((TextView) row.findViewById(R.id.serverLocation)).setText(server.getLocation());
        // Colour 0 clears the background of reused rows that may have been the selected row
        // earlier.
        row.setBackgroundColor(position == selectedPosition
                ? context.getResources().getColor(R.color.row_selected) : 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
