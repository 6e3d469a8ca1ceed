/*
 * Time picker dialog that opens at the stored reminder time, in 12- or 24-hour mode to match the
 * device setting. On confirmation it stores the choice as HH:mm and puts it on the host activity's
 * buttonSetTime.
 */
package reminders;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.rallefen.R;

import java.util.Locale;

import storage.DictionaryStore;

/**
 * Lets the user pick the reminder time. The chosen time is stored and shown on Settings' button;
 * Settings reschedules the reminder when it is left.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] time = ReminderScheduler.getReminderTime(requireContext()).split(":");
        return new TimePickerDialog(requireContext(), this, Integer.parseInt(time[0]), Integer.parseInt(time[1]),
                DateFormat.is24HourFormat(requireContext()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Zero padding keeps the value in the form getReminderTime's callers parse, so 6 and 45
        // become 06:45. Locale.US keeps the digits ASCII.
        String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
        DictionaryStore.insertOrUpdate(requireContext(), "notificationTime", time);
        // The host activity must contain buttonSetTime; otherwise findViewById returns null and
        // setText throws.
        Button buttonSetTime = requireActivity().findViewById(R.id.buttonSetTime);
        buttonSetTime.setText(time);
    }
}
