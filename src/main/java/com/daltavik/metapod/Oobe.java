/*
 * Drives the app's first-run flow as a chain of dialogs, each opened from the OK handler of the
 * one before. A welcome dialog leads to a storage permission prompt, which is shown only if write
 * access is still denied. Then come a configuration intro and four settings pages: network,
 * playback, files and updates. A final dialog offers an optional image tutorial. Every settings
 * page writes each checkbox change straight into the private "metapod_settings" preferences. The
 * "oobe_run" flag is set there when the user skips configuration or reaches the final
 * configuration dialog.
 */
package com.daltavik.metapod;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds no instance state; every method is static and builds its dialogs from the Activity passed
 * down the chain, so the whole flow lives in that activity's window.
 */
public class Oobe {

    /* request codes for permission management */
    public static final int METAPOD_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Entry point of the flow; its single neutral button is the only way forward, handing control
     * to the storage permission step.
     */
    public static void showWelcomeDialog(final Activity activity) {
        AlertDialog alertDialog;
        // Created but not shown yet: the title, icon, message and button must all be set on the
        // AlertDialog before show() runs.
        alertDialog = new AlertDialog.Builder(activity).create(); // Instantiate the displayed dialog

        alertDialog.setTitle(activity.getString(R.string.metapod_welcom));
        alertDialog.setIcon(R.drawable.metapod);
        alertDialog.setMessage(activity.getString(R.string.thankyou_chosing_metapo));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Runs after dismiss so the welcome dialog is gone before the permission step
                // shows its own dialog or skips ahead to configuration.
                Oobe.showStoragePermissionDialog(activity);
            }
        });

        alertDialog.show(); // display the dialog.
    }
    /*
     * Show a dialog that asks the user if they want to grant external storage
     * permissions.
     */
    private static void showStoragePermissionDialog(final Activity activity) {
        // Built before the permission check below, even though it is only shown when
        // WRITE_EXTERNAL_STORAGE is still denied.
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setTitle(activity.getString(R.string.permission_request));
        alertDialog.setIcon(R.drawable.metapod);

        String msg = activity.getString(R.string.show_perm_dialog);
        SpannableString s = new SpannableString(msg);

        // Linkify.ALL scans the message for web, email, phone and map patterns and wraps matches
        // in URL spans; the spans only look like links until a movement method is set on the
        // TextView.
        Linkify.addLinks(s, Linkify.ALL);

        alertDialog.setMessage(s);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The system permission prompt takes over here, and this class has no
                        // handler for its result. The grant or denial comes back to the activity's
                        // onRequestPermissionsResult with request code 1. Any later step, such as
                        // showDenyDialog or showConfigurationDialog, has to be started from there.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                METAPOD_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });

        // When permission was granted earlier, no prompt is needed and the flow jumps straight to
        // the configuration intro, so a second run never asks again.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // The message TextView only exists once show() has installed the dialog's content, so
            // findViewById must come after show(). Setting LinkMovementMethod on it is what makes
            // the Linkify spans respond to taps.
            alertDialog.show();
            ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // This is the same dialog that the permission-denied path in showDenyDialog reopens.
            showConfigurationDialog(activity);
        }
    }

    /**
     * Public so the flow can be resumed from outside this class. It offers two branches: OK walks
     * through the settings pages, and Skip ends the flow at once.
     */
    public static void showConfigurationDialog(final Activity activity) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getString(R.string.metapod_configuration));
        alertDialog.setIcon(R.drawable.metapod);
        alertDialog.setMessage(activity.getString(R.string.metapod_wizard_into));

        // OK enters the settings wizard; "oobe_run" is not written on this path until
        // showConfigureDoneDialog is reached.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Oobe.showConfigureNetworkDialog(activity);
                    }
                });

        // Skip is the short way out: it records the flow as run, with the same key and value
        // mark_oobe_complete writes, and then just closes, leaving every other setting untouched.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.skip),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the application context and the same file name and mode as every
                        // other page, so all steps read and write one shared preferences file.
                        final SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("oobe_run", true);
                        editor.apply();
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private static void showConfigureNetworkDialog(final Activity activity) {
        // Both checkbox listeners below share this one editor. Each calls apply() itself, so every
        // toggle is queued for writing immediately rather than when OK is pressed.
        final SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        View v = activity.getLayoutInflater().inflate(R.layout.configure_network_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.net_config);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.ok);

        final CheckBox wifiOnlyCheckBox = (CheckBox) v.findViewById(R.id.wifi_only_downloads);
        // Registered before the stored values are loaded into the boxes. If the layout's starting
        // state differs from the loaded value, setChecked fires this listener and writes that
        // value back. On a first run this stores the getBoolean default, for example true for
        // wifi-only downloads.
        wifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("wifi_only_downloads_setting_key", isChecked);
                editor.apply();
            }
        });

        final CheckBox chargeOnlyCheckBox = (CheckBox) v.findViewById(R.id.download_while_charging);
        chargeOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("download_only_while_charging_key", isChecked);
                editor.apply();
            }
        });

        // Defaults are used when a key has never been written: wifi-only downloads starts true and
        // charge-only downloads starts false.
        boolean isWifiOnlyDlEnabled = settings.getBoolean("wifi_only_downloads_setting_key", true);
        boolean isChargeOnlyDlEnabled = settings.getBoolean("download_only_while_charging_key", false);

        // Always ends with the box equal to the stored or default value; the branches are
        // equivalent to setChecked(isWifiOnlyDlEnabled).
        if (isWifiOnlyDlEnabled) {
            wifiOnlyCheckBox.setChecked(true);
        } else {
            wifiOnlyCheckBox.setChecked(false);
        }

        if (isChargeOnlyDlEnabled) {
            chargeOnlyCheckBox.setChecked(true);
        } else {
            chargeOnlyCheckBox.setChecked(false);
        }

        // The dialog is created from a plain builder with no title or buttons, because the
        // inflated layout supplies its own title view and button1.
        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layout's button is an ordinary View, not a dialog button, so it does not
                // close the dialog by itself; dismiss must be called here before the next page
                // opens.
                alertDialog.dismiss();
                showConfigurePlaybackDialog(activity);
            }
        });

        // setView must come before show() for the custom layout to be used as the dialog's
        // content.
        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Same pattern as the network page: inflate the layout, attach one listener per box that
     * writes its key, load the stored values into the boxes, then show.
     */
    private static void showConfigurePlaybackDialog(final Activity activity) {
        final SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View v = inflater.inflate(R.layout.configure_playback_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.playback_config);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.ok);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showConfigureFileDialog(activity);
            }
        });

        // Keys written on this page are "continuous_play", "prompt_to_resume" and
        // "add_new_to_playlist", and each toggle is saved at once through the shared editor.
        final CheckBox continuousCheckBox = (CheckBox) v.findViewById(R.id.continuous_play_checkbox);
        continuousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("continuous_play", isChecked);
                editor.apply();
            }
        });

        final CheckBox promptCheckBox = (CheckBox) v.findViewById(R.id.prompt_to_resume);
        promptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("prompt_to_resume", isChecked);
                editor.apply();
            }
        });

        final CheckBox addNewCheckBox = (CheckBox) v.findViewById(R.id.add_new_episodes);
        addNewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("add_new_to_playlist", isChecked);
                editor.apply();
            }
        });

        // First-run defaults: continuous play off, prompt to resume on, add new episodes to the
        // playlist on. Because the listeners are already attached, a box whose layout state
        // differs from these stores the value on load.
        boolean continuousPlayEnabled = settings.getBoolean("continuous_play", false);
        boolean promptToResumeEnabled = settings.getBoolean("prompt_to_resume", true);
        boolean addToPlaylistOnDl = settings.getBoolean("add_new_to_playlist", true);

        // Each of the three if/else pairs below simply mirrors the loaded boolean into its
        // checkbox.
        if (continuousPlayEnabled) {
            continuousCheckBox.setChecked(true);
        } else {
            continuousCheckBox.setChecked(false);
        }

        if (promptToResumeEnabled) {
            promptCheckBox.setChecked(true);
        } else {
            promptCheckBox.setChecked(false);
        }

        if (addToPlaylistOnDl) {
            addNewCheckBox.setChecked(true);
        } else {
            addNewCheckBox.setChecked(false);
        }

        // The OK listener above captured alertDialog while it was still unshown; that works
        // because the same instance is the one shown here.
        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Has a single setting, "delete_after_key", which defaults to false, and the same
     * load-then-show order as the other pages.
     */
    private static void showConfigureFileDialog(final Activity activity) {
        final SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        View v = activity.getLayoutInflater().inflate(R.layout.configure_file_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.file_config);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.ok);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showConfigureUpdateDialog(activity);
            }
        });

        // Writes the new checked state and applies it right away, so the setting holds even if the
        // user never presses OK.
        final CheckBox deleteAfterCheckBox = (CheckBox) v.findViewById(R.id.delete_after);
        deleteAfterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("delete_after_key", isChecked);
                editor.apply();
            }
        });

        // With no stored value the box is set unchecked, so files are kept after listening unless
        // the user ticks it.
        boolean deleteAfterListening = settings.getBoolean("delete_after_key", false);

        if (deleteAfterListening) {
            deleteAfterCheckBox.setChecked(true);
        } else {
            deleteAfterCheckBox.setChecked(false);
        }

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Last settings page. Its OK leads to the closing configuration dialog instead of another
     * settings page.
     */
    private static void showConfigureUpdateDialog(final Activity activity) {
        final SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View v = inflater.inflate(R.layout.configure_update_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.update_config);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.ok);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showConfigureDoneDialog(activity);
            }
        });

        // Stores the update service switch under "enable_service_setting_key"; the two boxes below
        // cover the wifi-only and charging-only conditions with their own keys.
        final CheckBox enableUpdateServiceCheckBox = (CheckBox) v.findViewById(R.id.enable_service);
        enableUpdateServiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("enable_service_setting_key", isChecked);
                editor.apply();
            }
        });

        final CheckBox wifiUpdatesCheckBox = (CheckBox) v.findViewById(R.id.wifi_updates);
        wifiUpdatesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("update_only_on_wifi_key", isChecked);
                editor.apply();
            }
        });

        final CheckBox chargeUpdatesCheckBox = (CheckBox) v.findViewById(R.id.charge_updates);
        chargeUpdatesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("update_only_while_charging_key", isChecked);
                editor.apply();
            }
        });

        // The update service defaults to enabled, while both wifi-only and charging-only updates
        // default to off.
        boolean updateServiceEnabled = settings.getBoolean("enable_service_setting_key", true);

        if (updateServiceEnabled) {
            enableUpdateServiceCheckBox.setChecked(true);
        } else {
            enableUpdateServiceCheckBox.setChecked(false);
        }

        // Read separately from the other two keys, but from the same preferences, so its order
        // relative to them does not matter.
        boolean isUpdateOnWifiOnlyEnabled = settings.getBoolean("update_only_on_wifi_key", false);

        if (isUpdateOnWifiOnlyEnabled) {
            wifiUpdatesCheckBox.setChecked(true);
        } else {
            wifiUpdatesCheckBox.setChecked(false);
        }

        // As on every page, this read happens after the listener is attached, so a changed box
        // state writes this same value back.
        boolean isUpdateWhileChargingOnlyEnabled = settings.getBoolean("update_only_while_charging_key", false);

        if (isUpdateWhileChargingOnlyEnabled) {
            chargeUpdatesCheckBox.setChecked(true);
        } else {
            chargeUpdatesCheckBox.setChecked(false);
        }

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Closes the configuration part. Yes continues into the tutorial chain, and No recreates the
     * activity so it restarts with the saved settings.
     */
    private static void showConfigureDoneDialog(final Activity activity) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).create(); // Instantiate the displayed dialog

        alertDialog.setTitle(activity.getString(R.string.metapod_config_title));
        alertDialog.setIcon(R.drawable.metapod);
        alertDialog.setMessage(activity.getString(R.string.metapod_config_done));

        // BUTTON_POSITIVE and BUTTON_NEGATIVE are separate slots, so both buttons appear together.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tutorial dialog is opened before this one is dismissed; both are tied to the
                // same activity, so only the order on screen changes.
                showTutorialDialog(activity);
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // recreate() tears down and rebuilds the activity. Any start-up check of
                // "oobe_run" then sees it already set, because mark_oobe_complete ran when this
                // dialog was built.
                activity.recreate();
            }
        });

        // Runs as soon as this dialog is built, before the user answers. The flow counts as
        // finished even if the dialog is dismissed without choosing Yes or No.
        mark_oobe_complete(activity.getApplicationContext());

        alertDialog.show(); // display the dialog.
    }

    /* if a permission is denied, show this dialog */
    public static void showDenyDialog(final Activity activity, final boolean exit_app) {
        // Public and takes exit_app, which picks between a hard stop and a warning that lets the
        // flow continue.
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).create(); // Instantiate the displayed dialog

        alertDialog.setTitle("Metapod Permission Denial");
        // The two messages match the two outcomes of the button below: the exit text goes with
        // ending the process, and the warning text goes with returning to configuration.
        if (exit_app) {
            alertDialog.setMessage("Metapod cannot function if the permissions requested are denied. Please restart the app and permit all requested permissions.");
        } else {
            alertDialog.setMessage("Metapod may behave oddly if requested permissions are denied. You have been warned.");
        }

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                /* exit the app */
                if (exit_app) {
                    // Ends the whole process at once with status 1, so nothing after the dismiss
                    // gets to run.
                    System.exit(1);
                } else {
                    // Continuing without the permission re-enters the flow at the configuration
                    // intro, skipping the welcome and permission steps.
                    showConfigurationDialog(activity);
                }
            }
        });

        alertDialog.show(); // display the dialog.
    }

    /**
     * Public entry to the tutorial, also reached from the Yes button above. It always starts at
     * the navigation page.
     */
    public static void showTutorialDialog(final Activity activity) {
        showNavTutorialDialog(activity);
    }

    /**
     * First of six tutorial pages that share the layout "tutorial_dialog". Next moves to the
     * following page, and Quit (button2) just dismisses and ends the tutorial without recreating
     * the activity.
     */
    private static void showNavTutorialDialog(final Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.tutorial_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);

        /* set the message of the dialog */
        TextView messageTextView = (TextView) v.findViewById(R.id.message);

        titleTextView.setText(R.string.nav_tutorial);
        messageTextView.setText(R.string.nav_tutorial_text);

        ImageView image = (ImageView) v.findViewById(R.id.image);

        // Universal Image Loader keeps a single global instance, which must already have been
        // initialised elsewhere before displayImage can load anything.
        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        // cacheInMemory keeps the decoded bitmap in the memory cache for reuse, and
        // resetViewBeforeLoading clears the ImageView before the load starts.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        imageLoader.displayImage("drawable://" + R.drawable.tutorial_navigation, image, options);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.next);

        TextView details = (TextView) v.findViewById(R.id.details);

        // A resource string comes first, then hard-coded paragraphs, each separated by a blank
        // line ("\n\n"), so each tab description sits in its own block.
        String navInfo = activity.getString(R.string.podcast_list_wizard) +
                "Subscribe lets you add channel subscriptions.\n\n" +
                "Downloads shows you what and how fast episodes are downloading.\n\n" +
                "Playing shows your playlist and what's currently playing.";

        details.setText(navInfo);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showSubscribeTutorial(activity);
            }
        });

        // button2 is shown and given a label here, which suggests the layout does not display it
        // visible by default.
        Button quitButton = (Button) v.findViewById(R.id.button2);
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText(R.string.quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Quitting only closes this page; no later page is built and the activity is not
                // recreated.
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Second page; same build steps as the navigation page, with a different image and text, and
     * Next leads to the playing page.
     */
    private static void showSubscribeTutorial(final Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.tutorial_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);

        /* set the message of the dialog */
        TextView messageTextView = (TextView) v.findViewById(R.id.message);

        titleTextView.setText(R.string.sub_tutorial);
        messageTextView.setText(R.string.sub_tutorial_text);

        ImageView image = (ImageView) v.findViewById(R.id.image);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        imageLoader.displayImage("drawable://" + R.drawable.tutorial_subscribe, image, options);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.next);

        TextView details = (TextView) v.findViewById(R.id.details);

        // The resource string is followed by three paragraphs, and the last also ends with "\n\n",
        // leaving trailing blank space in the details view.
        String navInfo = activity.getString(R.string.search_wiz) +
                "The Top tab shows the top 50 podcast channels.\n\n" +
                "Browse lets you view top podcast channels in their categories.\n\n" +
                "Import lets you paste a feed URL or search for podcasts using a search engine.\n\n";

        details.setText(navInfo);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showPlayingTutorial(activity);
            }
        });

        Button quitButton = (Button) v.findViewById(R.id.button2);
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText(R.string.quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Third page; it covers the playing screen and hands off to a second page with the same title.
     */
    private static void showPlayingTutorial(final Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.tutorial_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);

        /* set the message of the dialog */
        TextView messageTextView = (TextView) v.findViewById(R.id.message);

        titleTextView.setText(R.string.playing_tutorial);
        messageTextView.setText(R.string.playing_tutorial_text);

        ImageView image = (ImageView) v.findViewById(R.id.image);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        imageLoader.displayImage("drawable://" + R.drawable.tutorial_playing, image, options);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.next);

        TextView details = (TextView) v.findViewById(R.id.details);

        // A single literal sentence pair with no resource prefix, unlike the first two pages.
        String navInfo = "The Playing tab shows you information on the currently playing podcast. Playlist displays your play queue.";

        details.setText(navInfo);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showPlayingTutorial2(activity);
            }
        });

        Button quitButton = (Button) v.findViewById(R.id.button2);
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText(R.string.quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Continues the playing topic. It reuses the playing_tutorial title and shows the menu image
     * instead.
     */
    private static void showPlayingTutorial2(final Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.tutorial_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);

        /* set the message of the dialog */
        TextView messageTextView = (TextView) v.findViewById(R.id.message);

        titleTextView.setText(R.string.playing_tutorial);
        // Blanks the message so the image and the details text carry this page.
        messageTextView.setText("");

        ImageView image = (ImageView) v.findViewById(R.id.image);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        // Loads a different drawable from the previous page; the same display options still clear
        // the view and cache the bitmap.
        imageLoader.displayImage("drawable://" + R.drawable.tutorial_playing_menu, image, options);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.next);

        TextView details = (TextView) v.findViewById(R.id.details);

        String navInfo = "Tap the orange bar to show a hidden menu.\n\n" +
                "The menu lets you sort your playlist and set options.";

        details.setText(navInfo);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showAppMenuTutorial(activity);
            }
        });

        Button quitButton = (Button) v.findViewById(R.id.button2);
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText(R.string.quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Fifth page; it leads on to the media controls page.
     */
    private static void showAppMenuTutorial(final Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.tutorial_dialog, null);

        /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);

        /* set the message of the dialog */
        TextView messageTextView = (TextView) v.findViewById(R.id.message);

        titleTextView.setText(R.string.app_menu_tutorial);
        messageTextView.setText(R.string.app_menu_tutorial_text);

        ImageView image = (ImageView) v.findViewById(R.id.image);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        imageLoader.displayImage("drawable://" + R.drawable.tutorial_app_menu, image, options);

        // This page sets no details text, so the details view shows whatever the layout gives it.
        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.next);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showMediaControlsTutorial(activity);
            }
        });

        Button quitButton = (Button) v.findViewById(R.id.button2);
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText(R.string.quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Last content page; its Next leads to the closing dialog instead of another image page.
     */
    private static void showMediaControlsTutorial(final Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.tutorial_dialog, null);

       /* set the title of the alert dialog */
        TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);

        /* set the message of the dialog */
        TextView messageTextView = (TextView) v.findViewById(R.id.message);

        titleTextView.setText(R.string.control_tutorials);
        messageTextView.setText(R.string.control_tutorials_text);

        ImageView image = (ImageView) v.findViewById(R.id.image);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        imageLoader.displayImage("drawable://" + R.drawable.tutorial_media_controls, image, options);

        Button okButton = (Button) v.findViewById(R.id.button1);
        okButton.setText(R.string.next);

        TextView details = (TextView) v.findViewById(R.id.details);

        // Hard-coded text set directly into the details view, with no resource lookup.
        String navInfo = "Use a pull-up action on the media controls to expose a hidden menu that lets you change playback speed and other settings.";

        details.setText(navInfo);

        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();

        /* wait for user to hit ok */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                showTutorialDoneDialog(activity);
            }
        });

        Button quitButton = (Button) v.findViewById(R.id.button2);
        quitButton.setVisibility(View.VISIBLE);
        quitButton.setText(R.string.quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(v);
        alertDialog.show();
    }

    /**
     * Plain message dialog that ends the tutorial; its one button is labelled with the "done"
     * string.
     */
    private static void showTutorialDoneDialog(final Activity activity) {
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).create(); // Instantiate the displayed dialog

        alertDialog.setTitle("Metapod Tutorial");
        alertDialog.setMessage(activity.getString(R.string.thats_it_wiz));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Rebuilds the activity after the tutorial, the same exit the No button
                        // uses in showConfigureDoneDialog.
                        activity.recreate();
                    }
                });

        alertDialog.show(); // display the dialog.
    }

    /**
     * Takes a Context, not an Activity, so it can be given the application context. It sets
     * "oobe_run" to true in the shared preferences file and queues the write with apply().
     */
    private static void mark_oobe_complete(Context context) {
        final SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("oobe_run", true);
        editor.apply();
    }
}
