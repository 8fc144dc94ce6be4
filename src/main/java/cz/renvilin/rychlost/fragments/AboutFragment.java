/*
 * Shows the About screen with a Play Store link and a logo that opens a rating dialog after
 * repeated taps. onCreateView resets the tap count and wires both click listeners, so the count
 * starts again at zero each time the view is built.
 */
package cz.renvilin.rychlost.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import cz.renvilin.rychlost.R;

import ui.ReviewDialog;

public class AboutFragment extends MyFragment
{
	private int taps = 0;

	/**
	 * Tries the market: link first; if launching it throws, for example when no app handles that
	 * scheme, the same listing opens as a web URL.
	 */
	private void openPlayStore()
	{
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.renvilin.rychlost")));
		} catch (Exception e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cz.renvilin.rychlost")));
		}


	}
	/**
	 * Hands the dialog the activity's NavController and the activity itself, then widens its
	 * window to full width with content height once shown.
	 */
	public void showRateDialog() {
		NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
		ReviewDialog reviewDialog = new ReviewDialog(getContext());
		reviewDialog.setNavController(navController);
		reviewDialog.setActivity(getActivity());
		reviewDialog.show();
		Window window = reviewDialog.getWindow();
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The check is taps greater than 5, so the sixth tap opens the rating dialog, and so does
	 * every tap after it until onCreateView resets the count.
	 */
	public void onLogoTap(){
		taps++;
		if (taps>5){
			showRateDialog();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		taps = 0;
		setFragmentType("AboutFragment");
		rootView = inflater.inflate(R.layout.fragment_about, container, false);

		rootView.findViewById(R.id.about_gp).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				openPlayStore();
			}
		});


		rootView.findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onLogoTap();
			}
		});
		return rootView;
	}
}
