/*
 * Binds the test servers held in a shared NetworkState to list rows showing a title, a location
 * with ping, and a rounded distance in the chosen unit. Child views are found once per inflated
 * row and kept in a holder on that row's tag.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.renvilin.rychlost.R;

import app.speedtest.NetworkState;
import app.speedtest.TestServer;

/**
 * Lists servers from state.settings.servers, which is read on every call. Replacing that list
 * shows after notifyDataSetChanged.
 */
public class ServerListAdapter extends BaseAdapter {
    private String unit = "km";
    public NetworkState state;
    public Context context;

    private static class ServerViewHolder {
        public TextView title;
        public TextView distance;
        public TextView country;
        public LinearLayout container;
        public LinearLayout clickArea;
    }

    public LayoutInflater inflater;

    public String lastText = "";
    public int lastIndex = 0;

    public ServerListAdapter(Context c, NetworkState state) {
        this.context = c;
        this.state = state;
        inflater =(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only later getView calls use the new unit. Rows already on screen change only after the list
     * redraws, e.g. after notifyDataSetChanged.
     */
    public void setUnit(String u){
        unit = u;
    }

    @Override
    public int getCount() {
        return state.settings.servers.size();
    }

    @Override
    public Object getItem(int pos) {

        // A null entry yields null; getView checks for that and then binds nothing for that row.
        if(state.settings.servers.get(pos) == null){
            return null;
        }
        return state.settings.servers.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View cnv, ViewGroup parent) {
        ServerViewHolder holder;
        View view = cnv;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_server_list, parent, false);

            holder = new ServerViewHolder();
            holder.container = view.findViewById(R.id.device_item);
            holder.clickArea = view.findViewById(R.id.device_item_click);
            holder.title = view.findViewById(R.id.device_item_title);
            holder.distance = view.findViewById(R.id.device_item_dist);
            holder.country = view.findViewById(R.id.device_item_country);
            view.setTag(holder);
        } else {
            holder = (ServerViewHolder) view.getTag();
        }

        TestServer item = (TestServer) this.getItem(pos);
        if(item != null) {
            // An empty title falls back to the hostname.
            if(item.getTitle().length() > 0) {
                holder.title.setText(item.getTitle());
            }else{
                holder.title.setText(item.getHostname());
            }
            lastText = "";
            // With a city the text is country, slash, city, e.g. "CZ / Praha". Without a city it
            // is the country alone, and with neither it stays empty.
            if(item.getCountry().length()>0 || item.getCity().length()>0){
                if(item.getCity().length()>0) {
                    lastText = item.getCountry() + " / " + item.getCity();
                }else{
                    lastText = item.getCountry();
                }
            }
            // A non-negative ping adds a rounded suffix, e.g. 12.6 gives " (13 ms)". A negative
            // ping leaves the suffix out.
            if(item.getPing() >= 0) {
                lastText = lastText + " (" + String.format("%.0f", item.getPing()) + " ms)";
            }


            // Set even when empty, so a recycled row keeps nothing of its previous server.
            holder.country.setText(lastText);

            // The distance is rounded to a whole number, so 12.6 in "km" shows as "13 km".
            holder.distance.setText(Math.round(item.distanceIn(unit)) + " " + unit );

            holder.clickArea.setTag(pos);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
