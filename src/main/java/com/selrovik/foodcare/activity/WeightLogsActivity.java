/*
 * Lists the user's weight logs from the server and lets the user add, edit and delete them. load
 * fetches the list in the background with the stored auth token, turns each date into
 * month/day/year and hands the list to show on the UI thread. A row click opens the entry dialog
 * filled with that log, the new button opens it empty, and a row's delete icon asks for
 * confirmation first. createWeightLog, update and delete each call the server and then run load
 * again on success, so the list on screen always comes from a fresh fetch.
 */
package com.selrovik.foodcare.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.ConnectionInterface.WeightLog;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.util.Util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.louislam.android.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity
public class WeightLogsActivity extends BaseActivity {


    @ViewById(R.id.listViewWeightLogs)
    ListView mLvWeightLogs;
    @ViewById(R.id.buttonNew)
    Button mBtNew;

    /**
     * Set only by show, so it is null until the first load finishes; the adapter and the row-click
     * handler read it by position.
     */
    List<WeightLog> mLWeightLogs;
    WeightLogAdapter mAdapter;
    /**
     * The current entry dialog. Its button handler cancels it through this field, and each call to
     * initAddWeightLogDialog replaces it.
     */
    AlertDialog mDialogAdd;

    /**
     * ORIGIN_FORMAT is the server date form read in load, MD_FORMAT is the form used on screen and
     * in the dialog, and DM_FORMAT is the form of logged_at in a new-log request.
     */
    public static final String ORIGIN_FORMAT = "yyyy-MM-dd";
    public static final String MD_FORMAT = "MM/dd/yyyy";
    public static final String DM_FORMAT = "dd/MM/yyyy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_logs);
        setActionbarTitle(getString(R.string.weight_log_title));
        // load runs in the background, and show uses the list view that the setContentView call
        // just above has already injected.
        load();
    }

    class WeightLogAdapter extends BaseAdapter {


        @Override
        public int getCount() {return mLWeightLogs.size();}

        @Override
        public Object getItem(int position) {
            return mLWeightLogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final WeightLog weightLog = (WeightLog)getItem(position);
            View view = convertView;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.weight_logs_list_item, parent, false);
            }

            TextView txtDate = (TextView)view.findViewById(R.id.textViewDate);
            txtDate.setText(weightLog.logged_at);
            TextView weight = (TextView)view.findViewById(R.id.textViewWeight);
            // Weight is shown as an int and bmi in Java's default float text, so 22.5f shows as
            // "22.5".
            weight.setText(Integer.toString(weightLog.weight));
            TextView bmi = (TextView)view.findViewById(R.id.textViewBMI);
            bmi.setText(Float.toString(weightLog.bmi));
            View del = view.findViewById(R.id.imgBtDelete);
            // The listener is set on every bind so it captures the log at the current position,
            // not a log this recycled view showed before.
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlBuilder = new AlertDialog.Builder(WeightLogsActivity.this);
                    mAlBuilder.setTitle(R.string.update_delete_confirm)
                            .setMessage(getString(R.string.update_delete_confirm_head) + " weight log?")
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // delete runs in the background, so the dialog returns at
                                    // once.
                                    delete(weightLog);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            });

            return view;
        }
    }

    @AfterViews
    void afterViews() {
        // A row click opens the dialog in edit mode for the log at that position.
        mLvWeightLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                initAddWeightLogDialog(mLWeightLogs.get(position));
            }
        });
    }



    @Click(R.id.buttonNew)
    void onBtnNewClick() {
        initAddWeightLogDialog(null);
    }

    /**
     * Builds and shows the entry dialog: a null weightLog means a new entry, otherwise the fields
     * start from that log and the button sends an update. The chosen date lives in calendar and in
     * txtDate's text, and the button handler reads it back from the text.
     */
    void initAddWeightLogDialog(final WeightLog weightLog) {
        View view = getLayoutInflater().inflate(R.layout.dialog_new_weight, null);
        final EditText weight = (EditText)view.findViewById(R.id.editTextWeight);
        String sCurrentDate;
        final Calendar calendar = Calendar.getInstance();
        final TextView txtDate = (TextView)view.findViewById(R.id.textViewDate);
        txtDate.setClickable(true);
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at calendar's date, which is today until a date is picked in
                // this dialog, edit mode included. Picking a date clears calendar and sets only
                // year, month and day, so its time fields are zero.
                DatePickerDialog dialog = new DatePickerDialog(WeightLogsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.clear();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String tempDate = Util.stringFromDate(calendar.getTime(), MD_FORMAT);
                        txtDate.setText(tempDate);
                    }
                }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                dialog.show();
            }
        });

        final Button btnAdd = (Button)view.findViewById(R.id.buttonAddWeight);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty weight is rejected here; the dialog stays open with the error
                // shown.
                if (weight.getText().toString().equals("")) {
                    weight.setError("Weight is empty");
                    weight.requestFocus();
                } else {
                    // The dialog closes before the request starts, and a failed request does not
                    // reopen it.
                    mDialogAdd.cancel();
                    if (weightLog == null) {
                        Date d = Util.dateFromString(txtDate.getText().toString(), MD_FORMAT);
                        // The JSON is built by hand: the date goes from MD_FORMAT to DM_FORMAT and
                        // the weight is sent as a quoted string.
                        String data = String.format("{\"logged_at\":\"%s\",\"weight\":\"%s\"}", Util.stringFromDate(d, DM_FORMAT), weight.getText().toString());
                        createWeightLog(data);
                    } else {
                        // The shown log changes only when the reload after a saved update brings it.
                        WeightLog edited = WeightLog.cloneWeightLog(weightLog);
                        // The weight is parsed as an int, and the date stays in MD_FORMAT for
                        // update to convert.
                        edited.weight = Integer.valueOf(weight.getText().toString());
                        Date tempDate = Util.dateFromString(txtDate.getText().toString(), MD_FORMAT);
                        edited.logged_at = Util.stringFromDate(tempDate, MD_FORMAT);
                        update(edited);
                    }
                }
            }
        });

        if (weightLog == null) {
            sCurrentDate = Util.stringFromDate(new Date(), MD_FORMAT);

        } else {
            weight.setText(String.valueOf(weightLog.weight));
            btnAdd.setText("UPDATE WEIGHT LOG");
            // After load, logged_at is already in MD_FORMAT, so parsing and formatting it again
            // gives back the same text.
            sCurrentDate = Util.stringFromDate(Util.dateFromString(weightLog.logged_at, MD_FORMAT), MD_FORMAT);
            txtDate.setText(sCurrentDate);
        }
        txtDate.setText(sCurrentDate);
        weight.requestFocus();
        // A fresh builder is made each time, so settings from an earlier dialog do not carry over.
        mAlBuilder = new AlertDialog.Builder(this);
        mAlBuilder.setTitle("Weight Log Entry")
                .setView(view)
                .setCancelable(true);

        mDialogAdd = mAlBuilder.create();
        mDialogAdd.show();
    }

    /**
     * Runs on a background thread. It reads a fixed-size list from the server and rewrites each
     * logged_at from ORIGIN_FORMAT to MD_FORMAT; show puts it in mLWeightLogs on the UI thread.
     * The adapter and the edit dialog rely on that format. The list is refreshed only when the
     * request succeeds.
     */
    @Background
    void load() {
        showWaiting();
        try {
            JsonObject jsonObject = RestService.getRestService().getWeightLogs(L.getString(this, "auth_token"));
            List<WeightLog> weightLogs = Arrays.asList(new Gson().fromJson(jsonObject.getAsJsonArray("weight_logs"), WeightLog[].class));
            for (WeightLog weightLog : weightLogs) {
                weightLog.logged_at = Util.stringFromDate(Util.dateFromString(weightLog.logged_at, ORIGIN_FORMAT), MD_FORMAT);
            }
            show(weightLogs);
        } catch (RetrofitError error) {
            handleTimeoutError(error);
        }
        dismissWaiting();
    }

    /**
     * Swaps in the loaded list, then creates the adapter on the first load and only notifies it
     * on later loads.
     */
    @UiThread
    void show(List<WeightLog> weightLogs) {
        mLWeightLogs = weightLogs;
        if (mAdapter == null) {
            mAdapter = new WeightLogAdapter();
            mLvWeightLogs.setAdapter(mAdapter);
        } else mAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes by id and reloads on success; on a RetrofitError the error handler runs and the list
     * stays as it was.
     */
    @Background
    void delete(WeightLog weightLog) {
        showWaiting();
        try {
            RestService.getRestService().deleteWeightLog(L.getString(this, "auth_token"), weightLog.id);
            dismissWaiting();
            load();
        } catch (RetrofitError error) {
            handleTimeoutError(error);
            dismissWaiting();
        }

    }

    @Background
    void update(WeightLog weightLog) {
        showWaiting();
        WeightLog temp = WeightLog.cloneWeightLog(weightLog);
        // Splits the MD_FORMAT date on "/" into month, day and year and joins them as
        // year-month-day to match ORIGIN_FORMAT, so "MM/dd/yyyy" becomes "yyyy-MM-dd". The split
        // works on a copy, so the caller's object keeps its on-screen date.
        String[] dates = temp.logged_at.split("/");
        temp.logged_at = dates[2] + "-" + dates[0] + "-" + dates[1];
        try {
            // The whole copy is sent as JSON, and the id is also passed on its own.
            RestService.getRestService().updateWeightLog(L.getString(getBaseContext(), "auth_token"), weightLog.id, new Gson().toJson(temp));
            dismissWaiting();
            load();
        } catch (RetrofitError error) {
            handleTimeoutError(error);
            dismissWaiting();
        }
    }

    /**
     * Posts the hand-built JSON and reloads the list on success.
     */
    @Background
    void createWeightLog(final String data) {
        showWaiting();
        try {
            RestService.getRestService().createWeightLog(L.getString(this, "auth_token"), data);
            dismissWaiting();
            load();
        } catch (final RetrofitError error) {
            // On failure the alert is built on the UI thread, and it is shown only when
            // hasHandleTimeoutError reports that it did not already handle the error.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasHandleTimeoutError(error)) {
                        new AlertDialog.Builder(WeightLogsActivity.this)
                                .setTitle("Cannot log new weight log")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            });
        }
        dismissWaiting();
    }
}
