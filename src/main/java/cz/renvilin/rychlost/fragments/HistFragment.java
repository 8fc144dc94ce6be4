package cz.renvilin.rychlost.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapters.HistoryAdapter;

import app.speedtest.TestResult;

import cz.renvilin.rychlost.DatabaseHandler;
import cz.renvilin.rychlost.DebugLog;
import cz.renvilin.rychlost.R;

import java.util.ArrayList;

public class HistFragment extends MyFragment
{
	private HistoryAdapter adapter;
	ArrayList<TestResult> results;
	
	private void loadResults()
	{
		DatabaseHandler db = new DatabaseHandler(getContext());
		results = db.listTestResults(0, 0);
		
		int i = 0;
		
		for (TestResult result : results) {
			DebugLog.log("result #" + i + ": " + result.toString());
			i++;
		}
		
		adapter = new HistoryAdapter(getContext(), results);

		ListView lv = rootView.findViewById(R.id.hist_list_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onResultSelected(position);
			}
		});
		
		// HomeFragment.onStartTestClick sets the opposite pair (runNewTest true, showStoredTest
		// false) before a new test.
		settings.setShowStoredTest(true);
		settings.setRunNewTest(false);
	}

	public void onResultSelected(int position) {
		// position indexes the same list the adapter shows, so the tapped row's database id is
		// stored as selectedTestId before opening the result screen.
		settings.setSelectedTestId(results.get(position).getDbId());
		navigateTo(R.id.nav_result);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		setFragmentType("HistFragment");
		rootView = inflater.inflate(R.layout.fragment_hist, container, false);

		loadResults();
		
		return rootView;
	}
}
