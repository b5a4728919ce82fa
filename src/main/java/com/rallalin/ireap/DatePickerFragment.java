/*
 * Shows a date picker dialog that starts on a given date and reports the picked day back to the
 * host activity, along with the tag the dialog was shown under. The date also travels in the
 * fragment arguments, so a recreated fragment can rebuild it. Results reach the host only when it
 * implements DateSelectedListener.
 */
package com.rallalin.ireap;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateSelectedListener {
        void onDateSelected(Date date, String tag);
    }

    private DateSelectedListener listener;
    private String showTag = "";
    private Date initialDate;

    /**
     * Used by the fragment manager when it recreates the picker; the date comes back from the
     * arguments and the tag from the fragment.
     */
    public DatePickerFragment() {
    }

    /**
     * Keeps the date in a field and in the arguments bundle. After recreation only the bundle
     * remains.
     */
    public DatePickerFragment(Date initialDate) {
        this.initialDate = initialDate;
        Bundle args = new Bundle();
        args.putSerializable("initialDate", initialDate);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {

        // A host that does not implement the interface leaves listener null, and picked dates are
        // then dropped in onDateSet.
        if (activity instanceof DateSelectedListener) {
            listener = (DateSelectedListener) activity;
        }

        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedBundle) {

        final Calendar calendar = Calendar.getInstance();
        // A null field means the fragment came through the empty constructor. The date and the tag
        // are then restored from the arguments and from getTag.
        if (initialDate == null) {
            initialDate = (Date) getArguments().getSerializable("initialDate");
            showTag = getTag();
        }

        calendar.setTime(initialDate);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(),
                this, year, month, date);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int date) {

        if (listener != null) {

            // Starts from the current moment and overwrites only year, month and day, so the
            // result keeps the current time of day. month is zero-based, as in Calendar.
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, date);

            listener.onDateSelected(calendar.getTime(), showTag);

        }

    }

    @Override
    public void  onDetach() {
        // Cleared so a picked date is not delivered to an activity that has been detached.
        listener = null;
        super.onDetach();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Recorded before showing, so onDateSet can pass it back with the date.
        showTag = tag;
        super.show(manager, tag);
    }
}
