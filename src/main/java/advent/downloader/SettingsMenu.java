/*
 * Dialog for editing three preferences: the movie save directory, the picture save directory and a
 * picture count set with a seek bar. The fields are filled from the default SharedPreferences, and
 * Save writes all three back in one commit, then calls the listener's onSave and dismisses.
 * Tapping a directory field or its button opens the directory chooser for a result;
 * whichdirectoryselect records which field asked, and onActivityResult writes the chosen path into
 * that field only. The caller passes the context and listener through setArguments before show,
 * and dismissal is reported to the listener.
 */
package advent.downloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class SettingsMenu extends DialogFragment {

    /**
     * May be null; each call site checks it first.
     */
    Event listener;
    /**
     * 0 for the movie field, 1 for the picture field; set when the chooser opens and read in
     * onActivityResult, where any value other than 1 means the movie field.
     */
    int whichdirectoryselect;
    private Context context;

    /**
     * Returns this so it can be chained between new and show.
     */
    public SettingsMenu setArguments(Context context, Event listener) {
        this.context = context;
        this.listener = listener;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null)
            listener.onDismiss();
        super.onDismiss(dialog);
    }

    interface Event {
        void onSave();

        void onDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.action_settings);
        View v = inflater.inflate(R.layout.dialog_settings, null);
        final EditText text = v.findViewById(R.id.editdirectory);
        final EditText textpic = v.findViewById(R.id.editdirectorypictures);

        final SeekBar seekbar = v.findViewById(R.id.pictureseekBar);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
        // With nothing saved yet, the fields show the Movies and Pictures folders of external
        // storage.
        text.setText(defaultSharedPreferences.getString("savedirectory_movies", new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath()));
        textpic.setText(defaultSharedPreferences.getString("savedirectory_pictures", new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).getPath()));
        // The seek bar starts at 64 pictures
        int progress = defaultSharedPreferences.getInt("showpictures", 64);
        // The bar holds the amount above 64, e.g. a stored 100 sets progress 36, and Save writes
        // progress plus 64 back.
        seekbar.setProgress(progress - 64);

        final TextView t = v.findViewById(R.id.txtpictures);
        t.setText(String.format(getString(R.string.showpictures_spacetext), progress));
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user moves update the label; the starting value is already shown by the
                // setText above.
                if (fromUser)
                    t.setText(String.format(getString(R.string.showpictures_spacetext), progressValue + 64));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        v.findViewById(R.id.buttonCANCEL).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        v.findViewById(R.id.buttonSAVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance).edit();
                edit.putString("savedirectory_movies", text.getText().toString());

                edit.putString("savedirectory_pictures", textpic.getText().toString());
                edit.putInt("showpictures", seekbar.getProgress() + 64);
                // commit writes synchronously, so the values are stored before onSave runs.
                edit.commit();
                if (listener != null)
                    listener.onSave();
                dismiss();
            }
        });

        // Declared after the Save handler, so the listener used there is still the Event field;
        // from here on the name means this click listener.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.instance, DirectoryChooserActivity.class);

                // The chooser opens at the path now in the selected field, and a folder created in
                // it is named MyVideo by default.
                DirectoryChooserConfig.Builder config = DirectoryChooserConfig.builder().newDirectoryName("MyVideo");

                // Clicking either the button or the text field picks the same target field.
                if (view.getId() == R.id.buttondirchoose || view.getId() == R.id.editdirectory) {
                    whichdirectoryselect = 0;
                    intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config.initialDirectory(text.getText().toString()).build());
                } else if (view.getId() == R.id.buttondirchoosepictures || view.getId() == R.id.editdirectorypictures) {
                    whichdirectoryselect = 1;
                    intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config.initialDirectory(textpic.getText().toString()).build());
                }

                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, MainActivity.REQUEST_DIRECTORY);
            }
        };
        v.findViewById(R.id.buttondirchoose).setOnClickListener(listener);
        v.findViewById(R.id.buttondirchoosepictures).setOnClickListener(listener);
        v.findViewById(R.id.editdirectorypictures).setOnClickListener(listener);
        v.findViewById(R.id.editdirectory).setOnClickListener(listener);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.REQUEST_DIRECTORY) {
            // Only a selected directory that exists on disk is written back; a cancel or any other
            // result leaves both fields unchanged.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                String dir = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                Log.e("e", "Choose directory: " + dir);

                File f = new File(dir);
                if (f.exists()) {

                    View v = this.getView();
                    // getView is null once the dialog's view is gone, and the chosen path is then
                    // dropped.
                    if (v != null) {
                        if (whichdirectoryselect == 1) {
                            EditText editpicture = v.findViewById(R.id.editdirectorypictures);
                            editpicture.setText(dir);
                        } else {
                            EditText editmovie = v.findViewById(R.id.editdirectory);
                            editmovie.setText(dir);
                        }
                    }
                }
            }
        }
    }
}
