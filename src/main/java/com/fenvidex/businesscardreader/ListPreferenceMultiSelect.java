/*
 * Shows a multi-choice dialog built from the preference's entries, optionally narrowed by a
 * Filter. The boxes start ticked from the stored value, which parse splits on SEPARATOR. Each tick
 * is checked at once against minCount and maxCount, and it is undone with a toast when it breaks
 * them. On OK the ticked values are joined back into one string and saved if the change listener
 * accepts it. The shown lists and the checked array are rebuilt each time the dialog opens, and
 * both the click listener and onDialogClosed read them.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference of which several entries can be chosen; the value is the chosen entry values
 * joined by SEPARATOR. The count of chosen entries can be held between a minimum and a maximum.
 */
public class ListPreferenceMultiSelect extends ListPreference {
    /**
     * The pipe is a regex metacharacter, so parse escapes it before splitting; an entry value that
     * contains it would come back as several pieces.
     */
    public static final String SEPARATOR = "|";

    /**
     * Decides for each entry value whether it appears in the dialog; with no filter set, every
     * entry is shown.
     */
    public interface Filter {
        boolean isEntryVisible(CharSequence entryValue);
    }

    private Filter filter;
    /**
     * Together with maxCount this bounds the ticked count; the defaults 0 and Integer.MAX_VALUE
     * put no limit on it.
     */
    private int minCount = 0;
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Toast texts for the bounds; a null or empty message shows nothing, see toast.
     */
    private String minReachedMsg, minExceededMsg, maxReachedMsg, maxExceededMsg;
    private boolean closeActivityAfterDlg = false;
    /**
     * Entries and values left after filtering, index-aligned with checked, so a dialog position
     * maps back to its entry value.
     */
    private final List<CharSequence> shownEntries = new ArrayList<>();
    private final List<CharSequence> shownValues = new ArrayList<>();
    private boolean[] checked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setEntriesCountConstraint(int min, String minReached, String minExceeded, int max, String maxReached, String maxExceeded) {
        minCount = min;
        minReachedMsg = minReached;
        minExceededMsg = minExceeded;
        maxCount = max;
        maxReachedMsg = maxReached;
        maxExceededMsg = maxExceeded;
    }

    public void setCloseActivityAfterDlg(boolean close) {
        closeActivityAfterDlg = close;
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
    }

    public static List<String> parse(String value) {
        // Example: "English|German" gives [English, German], and null or "" gives an empty list;
        // without the backslash, split would read the bare pipe as a regex alternation of empty
        // patterns.
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split("\\" + SEPARATOR)));
    }

    private int countChecked() {
        int n = 0;
        for (boolean b : checked)
            if (b) n++;
        return n;
    }

    private void toast(String msg) {
        if (!TextUtils.isEmpty(msg))
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        shownEntries.clear();
        shownValues.clear();
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        // The loop runs over values and reads entries[i] at the same index, so entries must be at
        // least as long as values.
        for (int i = 0; i < values.length; i++)
            if (filter == null || filter.isEntryVisible(values[i])) {
                shownEntries.add(entries[i]);
                shownValues.add(values[i]);
            }
        List<String> chosen = parse(getValue());
        checked = new boolean[shownValues.size()];
        // A box is ticked when its value is in the stored list; stored values hidden by the filter
        // get no box.
        for (int i = 0; i < checked.length; i++)
            checked[i] = chosen.contains(shownValues.get(i).toString());
        builder.setMultiChoiceItems(shownEntries.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The click is applied first so that countChecked includes it, and the branches
                // below roll it back in both the array and the list view. Example: with maxCount 2
                // and two ticked, ticking a third gives count 3, so the box is cleared again and
                // maxExceededMsg is shown.
                checked[which] = isChecked;
                int count = countChecked();
                if (isChecked && count > maxCount) {
                    checked[which] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                    toast(maxExceededMsg);
                } else if (!isChecked && count < minCount) {
                    // Unticking below minCount ticks the box again, while reaching maxCount
                    // exactly only shows maxReachedMsg.
                    checked[which] = true;
                    ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                    toast(minReachedMsg);
                } else if (isChecked && count == maxCount)
                    toast(maxReachedMsg);
            }
        });
        // Both buttons report to this preference, whose dialog handling then calls onDialogClosed
        // with positiveResult true for OK.
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // checked is null when the dialog was never prepared, and nothing is saved then.
        if (positiveResult && checked != null) {
            StringBuilder value = new StringBuilder();
            // Joins the ticked values in display order, with no leading separator: ticking English
            // and French gives "English|French". Values hidden by the filter are not part of the
            // result.
            for (int i = 0; i < checked.length; i++)
                if (checked[i])
                    value.append(value.length() == 0 ? "" : SEPARATOR).append(shownValues.get(i));
            // Below minCount the stored value stays as it was; otherwise the change listener may
            // veto the new value before setValue stores it.
            if (countChecked() < minCount)
                toast(minExceededMsg);
            else if (callChangeListener(value.toString()))
                setValue(value.toString());
        }
        // Runs for OK and Cancel alike, closing the host only when this was requested and the
        // context is an Activity.
        if (closeActivityAfterDlg && getContext() instanceof Activity)
            ((Activity) getContext()).finish();
    }
}
