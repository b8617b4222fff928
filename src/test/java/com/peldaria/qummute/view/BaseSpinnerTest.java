package com.peldaria.qummute.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 The rule BaseSpinner carries: a selection the code makes (setSelection) is not reported as the user's;
 a row the user picks from the list they opened by touching the spinner is.
*/
@RunWith(RobolectricTestRunner.class)
public class BaseSpinnerTest {

    private BaseSpinner mSpinner;
    /**
     * One entry per onItemSelected call, holding what userMadeSelection() said at that moment.
     */
    private final List<Boolean> mUserMadeSelections = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        mSpinner = new BaseSpinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                new String[] {"Select", "Bike", "Bus", "Walk"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mUserMadeSelections.add(mSpinner.userMadeSelection());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        activity.setContentView(mSpinner);
        // Lays the spinner out, which selects row 0 and reports it.
        shadowOf(Looper.getMainLooper()).idle();

        //The adapter's first row, selected when the spinner is laid out, is the code's.
        assertReported(false);
    }

    @Test
    public void selectionByCodeIsNotTheUsers() {
        mSpinner.setSelection(2);
        // The selection is reported from the main looper, so that work is run before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, mSpinner.getSelectedItemPosition());
        assertReported(false);
    }

    @Test
    public void rowPickedByUserIsTheUsers() throws Exception {
        //The user touches the spinner: its list opens; they pick "Walk".
        assertTrue(mSpinner.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = openList();
        // Position 3 is "Walk"; no row view is needed for the click.
        list.performItemClick(null, 3, list.getAdapter().getItemId(3));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Walk", mSpinner.getSelectedItem());
        assertReported(true);

        //What the code selects afterwards is again the code's.
        mSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, mSpinner.getSelectedItemPosition());
        assertReported(false);
    }

    //The listener was told of the selection, and each time userMadeSelection() said userMade.
    private void assertReported(boolean userMade) {
        assertFalse(mUserMadeSelections.isEmpty());
        // Every report must equal userMade. A mix of true and false makes a two-element set and
        // fails.
        assertEquals(Collections.singleton(userMade), new HashSet<>(mUserMadeSelections));
        // Cleared so the next check sees only later reports.
        mUserMadeSelections.clear();
    }

    //The list the spinner opened (AppCompatSpinner keeps its drop-down popup in a private field).
    private ListView openList() throws Exception {
        // The cast holds only for the drop-down popup; a spinner in dialog mode would fail here.
        Field popupField = AppCompatSpinner.class.getDeclaredField("mPopup");
        popupField.setAccessible(true);
        ListPopupWindow popup = (ListPopupWindow)popupField.get(mSpinner);
        // The list view exists only while the popup is showing.
        assertTrue(popup.isShowing());

        return popup.getListView();
    }
}
