/*
 * List preference whose dialog previews each choice when it is tapped and saves the choice only on
 * the positive button. A tap on the entry value "vibrate" vibrates the device; any other value
 * plays a sound from the app's raw resources. The tapped entry value is kept in selected, which is
 * reset each time the dialog is built, so closing the dialog without confirming leaves the stored
 * value unchanged.
 */
package com.bridavik.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.bridavik.R;
import com.solronex.helper.UCLogger;

/**
 * Custom listpreference for ringtone selection activity 
 */
public class RingtoneSelectorPreference extends ListPreference {

    private static final String TAG = "RingtoneSelectorPreference";

    private CharSequence selected;


    public RingtoneSelectorPreference(Context context) {
        super(context);
    }

    public RingtoneSelectorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Cleared for each dialog so a choice previewed in an earlier dialog cannot be saved from
        // this one.
        selected = null;
        // Replaces the list set up by the superclass; the adapter shows the entries while the
        // click handler reads the entry values at the same index, so both arrays must be in the
        // same order.
        builder.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.select_dialog_singlechoice, getEntries()),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the row that is already selected does not replay the preview.
                        if(selected == null || !selected.equals(getEntryValues()[which])) {
                            selected = getEntryValues()[which];

                            if(selected.equals("vibrate"))
                                vibrate();
                            else
                                playRingtone(selected);
                        }
                    }
                });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is saved if no row was tapped.
                if(selected != null) {
                    setValue(selected.toString());
                }
            }
        });
    }

    /**
     * Plays ringtone through setting resource uri to it's raw folder
     * @param fileName
     */
    public void playRingtone(CharSequence fileName) {
        try {
            Uri playUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/" + fileName);
            // MediaPlayer.create returns null when the resource cannot be loaded; the resulting
            // exception is caught and logged below.
            MediaPlayer player = MediaPlayer.create(getContext(), playUri);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player when playback ends; each tap creates its own player.
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            UCLogger.e(TAG, "", e);
        }
    }

    public void vibrate() {
        Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Fixed vibration of 400 milliseconds.
        vibe.vibrate(400);
    }
}
