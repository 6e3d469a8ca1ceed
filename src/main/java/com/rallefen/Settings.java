/*
 * Settings screen that loads each stored preference into its control in onCreate and writes them
 * all back in saveSettings, which runs every time the screen pauses. All values are stored as
 * strings in DictionaryStore. The translation spinner is filled from the array returned by
 * VerseFetcher.getTranslations, and saving maps the selected position back into that same array,
 * so both steps depend on its order. A theme change relaunches MainActivity through an alarm and
 * ends the process.
 */
package com.rallefen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import reminders.ReminderScheduler;
import reminders.TimePickerFragment;
import storage.DictionaryStore;
import verses.VerseFetcher;

public class Settings extends AppCompatActivity {

    /**
     * Set first thing in onCreate, because both error paths log through it.
     */
    private FirebaseAnalytics analytics;

    /**
     * Writes every control's value and reschedules reminders. When the theme changed, it schedules
     * a relaunch and exits the process.
     */
    private void saveSettings() {
        // Save notifications
        CheckBox checkboxNotification = findViewById(R.id.checkBoxNotification);
        // Booleans are stored as the strings "true" and "false"; readers compare against these
        // strings.
        String enableNotifications = checkboxNotification.isChecked() ? "true" : "false";
        DictionaryStore.insertOrUpdate(this, "notificationEnabled", enableNotifications);

        // Save translations
        Spinner spinner = findViewById(R.id.spinnerTranslation);
        // The position indexes the translations array, so it only maps correctly when the spinner
        // was filled from that array in the same order, as onCreate does.
        int spinnerPosition = spinner.getSelectedItemPosition();
        try {
            JSONObject json = VerseFetcher.getTranslations(this);
            JSONArray translations = json.getJSONArray("translations");
            JSONObject translation = translations.getJSONObject(spinnerPosition);
            // The translation's seo value is stored, not its title or its list position.
            String translationSeo = translation.getString("seo");
            DictionaryStore.insertOrUpdate(this, "translation", translationSeo);
        } catch (Exception e) {
            e.printStackTrace();
            String exceptionMessage = e.toString();
            Bundle bundle = new Bundle();
            // The exception text is cut to at most 100 characters before it is logged.
            bundle.putString("dv_exception", exceptionMessage.substring(0, Math.min(exceptionMessage.length(), 100)));
            analytics.logEvent("save_translations_exception", bundle);
        }

        Spinner fontSizeSpinner = findViewById(R.id.spinnerFontSize);
        int fontSizeSpinnerPosition = fontSizeSpinner.getSelectedItemPosition();
        // Saved as the position string "0" to "4", which MainActivity.onStart maps to a text size.
        DictionaryStore.insertOrUpdate(this, "fontsize", Integer.toString(fontSizeSpinnerPosition));

        CheckBox lightThemeCheckBox = findViewById(R.id.checkBoxLightTheme);
        // Read before the new value is written, so the comparison after saving can detect a theme
        // change.
        String currentTheme = DictionaryStore.getValue(this, "lightThemeEnabled");
        String newTheme = lightThemeCheckBox.isChecked() ? "true" : "false";
        DictionaryStore.insertOrUpdate(this, "lightThemeEnabled", newTheme);

        SeekBar transparencySeekBar = findViewById(R.id.seekBarTransparency);
        // The seek bar's maximum is 100, so the stored value is a percentage from 0 to 100.
        DictionaryStore.insertOrUpdate(this, "transparency", Integer.toString(transparencySeekBar.getProgress()));

        CheckBox widgetOpenButtonCheckBox = findViewById(R.id.checkBoxWidgetOpensWebsite);
        String newWidgetOpenButton = widgetOpenButtonCheckBox.isChecked() ? "true" : "false";
        DictionaryStore.insertOrUpdate(this, "widgetOpensWebsite", newWidgetOpenButton);


        // Reset the notification date so the notification is shown again
        DictionaryStore.insertOrUpdate(this, "notificationDate", "");

        // Rescheduled after every save, since the notification settings or the cleared
        // notification date may have changed.
        ReminderScheduler.scheduleAlarm(Settings.this);
        ReminderScheduler.scheduleNextReminder(Settings.this);

        String savedTheme = DictionaryStore.getValue(this, "lightThemeEnabled");
        if(!currentTheme.equals(savedTheme)) {
            // restart the app so the new theme is applied
            Intent restartIntent = new Intent(this, MainActivity.class);
            // PendingIntents are matched by request code and intent; FLAG_CANCEL_CURRENT replaces
            // an earlier restart intent that matches.
            int restartRequestCode = 123456;
            PendingIntent restartPendingIntent = PendingIntent.getActivity(this, restartRequestCode, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms from now and relaunches MainActivity after the process has
            // exited.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartPendingIntent);
            // Because this runs inside onPause, super.onPause is not reached when the theme
            // changes.
            System.exit(0);
        }
    }

    public void buttonSetTimeClicked(View view) {
        if (view != null) {
            // The dialog is shown under the tag "TimePicker".
            new TimePickerFragment().show(getSupportFragmentManager(), "TimePicker");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        // The theme must be set before setContentView, or the layout is inflated with the default
        // theme.
        if (DictionaryStore.getValue(this, "lightThemeEnabled").equals("true")) {
            setTheme(R.style.AppLightTheme);
        }
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.topBar);
        if (DictionaryStore.getValue(this, "lightThemeEnabled").equals("true")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        }
        setSupportActionBar(toolbar);

        try {
            // requireNonNull throws when there is no action bar, and the catch below skips both
            // calls.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException e) {
            // no action bar available, nothing to configure
        }

        //Get notifications setting
        String enableNotification = DictionaryStore.getValue(this, "notificationEnabled");
        CheckBox checkboxNotification = findViewById(R.id.checkBoxNotification);
        // Anything other than the string "false", including an empty value, shows notifications as
        // enabled.
        checkboxNotification.setChecked(!enableNotification.equals("false"));

        Button buttonSetTime = findViewById(R.id.buttonSetTime);
        buttonSetTime.setText(ReminderScheduler.getReminderTime(this));

        // Set translations
        Spinner spinner = findViewById(R.id.spinnerTranslation);
        // Titles are added in array order, which saveSettings relies on to map a position back to
        // an entry.
        List<String> list = new ArrayList<String>();
        try {
            JSONObject json = VerseFetcher.getTranslations(this);
            JSONArray translations = json.getJSONArray("translations");

            for (int i = 0; i < translations.length(); ++i) {
                JSONObject translation = translations.getJSONObject(i);
                String title = translation.getString("title");
                list.add(title);
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,   android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            String storedTranslation = DictionaryStore.getValue(this, "translation");
            for (int i = 0; i < translations.length(); ++i) {
                JSONObject translation = translations.getJSONObject(i);
                // A stored value that matches an entry's language selects that language's entry
                // flagged isDefault, and a stored seo value selects its own entry; when several
                // entries match, the last match in the array wins.
                if (translation.getBoolean("isDefault") && storedTranslation.equals(translation.getString("language"))) {
                    spinner.setSelection(i);
                }
                if (storedTranslation.equals(translation.getString("seo"))) {
                    spinner.setSelection(i);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            String exceptionMessage = e.toString();
            Bundle bundle = new Bundle();
            bundle.putString("dv_exception", exceptionMessage.substring(0, Math.min(exceptionMessage.length(), 100)));
            analytics.logEvent("load_translations_exception", bundle);
        }

        Spinner fontSizeSpinner = findViewById(R.id.spinnerFontSize);
        ArrayAdapter<CharSequence> fontSizeAdapter = ArrayAdapter.createFromResource(this, R.array.fontsizes, android.R.layout.simple_spinner_item);
        fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSizeSpinner.setAdapter(fontSizeAdapter);

        String fontSize = DictionaryStore.getValue(this,"fontsize");
        // An empty or unknown value falls through to default and selects position 1, matching the
        // 22 sp default used by MainActivity.
        switch (fontSize) {
            case "0":
                fontSizeSpinner.setSelection(0);
                break;
            case "1":
            default:
                fontSizeSpinner.setSelection(1);
                break;
            case "2":
                fontSizeSpinner.setSelection(2);
                break;
            case "3":
                fontSizeSpinner.setSelection(3);
                break;
            case "4":
                fontSizeSpinner.setSelection(4);
                break;
        }

        CheckBox checkboxLightTheme = findViewById(R.id.checkBoxLightTheme);
        checkboxLightTheme.setChecked(DictionaryStore.getValue(this, "lightThemeEnabled").equals("true"));

        SeekBar transparencySeekBar = findViewById(R.id.seekBarTransparency);
        CheckBox checkBoxWidgetOpensWebsite = findViewById(R.id.checkBoxWidgetOpensWebsite);
        // The box is checked unless the stored value is exactly "false", matching the test in
        // UpdateWidgetService.
        checkBoxWidgetOpensWebsite.setChecked(!DictionaryStore.getValue(this, "widgetOpensWebsite").equals("false"));

        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView textView = findViewById(R.id.textViewTransparency);
                // The label shows the resource text followed by the live percentage, e.g. "<label>
                // (45%):" while dragging.
                textView.setText(MessageFormat.format("{0} ({1}%):", getResources().getString(R.string.settings_transparency), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 70 is used when the stored value is missing, empty or not a number.
        int progress = 70;
        try {
            progress = Integer.parseInt(DictionaryStore.getValue(this, "transparency"));
        } catch (NumberFormatException ignored) {
        }
        TextView textView = findViewById(R.id.textViewTransparency);
        // The label is set directly here because setProgress below only calls the listener when
        // the progress actually changes.
        textView.setText(MessageFormat.format("{0} ({1}%):", getResources().getString(R.string.settings_transparency), progress));

        transparencySeekBar.setMax(0);
        // The range is set to 0 to 100 before the progress, so a stored value up to 100 is not
        // clamped by a smaller maximum.
        transparencySeekBar.setMax(100);
        transparencySeekBar.setProgress(progress);
    }

    @Override
    public void onPause() {
        // Saving on every pause means leaving the screen by any route stores the current values,
        // and a theme change restarts the app from here.
        saveSettings();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
