/*
 * Walks a first-run user through five slides, numbered 0 to 4: a welcome, a GPS question, a
 * network-scanning question, an ad-personalisation question with its ad provider list, and a
 * closing slide. Each answer handler stores its choice both in the "PREFERENCE" shared preferences
 * and in settings, advances the progress bar, then calls setActiveLayout, which swaps the visible
 * slide, saves it as the last page and reports the step. A yes to GPS passes through the location
 * permission request before slide 2, while a no or a refused permission skips slide 2.
 * onCreateView resumes at the saved last page, and finishIntro marks the form done so onResume
 * sends later visits home.
 */
package cz.renvilin.rychlost.fragments;

import static android.content.Context.MODE_PRIVATE;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;

import adapters.AdProviderAdapter;
import cz.renvilin.rychlost.R;
import cz.renvilin.rychlost.DebugLog;
import cz.renvilin.rychlost.view.NonScrollListView;

/**
 * Implements the permission-result callback so the answer to requestPermissions with request code
 * 1 arrives in onRequestPermissionsResult.
 */
public class IntroFragment extends MyFragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    //Views
    private ProgressBar progressBar;
    /**
     * These ad provider views are looked up only when slide 3 is entered in setActiveLayout, so
     * they are null before that.
     */
    private LinearLayout adProvidersLayout;
    private TextView adProvidersLink;
    private NonScrollListView adProvidersList;
    private AdProviderAdapter adProvidersAdapter;

    /**
     * Slides 0 to 4, mapped from a step by layoutForStep; each setActiveLayout call hides one of
     * them and shows another.
     */
    private View content0View;//first slide
    private View content1View;//GPS slide
    private View content2View;//network scanning slide
    private View content3View;//AdProviders
    private View content4View;///the end

    /**
     * The slide being shown and the one it replaces, both resolved from step numbers in
     * setActiveLayout.
     */
    private View currentLayoutView;
    private View oldLayoutView;
    //Integers
    private final int firstStep = 1;
    /**
     * goBack decrements this, and the delayed showBottomButtons reads it only when it fires.
     */
    private int currentStep = 0;
    /**
     * Holds the slide shown by the previous setActiveLayout call, which the next call hides;
     * starting at 0 means the first call hides the welcome slide.
     */
    private int oldStep = 0;
    /**
     * Where the progress animation last ended, in units of 100: animateProgress(step) leaves it at
     * step+1.
     */
    private int progressStep = 0;
    //Stuff
    private AlertDialog urlDialog;
    /**
     * Read by the dialog's yes button, so it holds the URL from the most recent openUrlDialog
     * call.
     */
    private String url;
    /**
     * These are set by requestLocation; locationCallback stays null until then, which
     * onDestroyView checks before removing updates.
     */
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;


    /**
     * Runs 500 ms after setActiveLayout hid the buttons and uses currentStep at that moment, so if
     * the slide changed meanwhile, the newer slide's buttons are shown. Steps outside 1 to 4 have
     * no bottom buttons.
     */
    private void showBottomButtons() {
        if(currentStep < 1 || currentStep > 4) return;
        switch(currentStep) {
            case 1:
                rootView.findViewById(R.id.contentIntro1BottomButtons).setVisibility(View.VISIBLE);
                break;
            case 2:
                rootView.findViewById(R.id.contentIntro2BottomButtons).setVisibility(View.VISIBLE);
                break;
            case 3:
                rootView.findViewById(R.id.contentIntro3BottomButtons).setVisibility(View.VISIBLE);
                break;
            case 4:
                rootView.findViewById(R.id.contentIntro4BottomButtons).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }



    /**
     * Highest step already passed on; the start value of -1 lets step 0 from onResume through
     * first. Example: visiting steps 0, 1 and 2, then going back to 1, reports 0, 1 and 2 only.
     */
    int lastReportedStep = -1;
    // Reports each step only once, and only when moving forward
    private void reportStep(int step) {
        if(step <= lastReportedStep) return;
        if(!settings.isPrefFormDone()) {
            settings.apiClient.setStep(settings, step);
        }
        // Advances even once the intro is done, so steps passed then are never sent later.
        lastReportedStep = step;
    }

    /**
     * pref_form_done and setPrefFormDone(true) make onResume send the user home, so the intro is
     * not shown again. If they throw, navigation still happens.
     */
    private void finishIntro() {
        try {
            getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pref_form_done", true).commit();
            settings.setPrefFormDone(true);
        }catch (Exception e) {}
        navigateTo(R.id.nav_home);
    }

    /**
     * The progress bar moves to step 2 before it is known whether slide 2 will show. On a no or a
     * refused permission, onNetworkScanAnswered advances it again. Example: from progressStep 2, a
     * no animates 200 to 300, then 300 to 400.
     */
    private void onGpsAnswered(boolean hasGps) {
        animateProgress(2);
        try {
            getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pref_form_gps", hasGps).commit();
            settings.setPrefFormGps(hasGps);
        }catch (Exception e) {}
        // A yes reaches slide 2 only through requestLocationPermission, either at once or after
        // the permission dialog.
        if(hasGps) requestLocationPermission();
        else {
            onNetworkScanAnswered(false);
        }
    }

    private void onIntroStarted() {
        animateProgress(1);
        setActiveLayout(1);
    }

    /**
     * Also reached when GPS is declined or its permission refused; network scanning is then
     * recorded as off without slide 2 ever being shown.
     */
    private void onNetworkScanAnswered(boolean hasNetworkScanning) {
        animateProgress(3);
        try {
            getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pref_form_networkscanning", hasNetworkScanning).commit();
            settings.setPrefFormNetworkScanning(hasNetworkScanning);
        }catch (Exception e) {}
        setActiveLayout(3);
    }

    /**
     * Maps the answer to a personalised or non-personalised consent status, stored both in
     * ConsentInformation and in settings, and only then initialises ads. An exception inside the
     * block skips its remaining steps, but slide 4 is still shown.
     */
    private void onInterestAnswered(boolean hasInterest) {
        animateProgress(4);
        try {
            getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pref_form_interestbased", hasInterest).commit();
            settings.setPrefFormInterestBased(hasInterest);
            if(hasInterest) {
                ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                settings.consentStatus = ConsentStatus.PERSONALIZED;
            }
            else {
                ConsentInformation.getInstance(getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                settings.consentStatus = ConsentStatus.NON_PERSONALIZED;
            }
            initAds();
        }catch (Exception e) {}
        setActiveLayout(4);
    }

    /**
     * The adsInitialized flag is the once-only guard: it is set before initialising, so
     * MobileAds.initialize runs at most once while the flag stays true.
     */
    private void initAds() {
        if(!settings.isAdsInitialized()) {
            settings.setAdsInitialized(true);
            MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
        }
    }


    /**
     * Animates the bar over 500 ms from progressStep*100 to (step+1)*100, so each step fills 100
     * units. For example, a restore to step 2 starts with progressStep 0 and gives 0 to 300.
     * progressStep is updated at once rather than when the animation ends, so a call right after
     * starts from the new target.
     */
    private void animateProgress(int step) {
        ValueAnimator animator = ValueAnimator.ofInt(progressStep*100, (step+1)*100);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress((Integer)animation.getAnimatedValue());
            }
        });
        animator.start();
        progressStep = step+1;
    }


    /**
     * Requires a step from 0 to 4, because layoutForStep returns null for any other value and both
     * views are used without a check. The old view is resolved from oldStep before oldStep is
     * overwritten at the end, and reportStep runs last.
     */
    public void setActiveLayout(int step) {
        // Saving the step as pref_form_lp lets onCreateView reopen this slide later; goBack also
        // saves the earlier slide here.
        getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putInt("pref_form_lp", step).commit();
        settings.setPrefFormLastPage(step);
        DebugLog.log("setActiveLayout " + step + " mOldLayout " + oldStep);
        currentStep = step;

        currentLayoutView = layoutForStep(step);
        oldLayoutView = layoutForStep(oldStep);

        // If step equals oldStep, the same view is hidden here and shown again below.
        oldLayoutView.setVisibility(View.GONE);

        // The permission is re-checked on every entry to slide 2. The GPS answer is cleared if
        // the permission is missing, so a location request needs both a yes answer and a granted
        // permission.
        if(currentStep == 2) {
            if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                settings.setPrefFormGps(false);
            }
            if(settings.isPrefFormGps()) requestLocation();
        } else if(currentStep == 3) {
            // These views and their listeners are looked up and replaced on every entry to slide
            // 3, so returning to it builds a new adapter.
            adProvidersList = rootView.findViewById(R.id.intro_adproviders);
            adProvidersLayout = rootView.findViewById(R.id.intro_adproviders_layout);
            adProvidersLink = rootView.findViewById(R.id.intro_adproviders_link);

            // With a non-empty provider list, the link expands the list in place; without one, the
            // link opens a fixed help page instead.
            if(settings.adProviders != null && settings.adProviders.size() > 0) {
                adProvidersAdapter = new AdProviderAdapter(getContext(), settings.adProviders);
                adProvidersList.setAdapter(adProvidersAdapter);
                adProvidersLink.setPaintFlags(adProvidersLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                adProvidersLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adProvidersLink.setVisibility(View.GONE);
                        adProvidersList.setVisibility(View.VISIBLE);
                    }
                });

                adProvidersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A null entry falls back to the fixed help page, while an empty privacy
                        // policy string opens nothing.
                        if(settings.adProviders.get(position) != null) {
                            String purl = ((AdProvider) settings.adProviders.get(position)).getPrivacyPolicyUrlString();
                            if(purl.length() > 0) openUrlDialog(purl);
                        }
                        else openUrlDialog("https://support.google.com/admob/answer/9012903?hl=en");
                    }
                });
                adProvidersLayout.setVisibility(View.VISIBLE);
            }
            else {
                adProvidersLink.setPaintFlags(adProvidersLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                adProvidersLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrlDialog("https://support.google.com/admob/answer/9012903?hl=en");
                    }
                });
                adProvidersLayout.setVisibility(View.VISIBLE);
            }

        }

        // Hides the new slide's bottom buttons; showBottomButtons brings them back after 500 ms,
        // the same length as the progress animation.
        switch(currentStep) {
            case 1:
                rootView.findViewById(R.id.contentIntro1BottomButtons).setVisibility(View.GONE);
                break;
            case 2:
                rootView.findViewById(R.id.contentIntro2BottomButtons).setVisibility(View.GONE);
                break;
            case 3:
                rootView.findViewById(R.id.contentIntro3BottomButtons).setVisibility(View.GONE);
                break;
            case 4:
                rootView.findViewById(R.id.contentIntro4BottomButtons).setVisibility(View.GONE);
                break;
            default:
                break;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showBottomButtons();
            }
        }, 500);

        currentLayoutView.setVisibility(View.VISIBLE);
        // Recording this step as oldStep makes the next call hide this slide.
        oldStep = currentStep;
        reportStep(oldStep);
    }

    /**
     * Shows the slide before the current one. On slide 0 it returns false, and the back callback
     * then finishes the activity. Going back saves the earlier slide as the last page but does not
     * undo answers already stored.
     */
    public boolean goBack() {
        if ((--currentStep < 0)) {
            return false;
        }
        setActiveLayout(currentStep);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        setFragmentType("IntroFragment");
        rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        settings.setClientVersion("wifi24");
        settings.setAppSecret("wifi5");
        content0View = rootView.findViewById(R.id.content_intro_0);
        content1View = rootView.findViewById(R.id.content_intro_1);
        content2View = rootView.findViewById(R.id.content_intro_2);
        content3View = rootView.findViewById(R.id.content_intro_3);
        content4View = rootView.findViewById(R.id.content_intro_4);


        progressBar = rootView.findViewById(R.id.intro_progressbar);


        // Registered against the view lifecycle owner, so the callback is dropped with the view;
        // back steps through the slides before leaving.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DebugLog.log("backpressed");
                if(!goBack()) {
                    requireActivity().finish();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        // Each question slide has a no and a yes button that call the same answer handler with
        // false or true; button_4_continue ends the intro.
        rootView.findViewById(R.id.button_0_continue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onIntroStarted();
            }
        });
        rootView.findViewById(R.id.button_1_no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onGpsAnswered(false );
            }
        });
        rootView.findViewById(R.id.button_1_yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onGpsAnswered(true);
            }
        });
        rootView.findViewById(R.id.button_2_no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNetworkScanAnswered(false);
            }
        });
        rootView.findViewById(R.id.button_2_yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNetworkScanAnswered(true);
            }
        });
        rootView.findViewById(R.id.button_3_no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onInterestAnswered(false);
            }
        });
        rootView.findViewById(R.id.button_3_yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onInterestAnswered(true);
            }
        });
        rootView.findViewById(R.id.button_4_continue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishIntro();
            }
        });

        // The privacy link is underlined and opened through the confirm dialog, like the ad
        // provider links.
        TextView pptext = rootView.findViewById(R.id.contentIntroPrivacyLink);
        pptext.setPaintFlags(pptext.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        pptext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openUrlDialog("https://provider.example/informace/zasady/");

            }
        });


        // Restores the saved last page: the slide is shown first, then the bar animates from 0 to
        // that step. Any other value, including 0 for a new or reset form, makes no
        // setActiveLayout call and fills only the first 100 units. A restore reports its step
        // here, so onResume's later reportStep(0) is ignored because 0 is not above it.
        int lp = settings.getPrefFormLastPage();
        switch(lp) {
            case 1:
                setActiveLayout(1);
                animateProgress(1);
                break;
            case 2:
                setActiveLayout(2);
                animateProgress(2);
                break;
            case 3:
                setActiveLayout(3);
                animateProgress(3);
                break;
            case 4:
                setActiveLayout(4);
                animateProgress(4);
                break;
            default:
                animateProgress(0);
        }
        return rootView;
    }

    /**
     * Request code 1 matches requestLocationPermission. A grant shows slide 2, where
     * setActiveLayout checks the permission again and starts requestLocation if the stored GPS
     * answer is yes. A refusal or a cancelled request stores GPS as off and goes straight to slide
     * 3.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.log("onRequestPermissionsResult");
        if (requestCode == 1) { //ACCESS_FINE_LOCATION
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pref_form_gps", true).commit();
                setActiveLayout(2);
            } else {
                getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pref_form_gps", false).commit();
                settings.setPrefFormGps(false);
                onNetworkScanAnswered(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A high-accuracy request from slide 2 that is still waiting ends with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationCallback != null) locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A done intro goes home. Otherwise step 0 is reported, and only
        // the first time.
        if(settings.isPrefFormDone()) navigateTo(R.id.nav_home);
        else reportStep(0);
    }

    /**
     * Does nothing without the fine location permission. Otherwise it takes the last known
     * location if there is one, then asks for a single high-accuracy fix (200 ms interval, 100 ms
     * minimum, waiting for an accurate fix) delivered on the main looper. Both results go to
     * settings.setLocation.
     */
    public void requestLocation() {
        DebugLog.log("getLocation: 1");
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            DebugLog.log("getLocation: 2");
            locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null last location is ignored; the update request below may still supply
                    // one.
                    if(location == null) {

                    }
                    else {
                        settings.setLocation(location);
                    }
                }
            });
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 200)
                    .setWaitForAccurateLocation(true)
                    .setMinUpdateIntervalMillis(100)
                    .setMaxUpdates(1)
                    .build();
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    if(locationResult == null) {
                        DebugLog.log("onLocationResult NULL");
                        return;
                    }
                    // Only the first location in the result is considered, because the loop breaks
                    // after it.
                    for(Location location : locationResult.getLocations()) {
                        if(location != null) settings.setLocation(location);
                        break;
                    }
                }
            };
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }


    /**
     * Returns null for steps outside 0 to 4.
     */
    public View layoutForStep(int targetStep) {
        View layoutView = null;
        switch(targetStep) {
            case 0:
                layoutView = content0View;
                break;
            case 1:
                layoutView = content1View;
                break;
            case 2:
                layoutView = content2View;
                break;
            case 3:
                layoutView = content3View;
                break;
            case 4:
                layoutView = content4View;
                break;
        }
        return layoutView;
    }

    /**
     * When the permission is already granted, slide 2 is shown at once; otherwise the system
     * dialog opens and the flow continues in onRequestPermissionsResult with request code 1.
     */
    public void requestLocationPermission() {
        DebugLog.log("myRequestPermission");
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed; request the permission
            DebugLog.log("requestPermissions");
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(permissions, 1);
        }
        else {
            DebugLog.log("setActiveLayout 2");
            setActiveLayout(2);


        }
    }

    /**
     * Asks before leaving the app: the URL is shown as the message and opened with ACTION_VIEW
     * only on yes. Exceptions from starting the browser are swallowed, so the dialog just closes.
     */
    public void openUrlDialog(String url) {
        this.url = url;
        urlDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.open_url_dialog)
                .setMessage(this.url)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IntroFragment.this.url));
                            startActivity(browserIntent);
                        } catch(Exception e) {}
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
