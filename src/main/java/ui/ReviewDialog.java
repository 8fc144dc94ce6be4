/*
 * Shows a five-star rating dialog: each star stores its score through NetworkState and then routes
 * the user. A score of five opens the app's store listing, and any lower score navigates to the
 * feedback screen. The caller must supply the activity, and for the fallback route the
 * NavController, through the setters before a star is tapped. Every path ends by dismissing the
 * dialog.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.speedtest.NetworkState;
import cz.renvilin.rychlost.R;

public class ReviewDialog extends Dialog {
	public NavController navController;
	public Activity activity;
	public ImageView closeButton;
	public RelativeLayout star1Overlay, star2Overlay, star3Overlay, star4Overlay, star5Overlay;

	public ReviewDialog(Context context) {
		super(context);
	}

	/**
	 * A failure to store the rating is ignored, so routing still happens.
	 */
	private void submitRating(int score) {
		try {
			NetworkState.getInstance().setRating(score);
		} catch (Exception e) {
		}

		routeAfterRating(score);
	}

	/**
	 * Tries the owner activity's navigation host first and falls back to the injected controller;
	 * if both throw, the dialog is still dismissed at the end.
	 */
	private void routeAfterRating(int score) {
		if (score != 5) {
			try {
				Navigation.findNavController(getOwnerActivity(), R.id.nav_host_fragment)
						.navigate(R.id.nav_feedback);
				dismiss();
				return;
			} catch (Exception e) {
				try {
					navController.navigate(R.id.nav_feedback);
					dismiss();
					return;
				} catch (Exception e2) {
				}
			}
		} else {
			openStoreListing();
		}

		dismiss();
	}

	/**
	 * Limits the view intent to the store app's package. If that app is missing or activity is
	 * unset, the exception is swallowed and the dialog simply closes.
	 */
	private void openStoreListing() {
		try {
			Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=cz.renvilin.rychlost"));
			rateIntent.setPackage("com.android.vending");
			activity.startActivity(rateIntent);
		} catch (Exception e) {
		}
	}

	public void setNavController(NavController navController) {
		this.navController = navController;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.review_dialog);
		// Replaces the default dialog background so only the layout's own views are drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		closeButton = findViewById(R.id.review_dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		star1Overlay = findViewById(R.id.review_star_1_over);
		star2Overlay = findViewById(R.id.review_star_2_over);
		star3Overlay = findViewById(R.id.review_star_3_over);
		star4Overlay = findViewById(R.id.review_star_4_over);
		star5Overlay = findViewById(R.id.review_star_5_over);

		// Each overlay submits its fixed score, from 1 to 5.
		star1Overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRating(1);
			}
		});
		star2Overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRating(2);
			}
		});
		star3Overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRating(3);
			}
		});
		star4Overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRating(4);
			}
		});
		star5Overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRating(5);
			}
		});
	}
}
