/*
 * Settings screen with three switches: one starts a background saving service, one turns on a
 * profile-image option, and one sets up an auto start job. Each switch's state is stored as a
 * boolean in the default shared preferences. onCreateView inflates the layout, attaches a
 * checked-change listener and a touch listener to each switch, then restores each switch from its
 * preference; a tag set on a switch before that restore lets its listener tell a restore from a
 * user change. Turning on the profile-image or auto start switch opens a dialog offering a
 * rewarded ad or a store page, and only the Watch Ad path saves the setting as on. Auto start
 * needs usage access, tested through getUsageStatsList, and schedules job id 1 for
 * runningappservice with the JobScheduler obtained on Lollipop and later.
 */
package com.cyberel.Rinstasaver.Fragments;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.cyberel.Rinstasaver.R;
import com.cyberel.Rinstasaver.services.bdownload;
import com.cyberel.Rinstasaver.services.runningappservice;

import java.util.Calendar;
import java.util.List;

/**
 * The listeners created in onCreateView read the switch, view and scheduler fields, so
 * onCreateView must run before any listener, dialog button or showToast call.
 */
public class zeroFragment extends Fragment {

    /**
     * Filled from the "param1" and "param2" arguments in onCreate; both stay null when the
     * fragment was made without arguments.
     */
    private String firstArgument;
    private String secondArgument;
    private OnFragmentInteractionListener listener;
    private View rootView;
    private Switch savingServiceSwitch;
    private Switch propicSwitch;
    private Switch autoStartSwitch;
    /**
     * Obtained only on Lollipop and later, so it stays null on older versions; every use outside
     * the auto start listener's Lollipop branch is guarded by the same version check or by the
     * saved auto start flag.
     */
    private JobScheduler jobScheduler;

    public zeroFragment() {}

    /**
     * Packs both strings into the argument bundle under the same keys that onCreate reads back, so
     * they survive the fragment being recreated by the system.
     */
    public static zeroFragment newInstance(String param1, String param2) {
        zeroFragment fragment = new zeroFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Four ad networks are switched off by name first. The SDK is then set up once for banner
        // ads and once for rewarded video; those are the two ad types shown later by onCreateView
        // and by the Watch Ad buttons.
        Appodeal.disableNetwork(getContext(), "inmobi");
        Appodeal.disableNetwork(getContext(), "adcolony");
        Appodeal.disableNetwork(getContext(), "yandex");
        Appodeal.disableNetwork(getContext(), "cheetah");
        Appodeal.initialize(getActivity(), "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER);
        Appodeal.initialize(getActivity(), "YOUR_APPODEAL_APP_KEY", Appodeal.REWARDED_VIDEO);

        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_zero, container, false);
        savingServiceSwitch = rootView.findViewById(R.id.switch1);
        propicSwitch = rootView.findViewById(R.id.switch2);
        autoStartSwitch = rootView.findViewById(R.id.switch3);
        snack();

        // JobScheduler exists only from Lollipop on; below that the field is left null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        Appodeal.show(getActivity(), Appodeal.BANNER_BOTTOM);


        // A non-null tag marks a programmatic state change that the listener skips once
        savingServiceSwitch.setTag("TAG1");

        // Checked branch: a pending tag only consumes the restore. Otherwise, if auto start is
        // both checked and saved as on, a dialog refuses and its ok button unchecks the switch; in
        // every other case the flag is saved and bdownload is started.
        savingServiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if (savingServiceSwitch.getTag() != null) {
                        savingServiceSwitch.setTag(null);
                    } else {
                        Boolean autoStartOn = getBooleanPref("autostart", false);
                        if(autoStartSwitch.isChecked() && autoStartOn) {
                            AlertDialog alert = new AlertDialog.Builder(getActivity())
                                    .setMessage("You don't need to start saving service when auto start service is turned on.\nAuto start service will automatically start saving service when you launch instagram")
                                    .setCancelable(false)
                                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Called from the dialog, outside the listener, so the
                                            // listener runs again and takes its off branch with
                                            // auto start on, which changes nothing but the switch.
                                            savingServiceSwitch.setChecked(false);
                                        }
                                    })
                                    .create();
                            alert.show();
                        } else {
                            savePrefs("savingservice", true);
                            showToast("Saving service started");
                            getActivity().startService(new Intent(getActivity(), bdownload.class));
                        }
                    }
                } else {
                    // Unchecking stops bdownload and clears "savingservice" only when auto start
                    // is saved as off; with auto start on, the service and the saved flag are left
                    // as they are.
                    Boolean autoStartOn = getBooleanPref("autostart", false);
                    if(!autoStartOn) {
                        savePrefs("savingservice", false);
                        getActivity().stopService(new Intent(getActivity(), bdownload.class));
                        showToast("Saving service stopped");
                    }
                }
            }
        });

        // Any touch clears the tag, so a real user toggle is never mistaken for a restore;
        // returning false lets the switch still handle the touch itself.
        savingServiceSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                savingServiceSwitch.setTag(null);
                return false;
            }
        });

        // The service is started or stopped here directly rather than through the listener. With
        // the tag set, the listener would only clear the tag; if the state is unchanged, no
        // callback fires at all.
        Boolean savingServiceOn = getBooleanPref("savingservice", false);

        if(savingServiceOn) {
            propicSwitch.setTag("TAG1");
            getActivity().startService(new Intent(getActivity(), bdownload.class));
            savingServiceSwitch.setChecked(true);
        } else {
            getActivity().stopService(new Intent(getActivity(), bdownload.class));
            savingServiceSwitch.setChecked(false);
        }

        // Set before the restore below, so that setChecked(true) from a saved "propic" flag is
        // swallowed once instead of opening the ad dialog.
        propicSwitch.setTag("TAG2");
        
        propicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (propicSwitch.getTag() != null) {
                    propicSwitch.setTag(null);
                } else {
                    if (isChecked) {
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .setMessage("You must watch an ad or buy pro version to use this feature")
                                .setCancelable(false)
                                .setNegativeButton("Watch Ad", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag is saved before the rewarded video is shown,
                                        // whether or not the video is watched to the end.
                                        savePrefs("propic", true);
                                        Appodeal.show(getActivity(), Appodeal.REWARDED_VIDEO);
                                        showToast("Profile image saver is on");
                                    }
                                })
                                .setPositiveButton("Buy pro", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The store app is tried first through the market scheme;
                                        // if no activity handles it, the web page of the same
                                        // listing is opened instead.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyberel.RinstasaverPro")));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cyberel.RinstasaverPro")));
                                        }
                                        // Unchecking here runs the listener with a null tag, so
                                        // its off branch saves "propic" as false and shows the off
                                        // message.
                                        propicSwitch.setChecked(false);
                                    }
                                })
                                .create();
                        alert.show();
                    } else {
                        savePrefs("propic", false);
                        showToast("Profile image saver is off");
                    }
                }
            }
        });


        propicSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                propicSwitch.setTag(null);
                return false;
            }
        });

        // Saving a flag that was just read as true writes the same value back, so this step leaves
        // the stored state unchanged.
        Boolean propicOn = getBooleanPref("propic", false);
        if(propicOn) {
            propicSwitch.setTag("TAG2");
            propicSwitch.setChecked(true);
            savePrefs("propic", propicOn);
        } else {
            propicSwitch.setChecked(false);
            propicSwitch.setChecked(false);
        }

        // Swallows the restore call at the end of onCreateView, so a saved auto start does not
        // open the ad dialog again.
        autoStartSwitch.setTag("TAG3");

        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( autoStartSwitch.getTag() != null) {
                    autoStartSwitch.setTag(null);
                } else {
                    // Below Lollipop, the dialog's ok button unchecks the switch; that call runs
                    // the listener with a null tag and lands in this same branch, which only shows
                    // the dialog again when the switch is switched on.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        AlertDialog alert1 = new AlertDialog.Builder(getActivity())
                                .setMessage("Your android version must be higher than or equal to lollipop")
                                .setCancelable(false)
                                .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        autoStartSwitch.setChecked(false);
                                    }
                                })
                                .create();
                        alert1.show();
                    } else {
                        if (isChecked) {
                            // An empty result from getUsageStatsList is taken to mean usage access
                            // has not been granted, and the settings page for that permission is
                            // offered.
                            if (getUsageStatsList(getActivity()).isEmpty()) {
                                // Turns the switch back off. As a change made inside this
                                // listener it is not broadcast, so the off branch does not run.
                                autoStartSwitch.setChecked(false);
                                AlertDialog alert = new AlertDialog.Builder(getActivity())
                                        .setMessage("Please grant usage access permission to turn on Auto start service")
                                        .setCancelable(false)
                                        .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                                startActivity(intent);
                                            }
                                        })
                                        .create();
                                alert.show();
                            } else {
                                AlertDialog alert1 = new AlertDialog.Builder(getActivity())
                                        .setMessage("You must watch an ad or buy pro version to use this feature")
                                        .setCancelable(false)
                                        .setNegativeButton("Watch Ad", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The ad is shown and the job is scheduled in the
                                                // same click. Usage access is checked again, so the
                                                // job is scheduled only while access is still
                                                // granted.
                                                Appodeal.show(getActivity(), Appodeal.REWARDED_VIDEO);
                                                if (!getUsageStatsList(getActivity()).isEmpty()) {
                                                    // Job id 1 targets runningappservice. On N and later
                                                    // it is a one-shot job with at least 1000 ms delay;
                                                    // below N it is periodic with a 1000 ms interval.
                                                    // setPersisted asks the system to keep the job
                                                    // across a reboot.
                                                    JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getActivity().getPackageName(), runningappservice.class.getName()));
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        builder.setMinimumLatency(1000);
                                                        builder.setPersisted(true);
                                                    } else {
                                                        builder.setPeriodic(1000);
                                                        builder.setPersisted(true);
                                                    }
                                                    // schedule returns RESULT_FAILURE when the job is
                                                    // rejected.
                                                    if (jobScheduler.schedule(builder.build()) <= JobScheduler.RESULT_FAILURE) {
                                                        showToast("failed.Please try again");
                                                        // On failure, unchecking from the dialog runs the
                                                        // listener with a null tag, so its off branch saves
                                                        // "autostart" as false, cancels all jobs and
                                                        // replaces the failure message with "Auto start is
                                                        // off".
                                                        autoStartSwitch.setChecked(false);
                                                        return;
                                                    }
                                                    savePrefs("autostart", true);
                                                    showToast("Auto start is on");
                                                }
                                            }
                                        }).setPositiveButton("Buy pro", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyberel.RinstasaverPro")));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cyberel.RinstasaverPro")));
                                                }
                                                autoStartSwitch.setChecked(false);
                                            }
                                        })
                                        .create();
                                alert1.show();
                            }
                        } else {
                            // cancelAll removes every job this app has scheduled, not only id 1.
                            savePrefs("autostart", false);
                            jobScheduler.cancelAll();
                            showToast("Auto start is off");
                        }
                    }
                }
            }
        });

        autoStartSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                autoStartSwitch.setTag(null);
                return false;
            }
        });

        // A saved auto start schedules the job again on each onCreateView; scheduling with the
        // same id 1 replaces any pending job that has that id.
        Boolean autoStartOn = getBooleanPref("autostart", false);

        if(autoStartOn) {
            autoStartSwitch.setTag("TAG3");
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getActivity().getPackageName(), runningappservice.class.getName()));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setMinimumLatency(1000);
                builder.setPersisted(true);
            } else {
                builder.setPeriodic(1000);
                builder.setPersisted(true);
            }

            jobScheduler.schedule(builder.build());

            autoStartSwitch.setChecked(true);
        } else {
            autoStartSwitch.setChecked(false);
            // The guard avoids using the scheduler field, which is null below Lollipop.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                jobScheduler.cancelAll();
            }
        }

        return rootView;
    }

    /**
     * Forwards the uri to the host only when a listener is set; onDetach clears it, so after
     * detaching the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Shows msg as a long Snackbar pinned to the top, with yellow text. The cast requires the
     * view's parent to be a CoordinatorLayout, and the message text is found through the support
     * library's snackbar_text id.
     */
    public void showToast(String msg) {
        Snackbar snackbar = Snackbar.make(rootView,msg, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        CoordinatorLayout.LayoutParams params =(CoordinatorLayout.LayoutParams)view.getLayoutParams();
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * commit writes synchronously, so a getBooleanPref call right after it reads the new value.
     * Its boolean result is not checked.
     */
    public void savePrefs(String key, Boolean value){
        SharedPreferences pre=PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit=pre.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * Reads from the same default preferences file that savePrefs writes, returning defaultvalue
     * when the key has never been saved.
     */
    private Boolean getBooleanPref(String key, Boolean defaultvalue) {
        SharedPreferences pre=PreferenceManager.getDefaultSharedPreferences(getActivity());
        return pre.getBoolean(key,defaultvalue);
    }

    /**
     * Queries daily usage buckets for the last year: endTime is now, and startTime is the same
     * moment moved back one calendar year by Calendar.add. Without usage access the system returns
     * an empty list, which the auto start listener treats as the permission being missing.
     */
    public static List<UsageStats> getUsageStatsList(Context context) {
        UsageStatsManager usm = getUsageStatsManager(context);
        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, -1);
        long startTime = calendar.getTimeInMillis();
        return usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
    }

    private static UsageStatsManager getUsageStatsManager(Context context)
    {
        // The system usage-stats service is looked up through the given context on each call;
        // nothing is cached.
        return (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    public void snack() {
    }
}
