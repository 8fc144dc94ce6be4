/*
 * Shows the list of nearby results once they are ready. onCreateView asks the API client for a
 * scan only when settings already holds a location, then starts refreshTask, which calls tick
 * every 500 ms until onDestroyView removes it. tick waits for settings.isNearLoaded() and then
 * builds the list from settings.results, once per fragment instance because of hasLoaded.
 */
package cz.renvilin.rychlost.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapters.NearAdapter;
import cz.renvilin.rychlost.R;

public class NearFragment extends MyFragment {

    Handler handler = new Handler();
    private NearAdapter listAdapter;
    private int tickCount = 0;
    /**
     * Once this is true, later ticks only increase tickCount.
     */
    private boolean hasLoaded = false;
    /**
     * Reposts itself every 500 ms until the view is destroyed.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            tick();
            handler.postDelayed(this, 500);
        }
    };

    private void tick() {
        tickCount++;
        if(!hasLoaded) {
            if(settings.isNearLoaded()) {
                hasLoaded = true;
                showNearList();
            }
        }

    }

    /**
     * Without a location, no scan is requested here.
     */
    public void requestNearbyScan() {
        if(settings.getLocation() != null)
            settings.apiClient.requestScan(settings);
    }

    public void showNearList() {
        listAdapter = new NearAdapter(rootView.getContext(), settings.results);
        ListView lv = rootView.findViewById(R.id.near_list_lv);
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int pos, long id) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        setFragmentType("NearFragment");
        rootView = inflater.inflate(R.layout.fragment_near, container, false);
        requestNearbyScan();
        handler.post(refreshTask);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(refreshTask);
    }
}
