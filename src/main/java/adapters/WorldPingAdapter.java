/*
 * Lists TestServer entries as rows of country, city and ping on alternating backgrounds. getView
 * inflates a row and looks up its three views only when no recycled view is given. It keeps them
 * in a holder on the view's tag and rebinds the texts on each call. The constructor keeps the list
 * by reference, and each entry is cast to TestServer when bound.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.renvilin.rychlost.R;

import java.util.ArrayList;

import app.speedtest.TestServer;

public class WorldPingAdapter extends BaseAdapter {
    private String unit = "km";
    public ArrayList items;
    public Context context;

    private static class WorldPingViewHolder {
        public TextView server;
        public TextView ping;
        public LinearLayout container;
    }

    public LayoutInflater inflater;

    public String lastText = "";
    public int lastIndex = 0;

    public WorldPingAdapter(Context c, ArrayList arrayItems) {
        this.context = c;
        this.items = arrayItems;
        inflater =(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {

        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View cnv, ViewGroup parent) {
        WorldPingViewHolder holder;
        View view = cnv;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_world_ping, parent, false);

            holder = new WorldPingViewHolder();
            holder.container = view.findViewById(R.id.wp_item);
            holder.server = view.findViewById(R.id.wp_item_server);
            holder.ping = view.findViewById(R.id.wp_item_ping);
            view.setTag(holder);
        } else {
            holder = (WorldPingViewHolder) view.getTag();
        }

        TestServer item = (TestServer) this.getItem(pos);

        // Set on every bind so a recycled row takes the color of its new position.
        if(pos % 2 == 0){ // sudy radek
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        }else{
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }
        holder.server.setText(item.getCountry() + " / " + item.getCity());

        // The cast to int drops the fraction, so a ping of 23.9 shows as "23 ms".
        holder.ping.setText(Integer.toString((int)item.getPing()) + " ms");

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
