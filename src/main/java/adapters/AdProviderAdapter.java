/*
 * Binds a list of consent-library AdProvider entries to list rows, showing each provider's name on
 * alternating background colors. getView inflates the row layout only when no recycled view is
 * passed in. It keeps the looked-up child views in a holder stored as the view's tag and rebinds
 * every field on each call. The constructor keeps the list reference as given, so later changes to
 * that list show after notifyDataSetChanged.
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

import com.google.ads.consent.AdProvider;

import cz.renvilin.rychlost.R;

import java.util.List;

public class AdProviderAdapter extends BaseAdapter {
    private String unit = "km";
    public List items;
    public Context context;

    private static class AdViewHolder {
        public TextView title;
        public LinearLayout container;
        public LinearLayout clickArea;
    }

    public LayoutInflater inflater;

    public String lastText = "";
    public int position=0;


    public AdProviderAdapter(Context c, List arrayItems) {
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
        AdViewHolder holder;
        View view = cnv;
        // A recycled view already carries its holder in its tag, so the findViewById lookups run
        // once per inflated row, not once per bind.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_ad_providers, parent, false);

            holder = new AdViewHolder();
            holder.container = view.findViewById(R.id.adprovider_item);
            holder.clickArea = view.findViewById(R.id.adprovider_item_click);

            holder.title = view.findViewById(R.id.adprovider_item_title);

            view.setTag(holder);
        } else {
            holder = (AdViewHolder) view.getTag();
        }

        AdProvider item = (AdProvider) this.getItem(pos);
        // Even positions (0, 2, 4) get the alternate color. The color is set on every bind because
        // a recycled row would otherwise keep the color of the row it showed before.
        if(pos % 2 == 0){ // sudy radek
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg_sude));
        }else{
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.hist_item_bg));
        }

        // lastText ends up holding the name of whichever row was bound last.
        lastText = item.getName();
        holder.title.setText(lastText);

        // The position is written on each bind for the same reason: a recycled click area would
        // otherwise still hold its former row's position.
        holder.clickArea.setTag(pos);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
