/*
 * Shows saved speed test results, one TestResult per row, with date, time, connection kind and
 * median download and upload speeds. getView inflates a row and looks up its views once, reuses
 * them from the view's tag afterwards, and then rebinds every field. formatFloat shortens each
 * speed to a fixed count of digits. An exception while binding the connection part is ignored, and
 * a failed date format blanks both date and time; in either case the speeds and click tag are
 * still set.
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
import cz.renvilin.rychlost.view.SignalStrengthBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.speedtest.TestResult;

public class HistoryAdapter extends BaseAdapter {
    private String unit = "km";
    public ArrayList items;
    public Context context;

    private static class HistoryViewHolder {
        public TextView date;
        public TextView time;
        public TextView downloadSpeed;
        public TextView uploadSpeed;
        public LinearLayout container;
        public LinearLayout clickArea;

        public ImageView      mobileIcon;
        public ImageView      wifiIcon;
        public TextView       connectionText;
        public SignalStrengthBar sigBar;
    }

    public LayoutInflater inflater;

    public String lastText = "";
    public int lastIndex = 0;

    public HistoryAdapter(Context c, ArrayList<TestResult> arrayItems) {
        this.context = c;
        this.items = arrayItems;
        inflater =(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns f with as many decimals as fit in CislicCelkem digits, counting only the digits of
     * the whole part. For example, with 3 digits, 5.678 gives "5.68", 12.345 gives "12.3", and
     * 123.4 or 1234.5 give the truncated "123" or "1234" with no decimals. Decimals come from
     * String.format, so they are rounded and use the default locale's separator. A minus sign
     * counts as a digit, so -5.678 gives "-5.7".
     */
    public String formatFloat(float f, int CislicCelkem){
        //f - vstupni float hodnota (cislo)
        //CislicCelkem - pocet vsech cislic - presneji pocet cislic v celkem celem cisle (pred carkou)
        int i = (int)f;
        String s = String.valueOf(i); //klasicky int zaokrondi naporad dolu

        int iCountOfDigits = s.length();

        if(iCountOfDigits >= CislicCelkem){ //uz nebudu vubec zobrazovat desetinne misto
            return s;
        }
        int zbyva = CislicCelkem - iCountOfDigits; //kolik ma byt tecek

        return String.format("%." + zbyva + "f", f);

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
        HistoryViewHolder holder;
        View view = cnv;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_hist_list, parent, false);

            holder = new HistoryViewHolder();
            holder.container = view.findViewById(R.id.server_item);
            holder.clickArea = view.findViewById(R.id.server_item_click);

            holder.mobileIcon   = view.findViewById(R.id.ic_conn_mobile);
            holder.wifiIcon     = view.findViewById(R.id.ic_conn_wifi);
            holder.connectionText     = view.findViewById(R.id.ic_conn_txt);
            holder.sigBar       = view.findViewById(R.id.signal_strength_bar);
            holder.date = view.findViewById(R.id.server_item_date);
            holder.time = view.findViewById(R.id.server_item_time);
            holder.downloadSpeed = view.findViewById(R.id.server_item_down);
            holder.uploadSpeed = view.findViewById(R.id.server_item_up);

            view.setTag(holder);
        } else {
            holder = (HistoryViewHolder) view.getTag();
        }

        TestResult item = (TestResult) this.getItem(pos);
        if(pos % 2 == 0){ // sudy radek
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        }else{
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        Date date=new Date(item.getDateTimeInt() * 1000L); // *1000 is to convert seconds to milliseconds

        try{
            // Mobile rows show the subtype with its spaces removed, so "LTE A" becomes "LTEA". An
            // empty subtype hides the label instead.
            if (item.isConnIsMobile()) { // true - mobil, false = WiFi
                holder.wifiIcon.setVisibility(View.GONE);
                holder.mobileIcon.setVisibility(View.VISIBLE);
                if (item.getConnSubtype().length() == 0) {
                    holder.connectionText.setVisibility(View.GONE);
                } else {
                    try { holder.connectionText.setText(item.getConnSubtype().replace(" ", "")); } catch (Exception e) { }
                    holder.connectionText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.wifiIcon.setVisibility(View.VISIBLE);
                holder.mobileIcon.setVisibility(View.GONE);
                // For the other rows the provider field is parsed as an integer: a value below
                // 3000, such as 2437, shows "2.4 Ghz", and 3000 or above, such as 5180, shows "5
                // Ghz". A non-numeric value throws, and the outer catch swallows it.
                if (item.getConnProvider().length() == 0) {
                    holder.connectionText.setVisibility(View.GONE);
                } else {
                    if (Integer.parseInt(item.getConnProvider()) < 3000) {
                        holder.connectionText.setText("2.4 Ghz");
                    } else {
                        holder.connectionText.setText("5 Ghz");
                    }
                    holder.connectionText.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception e) {

        }

        try {
            // A new formatter is built on each bind. "dd.MM." gives text like "07.03.", trailing
            // dot included.
            lastText = new SimpleDateFormat("dd.MM.").format(date);
            holder.date.setText(lastText);
            // Both texts use the default time zone.
            lastText = new SimpleDateFormat("HH:mm").format(date);
            holder.time.setText(lastText);
        } catch (Exception e) {
            holder.date.setText("");
            holder.time.setText("");
            }

        // The median is divided by 1000 and then cut to three digits by formatFloat, so a quotient
        // of 45.678 shows as "45.7" and one of 123.9 as "123".
        lastText = formatFloat(item.getInternetResult().downloadValues.getMedian() / 1000, 3);
        holder.downloadSpeed.setText(lastText);

        lastText = formatFloat(item.getInternetResult().uploadValues.getMedian() / 1000, 3);
        holder.uploadSpeed.setText(lastText);

        // Rewritten on each bind because a recycled row would otherwise keep the position of the
        // row it showed before.
        holder.clickArea.setTag(pos);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
