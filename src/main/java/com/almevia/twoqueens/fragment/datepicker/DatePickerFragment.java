package com.almevia.twoqueens.fragment.datepicker;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Lint's check for non-default fragment constructors is suppressed. The empty constructor leaves
 * listener null and year, month and day at -1 until onCreateDialog restores a recreated dialog.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment {

    public int year = -1, month = -1, day = -1;
    private DatePickerDialog.OnDateSetListener listener;

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // Month is zero-based, as Calendar gives it, so January is 0.
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        this.listener = listener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public DatePickerFragment() {
    }

    /**
     * Takes effect only if called before onCreateDialog builds the dialog.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system recreates takes its date back, and its listener from the page
        // that holds it.
        if (savedInstanceState != null) {
            setDate(savedInstanceState.getInt("year"), savedInstanceState.getInt("month"),
                    savedInstanceState.getInt("day"));
            if (listener == null && getParentFragment() instanceof DatePickerDialog.OnDateSetListener) {
                listener = (DatePickerDialog.OnDateSetListener) getParentFragment();
            }
        }
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
    }
}
