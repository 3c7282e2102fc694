/*
 * Hosts the yes/no search criteria screen and sets up its toolbar. The toolbar becomes the action
 * bar with an up arrow. Its built-in title is hidden so that only the custom title text view,
 * filled from a string resource, shows. Each resume reports the screen name through AppPixel.
 */
package com.evmemex.app.content.activity.yesno.search;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.framework.Pixel.AppPixel;

public class YesNoSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yesno_search);

        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView my_toolbar_title = (TextView)findViewById(R.id.my_toolbar_title) ;
        my_toolbar_title.setText(getResources().getString(R.string.yesno_search_title));

        // The custom title is set before the toolbar is installed; the built-in title is switched
        // off two lines below so the two never show together.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppPixel.setScreenName(this, "YesNoSearchActivity");

    }
}
