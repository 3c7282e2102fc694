/*
 * Shows a list of options for one field and returns the chosen key or keys with their labels.
 * onCreate reads the preselected keys, adds the optional empty option first and then the options
 * for typeName from loadOptions. The options list and the selected-key set are shared with
 * TypeAdapter, which redraws from them. In single mode a tap returns at once; in multi mode taps
 * edit the set and the complete action returns it.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.framework.Pixel.AppPixel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Option picker. Lists the options of typeName (the server's selection lists, or the fixed
 * yes/no sets of the settings screens, or the broadcast-chat templates in selectionVals) and
 * returns typeName, typeVal (label, or labels joined by ",") and typeKey (key or keys). With
 * emptySelectionVal an extra first option with an empty key and value is offered.
 * Single choice returns on the tap; with isForceMulti the rows toggle and the complete action
 * returns them.
 */
public class TypeSelectionActivity extends AppCompatActivity {

    private String mTypeName = "";
    private boolean mIsMulti;
    /**
     * List order is display order and also the order of the returned keys.
     */
    private final ArrayList<String[]> mOptions = new ArrayList<>();
    /**
     * LinkedHashSet drops duplicate keys. returnSelection only tests membership, because output
     * order comes from mOptions.
     */
    private final Set<String> mSelectedKeys = new LinkedHashSet<>();
    private TypeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        if (intent.getStringExtra("typeName") != null) mTypeName = intent.getStringExtra("typeName");
        mIsMulti = intent.getBooleanExtra("isForceMulti", false);
        String title = intent.getStringExtra("typeTitle");
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(title == null ? "" : title);

        String typeKey = intent.getStringExtra("typeKey");
        if (typeKey != null) {
            for (String key : typeKey.split(",")) {
                // typeKey is a comma-separated list: entries are trimmed, and blanks or "null" are
                // dropped, so " a,,null,b" preselects a and b.
                if (!key.trim().isEmpty() && !key.trim().equals("null")) mSelectedKeys.add(key.trim());
            }
        }

        String emptySelectionVal = intent.getStringExtra("emptySelectionVal");
        if (emptySelectionVal != null) {
            mOptions.add(new String[]{"", emptySelectionVal});
            // The empty option is preselected only when typeKey gave no keys and isSelectEmptyOpt
            // is true.
            if (mSelectedKeys.isEmpty() && intent.getBooleanExtra("isSelectEmptyOpt", false)) mSelectedKeys.add("");
        }
        loadOptions(intent);

        ListView listView = findViewById(R.id.lvType);
        mAdapter = new TypeAdapter(this, mOptions, mSelectedKeys);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onOptionClick(mOptions.get(position)[0]));
    }

    private void loadOptions(Intent intent) {
        // The two fixed cases use the key strings true and false; any other name falls through to
        // the server lists.
        switch (mTypeName) {
            case "receiveemail":
                mOptions.add(new String[]{"true", getString(R.string.type_selection_receive_email_yes)});
                mOptions.add(new String[]{"false", getString(R.string.type_selection_receive_email_no)});
                break;
            case "accStatus":
                mOptions.add(new String[]{"true", getString(R.string.type_selection_account_active)});
                mOptions.add(new String[]{"false", getString(R.string.type_selection_account_inactive)});
                break;
            case "userbcchat":
                // The broadcast-chat templates come as a JSON object of template key to text.
                try {
                    // A missing or malformed selectionVals extra is caught, which leaves at most
                    // the empty option in the list.
                    JSONObject templates = new JSONObject(intent.getStringExtra("selectionVals"));
                    Iterator<String> keys = templates.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Options follow the JSONObject's key iteration order, and optString turns
                        // non-string values into text.
                        mOptions.add(new String[]{key, templates.optString(key, "")});
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            default:
                Map<String, String> selection = AppBuildInType.SharedBuildType().getMapValue(mTypeName);
                if (selection != null && !selection.isEmpty()) {
                    for (Map.Entry<String, String> entry : selection.entrySet()) {
                        mOptions.add(new String[]{entry.getKey(), entry.getValue()});
                    }
                } else if (mTypeName.equals("gender")) {
                    mOptions.add(new String[]{"male", getString(R.string.male)});
                    mOptions.add(new String[]{"female", getString(R.string.female)});
                }
                break;
        }
    }

    private void onOptionClick(String key) {
        // Single choice replaces the set with the tapped key and returns immediately, so tapping
        // the empty option returns empty typeVal and typeKey.
        if (!mIsMulti) {
            mSelectedKeys.clear();
            mSelectedKeys.add(key);
            returnSelection();
            return;
        }
        // The empty option ("no limit") excludes every other option.
        if (key.isEmpty()) {
            mSelectedKeys.clear();
            mSelectedKeys.add(key);
        } else {
            mSelectedKeys.remove("");
            // remove returns false when the key was absent, so a tap adds an unselected key and
            // removes a selected one. With {a} selected, tapping b gives {a, b}, and tapping a
            // then gives {b}.
            if (!mSelectedKeys.remove(key)) mSelectedKeys.add(key);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void returnSelection() {
        // Keys and labels follow the list order; the empty option returns empty strings.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (String[] option : mOptions) {
            // With zero selections, as after un-toggling every row in multi mode, both joined
            // strings are empty too.
            if (!option[0].isEmpty() && mSelectedKeys.contains(option[0])) {
                keys.add(option[0]);
                labels.add(option[1]);
            }
        }
        Intent data = new Intent();
        data.putExtra("typeName", mTypeName);
        data.putExtra("typeVal", TextUtils.join(",", labels));
        data.putExtra("typeKey", TextUtils.join(",", keys));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "TypeSelectionActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The complete action exists only in multi mode; single mode returns only through a tap.
        if (mIsMulti) getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_complete) {
            returnSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
