/*
 * Builds a settings screen with a playback-speed seekbar and two checkboxes, each bound to a key
 * in the "metapod_settings" shared preferences. onCreateView copies the stored values into the
 * widgets and then attaches listeners that write each change back. The speed is stored as a whole
 * percentage and is also passed to Utils.updatePlaybackSpeed as a factor. A local broadcast with
 * action "advctrl_update_settings" makes the fragment re-read both checkbox keys, so a component
 * that edits them elsewhere can refresh this view. The receiver is registered in onCreateView and
 * removed in onDestroyView.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class AdvControlFragment extends Fragment {

    private static final String TAG = "AdvControlFrag";
    /**
     * Kept as fields so the broadcast receiver can reach the checkboxes after onCreateView
     * returns; each stays null when the layout lacks that view.
     */
    private CheckBox continuousPlayCheckBox;
    private CheckBox deleteAfterCheckBox;

    public AdvControlFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        SharedPreferences settings;
        // Every read and write in this class uses this same file name.
        settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

        view = inflater.inflate(R.layout.advcontrol_fragment,container, false);

        DiscreteSeekBar playback_speed_seekbar = view.findViewById(R.id.playback_speed_seekbar);
        // On earlier versions the bar is only made invisible and no listener is attached, so the
        // stored speed is neither shown nor changed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int playback_speed;
            // With no saved value the bar starts at 100, which is normal speed (1.0x).
            playback_speed = settings.getInt("playback_speed", 100);
            // The bubble shows the raw progress with a percent sign, e.g. 150 becomes "150%".
            playback_speed_seekbar.setIndicatorFormatter("%d%%");
            // The allowed range is 50 to 200 percent, so the stored speed can be 0.5x to 2.0x. It
            // is set before the progress, which the bar keeps within its range.
            playback_speed_seekbar.setMax(200);
            playback_speed_seekbar.setMin(50);
            playback_speed_seekbar.setProgress(playback_speed);
            // An identity transform, so the indicator value equals the stored percentage.
            playback_speed_seekbar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    return value;
                }

            });
            // Progress changes while dragging are only logged; nothing is stored until the touch
            // ends.
            playback_speed_seekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
                    Log.e(TAG, "progress changed fromUser=" + fromUser + " progress=" + progress);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                    // Saving only on release avoids a preference write and a speed update for
                    // every step of a drag.
                    int new_speed = discreteSeekBar.getProgress();
                    // When the user stops the seekbar, store and apply the new speed (API M and later)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        SharedPreferences set;
                        set = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = set.edit();
                        editor.putInt("playback_speed", new_speed);
                        editor.apply();
                        // The cast comes before the division so the fraction survives: 150 gives
                        // 1.5f, where integer division would give 1.
                        Utils.updatePlaybackSpeed(getContext(), (float) new_speed / 100);
                    } else {
                        Toast.makeText(getActivity(),
                                "This feature is only available in Android M and later.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // if Pre M hide this
            playback_speed_seekbar.setVisibility(View.INVISIBLE);
        }

        // Get CheckBox and set values to what is in preferences
        continuousPlayCheckBox = view.findViewById(R.id.continuous_play_checkbox);
        // The value falls back to false (unchecked) when the key has never been written.
        boolean continuous_play_state = settings.getBoolean("continuous_play", false);
        // The stored state is applied and the listener attached only when the layout contains this
        // checkbox.
        if(continuousPlayCheckBox!=null) {
            if (continuous_play_state == false) {
                continuousPlayCheckBox.setChecked(false);
            } else {
                continuousPlayCheckBox.setChecked(true);
            }

            // The listener is attached after setChecked, so restoring the saved state does not
            // trigger a write back to preferences.
            continuousPlayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getActivity() is null once the fragment is detached; a change arriving then
                    // is dropped, not stored.
                    Activity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences settings;
                        settings = activity.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (isChecked) {
                            Log.i(TAG, "continuous_play <-- true");
                            editor.putBoolean("continuous_play", true);
                        } else {
                            Log.i(TAG, "continuous_play <-- false");
                            editor.putBoolean("continuous_play", false);
                        }
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                    }
                }
            });
        }

        // Get CheckBox and set values to what is in preferences
        deleteAfterCheckBox = view.findViewById(R.id.delete_after_checkbox);
        // Same pattern as continuous play, under the key "delete_after_key", defaulting to false.
        boolean delete_after_state = settings.getBoolean("delete_after_key", false);
        if(deleteAfterCheckBox!=null) {
            if (delete_after_state == false) {
                deleteAfterCheckBox.setChecked(false);
            } else {
                deleteAfterCheckBox.setChecked(true);
            }

            // Attached after the initial setChecked for the same reason as the continuous-play
            // listener.
            deleteAfterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences settings;
                        settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (isChecked) {
                            Log.i(TAG, "delete_after_key <-- true");
                            editor.putBoolean("delete_after_key", true);
                        } else {
                            Log.i(TAG, "delete_after_key <-- false");
                            editor.putBoolean("delete_after_key", false);
                        }
                        editor.apply();
                    }
                }
            });
        }

        // set up broadcast receiver for when preferences updated; onDestroyView unregisters it
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mSettingsChanged, new IntentFilter("advctrl_update_settings"));


        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; without it the receiver would outlive this
        // view and keep calling setChecked on its checkboxes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSettingsChanged);
        super.onDestroyView();
    }

    /**
     * Re-reads both checkbox keys and applies them. A box that actually changes here fires its own
     * listener, which writes back the value just read, so the stored preferences stay the same.
     */
    private final BroadcastReceiver mSettingsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the receiver's context instead of getActivity(), so preferences can be read
            // even when the fragment has no activity.
            SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            boolean continuous_play_state = settings.getBoolean("continuous_play", false);
            if (continuousPlayCheckBox != null) {
                if (continuous_play_state == false) {
                    continuousPlayCheckBox.setChecked(false);
                } else {
                    continuousPlayCheckBox.setChecked(true);
                }
            }

            boolean delete_after_state = settings.getBoolean("delete_after_key", false);
            if (deleteAfterCheckBox != null) {
                if (delete_after_state == false) {
                    deleteAfterCheckBox.setChecked(false);
                } else {
                    deleteAfterCheckBox.setChecked(true);
                }
            }
        }
    };
}
