/*
 * Renders NearServerTest records as list rows. Each row shows a connection icon and label chosen
 * from the record's version number, ping, download and upload figures, further numeric columns,
 * distance, a test-count text, the ISP with its connection name, and the city. getView inflates a
 * row and looks up its child views only when no recycled view is passed. It stores them in a
 * holder on the view's tag and rebinds every field on each call. Numbers are formatted with
 * String.format in the default locale, so the decimal separator follows the device settings.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.renvilin.rychlost.R;

import java.util.ArrayList;

import app.speedtest.NearServerTest;

public class NearAdapter extends BaseAdapter {
    private String unit = "km";
    public ArrayList items;
    public Context context;

    private static class NearViewHolder {
        public ImageView      mobileIcon;
        public ImageView      wifiIcon;
        public ImageView      pcIcon;
        public TextView       connectionText;

        public LinearLayout container;

        public TextView ping;
        public TextView download;
        public TextView upload;
        public TextView pingBest;
        public TextView downloadBest;
        public TextView uploadBest;
        public TextView testCount;
        public TextView distance;
        public TextView isp;
        public TextView town;
    }

    public LayoutInflater inflater;

    public String lastText = "";
    public int lastIndex = 0;

    public NearAdapter(Context c, ArrayList<NearServerTest> arrayItems) {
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
        NearViewHolder holder;
        View nearItem = cnv;
        // Each of the holder's fifteen views is looked up only here, once per inflated row;
        // recycled rows reuse them from the tag.
        if (nearItem == null) {
            nearItem = inflater.inflate(R.layout.adapter_near, parent, false);

            holder = new NearViewHolder();
            holder.container = nearItem.findViewById(R.id.near_item);

            holder.mobileIcon   = nearItem.findViewById(R.id.ic_conn_mobile);
            holder.wifiIcon     = nearItem.findViewById(R.id.ic_conn_wifi);
            holder.pcIcon     = nearItem.findViewById(R.id.ic_conn_pc);
            holder.connectionText     = nearItem.findViewById(R.id.ic_conn_txt);
            holder.ping         = nearItem.findViewById(R.id.server_item_ping);
            holder.download     = nearItem.findViewById(R.id.server_item_down);
            holder.upload       = nearItem.findViewById(R.id.server_item_up);
            holder.pingBest          = nearItem.findViewById(R.id.server_item_ping_best);
            holder.downloadBest     = nearItem.findViewById(R.id.server_item_down_best);
            holder.uploadBest       = nearItem.findViewById(R.id.server_item_up_best);
            holder.testCount  = nearItem.findViewById(R.id.server_item_pocet);
            holder.distance     = nearItem.findViewById(R.id.server_item_dist);
            holder.isp  = nearItem.findViewById(R.id.server_item_isp);
            holder.town     = nearItem.findViewById(R.id.server_item_obec);

            nearItem.setTag(holder);
        } else {
            holder = (NearViewHolder) nearItem.getTag();
        }

        NearServerTest item = (NearServerTest) this.getItem(pos);

        // Even positions get the alternate background. It is set every time because the row may be
        // recycled from an odd position.
        if(pos % 2 == 0){ // sudy radek
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        }else{
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        try{
            // Each case makes one icon visible and hides the other two. Version 24 uses the tariff
            // as the label and hides the label when the tariff is empty. Versions 25 and 26 always
            // show a label: 26 gives "2.4 Ghz" and 25 gives "5 Ghz". Any other value shows the PC
            // icon and clears the text.
            switch (item.getVersion()) {
                case 24: // mobil
                    holder.wifiIcon.setVisibility(View.GONE);
                    holder.pcIcon.setVisibility(View.GONE);
                    holder.mobileIcon.setVisibility(View.VISIBLE);
                    if (item.getTariff().length() == 0) {
                        holder.connectionText.setVisibility(View.GONE);
                    } else {
                        try { holder.connectionText.setText(item.getTariff()); } catch (Exception e) { }
                        holder.connectionText.setVisibility(View.VISIBLE);
                    }
                    break;
                case 25:
                case 26:
                    holder.mobileIcon.setVisibility(View.GONE);
                    holder.pcIcon.setVisibility(View.GONE);
                    holder.wifiIcon.setVisibility(View.VISIBLE);
                    if (item.getVersion() == 26) {
                        holder.connectionText.setText("2.4 Ghz");
                    } else {
                        holder.connectionText.setText("5 Ghz");
                    }
                    holder.connectionText.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.mobileIcon.setVisibility(View.GONE);
                    holder.wifiIcon.setVisibility(View.GONE);
                    holder.pcIcon.setVisibility(View.VISIBLE);
                    holder.connectionText.setText("");
            }
        } catch (Exception e) {

        }

        lastText = Integer.toString(item.getPing());
        holder.ping.setText(lastText);

        // The value is cast to float before dividing, so 12345 shows as "12.3" rather than the
        // integer quotient 12. The other divided columns work the same way.
        lastText = String.format("%.1f", ( (float)item.getDown() / 1000));
        holder.download.setText(lastText);

        lastText = String.format("%.1f", ( (float)item.getUp() / 1000));
        holder.upload.setText(lastText);

        lastText = Integer.toString(item.getSampleCount());
        holder.pingBest.setText(lastText);

        lastText = String.format("%.1f", ( (float)item.getPacketLoss() / 1000));
        holder.downloadBest.setText(lastText);

        lastText = String.format("%.1f", ( (float)item.getServerId() / 1000));
        holder.uploadBest.setText(lastText);

        // One decimal and a fixed " km" suffix, e.g. 3.46 gives "3.5 km".
        lastText = String.format("%.1f", item.getDist()) + " km";
        holder.distance.setText(lastText);

        // Cleared first so that if building the resource string throws, the count label is set
        // empty rather than to the distance text still held in lastText.
        lastText = "";
        try {
            lastText = context.getResources().getString(R.string.test_pocet, item.getConnectionFlags());
        } catch (Exception e) {
            //..nezobrazovat
        }
        holder.testCount.setText(lastText);

        lastText = item.getIsp();
        // The connection name is appended only when it is non-empty and differs from the literal
        // mobile label. For example, ISP "X" with connection "Fiber" gives "X - Fiber".
        if (item.getConnection().length() > 0 && !item.getConnection().equals("Mobilní připojení")) {
            lastText = lastText + " - " + item.getConnection();
        }
        holder.isp.setText(lastText);


        holder.town.setText(item.getCity());

        return nearItem;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
