/*
 * Robolectric tests of the Settings screen. They check that it shows stored values, saves every
 * control when paused, handles a theme change by scheduling a restart of MainActivity and exiting
 * the process, and stores a time picked in the dialog. setUp stores values that differ from the
 * defaults: notifications off, kjv, font size 3, dark theme, 40 percent transparency and the
 * widget not opening the website. That way the tests can tell the shown values were read from the
 * store.
 */
package com.rallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import storage.DictionaryStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.installWorkManager(context);
        // Notifications off keeps leaving Settings from posting a reminder during these tests.
        DictionaryStore.insertOrUpdate(context, "notificationEnabled", "false");
        DictionaryStore.insertOrUpdate(context, "translation", "kjv");
        DictionaryStore.insertOrUpdate(context, "fontsize", "3");
        // The theme matches its current state, so only the theme test triggers the process exit.
        DictionaryStore.insertOrUpdate(context, "lightThemeEnabled", "false");
        DictionaryStore.insertOrUpdate(context, "transparency", "40");
        DictionaryStore.insertOrUpdate(context, "widgetOpensWebsite", "false");
    }

    @Test
    public void showsTheStoredValuesAndSavesThemAllWhenLeft() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        CheckBox notification = settings.findViewById(R.id.checkBoxNotification);
        Spinner translation = settings.findViewById(R.id.spinnerTranslation);
        Spinner fontSize = settings.findViewById(R.id.spinnerFontSize);
        SeekBar transparency = settings.findViewById(R.id.seekBarTransparency);
        CheckBox widgetOpensWebsite = settings.findViewById(R.id.checkBoxWidgetOpensWebsite);

        assertFalse(notification.isChecked());
        // No notificationTime is stored, so the 08:00 default from getReminderTime is shown.
        assertEquals("08:00", ((Button) settings.findViewById(R.id.buttonSetTime)).getText().toString());
        // kjv sits at position 1 of the translation spinner and niv at position 0.
        assertEquals(1, translation.getSelectedItemPosition());
        assertEquals(3, fontSize.getSelectedItemPosition());
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxLightTheme)).isChecked());
        assertEquals(40, transparency.getProgress());
        // The label puts the current percentage into its text.
        assertEquals("Widget transparency (40%):", ((TextView) settings.findViewById(R.id.textViewTransparency)).getText().toString());
        assertFalse(widgetOpensWebsite.isChecked());

        // Every control changes except the theme, since a theme change ends the process, as the
        // next test shows.
        notification.setChecked(true);
        translation.setSelection(0);
        fontSize.setSelection(0);
        transparency.setProgress(90);
        widgetOpensWebsite.setChecked(true);
        // Pausing saves every control's state to the store.
        controller.pause();

        assertEquals("true", DictionaryStore.getValue(context, "notificationEnabled"));
        assertEquals("niv", DictionaryStore.getValue(context, "translation"));
        assertEquals("0", DictionaryStore.getValue(context, "fontsize"));
        // The theme was left untouched and stays false.
        assertEquals("false", DictionaryStore.getValue(context, "lightThemeEnabled"));
        assertEquals("90", DictionaryStore.getValue(context, "transparency"));
        assertEquals("true", DictionaryStore.getValue(context, "widgetOpensWebsite"));
    }

    @Test
    public void themeChangeSchedulesTheRestartAndEndsTheProcess() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        ((CheckBox) controller.get().findViewById(R.id.checkBoxLightTheme)).setChecked(true);

        // An array, so the anonymous class can write to it; -1 means no exit was tried.
        int[] exitStatus = {-1};
        // Kept so that finally puts it back, and later tests run without the exit hook.
        SecurityManager previous = System.getSecurityManager();
        // Keeps the test JVM alive: the exit that ends the app's process is refused and noted.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so only the exit is intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Refusing the exit throws out of pause. The catch below expects this and swallows
                // it, and the status is noted first.
                throw new SecurityException("exit");
            }
        });
        try {
            // The exit happens inside pause, after the theme is saved and the restart is armed.
            controller.pause();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }

        // 0 is the status the app passed to exit.
        assertEquals(0, exitStatus[0]);
        assertEquals("true", DictionaryStore.getValue(context, "lightThemeEnabled"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean restart = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // isActivity skips broadcast alarms such as the reminder. The match needs an activity
            // PendingIntent aimed at MainActivity.
            restart |= alarm.operation != null && alarm.operation.isActivity()
                    && MainActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(restart);
    }

    @Test
    public void timePickerStoresTheChosenTimeAndShowsItOnTheButton() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Button button = settings.findViewById(R.id.buttonSetTime);

        button.performClick();
        // The click posts the dialog's show; idling runs it, so getLatestDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(6, 45);
        // The positive button calls onTimeSet with the time set just above.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Zero padding turns 6:45 into 06:45, the same value the button shows.
        assertEquals("06:45", DictionaryStore.getValue(context, "notificationTime"));
        assertEquals("06:45", button.getText().toString());
    }
}
