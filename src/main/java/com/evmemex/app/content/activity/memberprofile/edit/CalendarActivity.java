/*
 * Lets the member pick a birth date within an allowed age range and hands it back to the caller.
 * onCreate reads the extras, seeds the picker with the current value or a default, and bounds it
 * by two dates computed from the device clock. The complete menu action formats the picker's year,
 * month and day as yyyy-MM-dd into the result; the up button finishes with no result set.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.framework.Pixel.AppPixel;

import java.util.Calendar;
import java.util.Locale;

/**
 * Birthday picker. Extras: typeName ("birthday"), typeVal (current date yyyy-MM-dd), typeTitle.
 * The date allowed gives an age from 18 to 70. Result: typeName and typeVal (yyyy-MM-dd).
 */
public class CalendarActivity extends AppCompatActivity {

    private String mTypeName = "birthday";
    private DatePicker mDatePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // A missing typeName extra keeps the default, so the result always carries a non-null
        // name.
        if (intent.getStringExtra("typeName") != null) mTypeName = intent.getStringExtra("typeName");
        String title = intent.getStringExtra("typeTitle");
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(title == null ? getResources().getString(R.string.birthday) : title);

        // Starts on the current birthday, or 18 years ago when there is none.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -18);
        String value = intent.getStringExtra("typeVal");
        // The length check keeps the substring calls in range, and all three fields are parsed
        // before set runs, so a non-numeric part leaves the 18-years-ago default untouched.
        if (value != null && value.trim().length() >= 10) {
            try {
                date.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5, 7)) - 1, Integer.parseInt(value.substring(8, 10)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // maxDate is exactly 18 years before now, so someone turning 18 today can still be picked.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -18);
        Calendar minDate = Calendar.getInstance();
        // Going back 71 years and then forward one day excludes anyone whose 71st birthday is
        // today, so the oldest allowed age is 70.
        minDate.add(Calendar.YEAR, -71);
        minDate.add(Calendar.DATE, 1);

        mDatePicker = findViewById(R.id.datePicker);
        mDatePicker.setMaxDate(maxDate.getTimeInMillis());
        mDatePicker.setMinDate(minDate.getTimeInMillis());
        mDatePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "CalendarActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_complete) {
            Intent data = new Intent();
            data.putExtra("typeName", mTypeName);
            // getMonth is zero-based, hence the + 1. %04d and %02d zero-pad, so month index 0 and
            // day 5 are written as -01-05, and Locale.US keeps the digits ASCII.
            data.putExtra("typeVal", String.format(Locale.US, "%04d-%02d-%02d", mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth()));
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
