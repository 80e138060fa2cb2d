package com.selrovik.foodcare;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.foodcare.activity.WeightLogsActivity_;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: weight logs listed with date, weight and BMI; add, update and delete. */
@RunWith(RobolectricTestRunner.class)
public class WeightLogsJobTest extends AppTest {

    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(text(list.getChildAt(i)).replace('\n', ' ')).append('|');
        }
        return sb.toString();
    }

    static void waitForRows(WeightLogsActivity_ logs, final String expected) {
        final ListView list = (ListView) logs.findViewById(R.id.listViewWeightLogs);
        waitUntil(() -> rows(list).equals(expected));
    }

    /** Lets the dialog's click run, then waits for the background work without running the main looper. */
    static void waitForBackgroundWork() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        for (int done = 0; done < 2; done = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? done + 1 : 0) {
            Thread.sleep(20);
        }
    }

    @Test
    public void addUpdateAndDeleteLogs() throws InterruptedException {
        signInNewUser();
        final WeightLogsActivity_ logs = Robolectric.buildActivity(WeightLogsActivity_.class).setup().get();
        waitForRows(logs, "");

        // New: empty weight is refused, the date comes from the picker.
        logs.findViewById(R.id.buttonNew).performClick();
        AlertDialog entry = waitForDialog();
        EditText weight = (EditText) entry.findViewById(R.id.editTextWeight);
        entry.findViewById(R.id.buttonAddWeight).performClick();
        assertEquals("Weight is empty", String.valueOf(weight.getError()));
        assertTrue(entry.isShowing());
        entry.findViewById(R.id.textViewDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView date = (TextView) entry.findViewById(R.id.textViewDate);
        waitUntil(() -> date.getText().toString().equals("03/05/2024"));
        weight.setText("150");
        entry.findViewById(R.id.buttonAddWeight).performClick();
        // Height 65 inches: BMI 25.0 at 150 lbs.
        waitForRows(logs, "03/05/2024 Weight 150 BMI 25.0 Delete |");
        screenshot(logs, "weight-logs");

        // A tap on a log opens it for update.
        ListView list = (ListView) logs.findViewById(R.id.listViewWeightLogs);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog update = waitForDialog();
        assertTrue(update != entry);
        TextView button = (TextView) update.findViewById(R.id.buttonAddWeight);
        assertEquals("UPDATE WEIGHT LOG", button.getText().toString());
        assertEquals("03/05/2024", ((TextView) update.findViewById(R.id.textViewDate)).getText().toString());
        EditText updateWeight = (EditText) update.findViewById(R.id.editTextWeight);
        assertEquals("150", updateWeight.getText().toString());
        updateWeight.setText("130");
        button.performClick();
        waitForRows(logs, "03/05/2024 Weight 130 BMI 21.6 Delete |");

        // The server refuses a weight out of range: the add error dialog.
        logs.findViewById(R.id.buttonNew).performClick();
        AlertDialog bad = waitForDialog();
        ((EditText) bad.findViewById(R.id.editTextWeight)).setText("10");
        bad.findViewById(R.id.buttonAddWeight).performClick();
        waitUntil(() -> dialogText(waitForDialog()).contains("Cannot log new weight log"));
        waitForRows(logs, "03/05/2024 Weight 130 BMI 21.6 Delete |");

        // Delete asks first: No keeps the log, Yes removes it.
        list.getChildAt(0).findViewById(R.id.imgBtDelete).performClick();
        AlertDialog confirm = waitForDialog();
        assertEquals("Confirm Delete Do you want to delete this weight log?", dialogText(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForRows(logs, "03/05/2024 Weight 130 BMI 21.6 Delete |");
        // A refused update lifts the waiting overlay too.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog refused = waitForDialog();
        ((EditText) refused.findViewById(R.id.editTextWeight)).setText("10");
        refused.findViewById(R.id.buttonAddWeight).performClick();
        waitForBackgroundWork();
        // ...and the log keeps its saved weight when the rows are drawn again.
        list.invalidateViews();
        waitForRows(logs, "03/05/2024 Weight 130 BMI 21.6 Delete |");
        list.getChildAt(0).findViewById(R.id.imgBtDelete).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload's rows reach the list only with their notice: none is counted before it.
        waitForBackgroundWork();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitForRows(logs, "");
        waitUntil(() -> logs.findViewById(R.id.viewLoading) == null);
    }
}
