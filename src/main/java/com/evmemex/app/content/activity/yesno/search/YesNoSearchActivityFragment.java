/*
 * Lets the user edit yes/no search criteria and saves them to the "singol" SharedPreferences, but
 * only when the server grants search rights. onCreateView builds one YesNoSearch per configured
 * key, restores each from stored strings and hands the same list to the adapter. Slider rows are
 * edited in place, and text rows open TypeSelectionActivity, whose result is written back through
 * onActivityResult. Each resume starts a rights check, and the YesNoRequest callbacks set the
 * shared isChecking, isHasRight, apiMessage and redirectActioType fields. saveCriteria waits on
 * those fields before it saves and finishes, opens the VIP flow or shows the server message.
 */
package com.evmemex.app.content.activity.yesno.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.YesNoRequest;
import com.evmemex.app.request.YesNoSearch;

import java.util.ArrayList;

public class YesNoSearchActivityFragment extends Fragment implements YesNoRequest.Delegate {

    /**
     * Passed to startActivityForResult for a text row and matched again in onActivityResult.
     */
    private static final int RequestCode_TypeSelect = 1;

    private Context context;
    private View view;
    /**
     * isHasRight starts true and is changed only by the two rights callbacks; isChecking is true
     * from checkSearchRight until either callback answers.
     */
    private boolean isHasRight = true, isChecking = false;
    private YesNoRequest yesNoRequest;
    /**
     * Both hold the server's reply to a failed rights check and are read only by saveCriteria when
     * isHasRight is false; redirect value 1 selects the VIP path.
     */
    private String apiMessage;
    private int redirectActioType;

    private ArrayList<YesNoSearch> yesNoSearchArrayList;
    private YesNoSearchListAdapter adapter;

    private RecyclerView recyclerView;
    private LinearLayout progressContainer;

    /**
     * Preference flag recording that the "become VIP" alert was already shown once, so later
     * refusals go straight to the payment screen.
     */
    private static final String YesNoSearch_VIP_Alert_Key = "YesNoSearch_isShowVIPAlertBefore";

    /**
     * One shared handler, so each new save attempt can cancel the retry that is still pending.
     */
    private final Handler saveHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order below matters: initVar builds the list that restoreCriteria fills, and
        // findViewById must find the RecyclerView before initView attaches the adapter.
        view = inflater.inflate(R.layout.fragment_yesno_search, container, false);
        setHasOptionsMenu(true);
        initVar();
        restoreCriteria();
        findViewById();
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so rights are checked again after the user returns from the
        // payment screen.
        checkSearchRight();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_yes_no_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                ((Activity) context).finish();
                return true;
            case R.id.action_reset:
                clearCriteria();
                return true;
            case R.id.action_complete:
                saveCriteria();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        if (requestCode == RequestCode_TypeSelect) {
            if (resultCode == Activity.RESULT_OK) {

                // Missing extras fall back to empty strings, so getItemByKey never gets null;
                // typeName echoes the key the row sent out, which maps the result back to its row.
                String typeName = returnIntent.hasExtra("typeName") ? returnIntent.getStringExtra("typeName") : "";
                String typeVal = returnIntent.hasExtra("typeVal") ? returnIntent.getStringExtra("typeVal") : "";
                String typeKey = returnIntent.hasExtra("typeKey") ? returnIntent.getStringExtra("typeKey") : "";

                YesNoSearch item = getItemByKey(typeName);
                if (item != null) {
                    item.setTxtValue(typeVal);
                    item.setTxtValueKey(typeKey);
                }

                // Refreshes the whole list even when no row matched.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void initVar() {

        context = getActivity();
        apiMessage = "";
        redirectActioType = 0;
        yesNoRequest = new YesNoRequest(context);
        yesNoRequest.mDelegate = this;
        yesNoSearchArrayList = new ArrayList<>();
        // A title is found by looking up a string resource named after the key; getIdentifier
        // returns 0 when none exists, so the title then stays empty.
        String[] keys = AppGlobal.getYesNoSearchKey(context);

        for (int ii = 0; ii < keys.length; ii++) {

            String key = keys[ii];
            String title = "";
            int titleResID = getResources().getIdentifier(key, "string", context.getPackageName());

            if(titleResID > 0) {
                title = getResources().getString(titleResID);
            }

            if(key.equals("age")) {

                // Age and height become range rows. Their four numbers hold the slider bounds and
                // a starting range equal to those bounds, e.g. 18 to 70 for age and 150 to 190 for
                // height. Every other key becomes a text row with empty value and value key.
                yesNoSearchArrayList.add(new YesNoSearch("age", title, 70, 18, 18, 70));

            } else if(key.equals("height")) {

                yesNoSearchArrayList.add(new YesNoSearch("height", title, 190, 150, 150, 190));

            } else {

                yesNoSearchArrayList.add(new YesNoSearch(key, title, "", ""));
            }
        }
    }

    private void findViewById() {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressContainer = view.findViewById(R.id.upload_progress);
    }

    private void initView() {

        adapter = new YesNoSearchListAdapter(context, yesNoSearchArrayList);
        adapter.setOnItemClickListener(new YesNoSearchListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                YesNoSearch item = yesNoSearchArrayList.get(position);

                Intent intent = new Intent(context, TypeSelectionActivity.class);
                intent.putExtra("isSelectEmptyOpt", true);
                intent.putExtra("emptySelectionVal", getResources().getString(R.string.yesno_search_blank));
                intent.putExtra("typeName", item.getKey());
                intent.putExtra("typeKey", item.getTxtValueKey());
                intent.putExtra("typeTitle", item.getTitle());

                // allows user to select more than one option in every selection except smoke
                if(!item.getKey().equals("smoke")) {
                    intent.putExtra("isForceMulti", true);
                }

                startActivityForResult(intent, RequestCode_TypeSelect);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Linear search that returns the first item whose key equals the given one, or null when none
     * does.
     */
    private YesNoSearch getItemByKey(String key) {

        for(int ii = 0; ii < yesNoSearchArrayList.size(); ii++) {

            YesNoSearch item = yesNoSearchArrayList.get(ii);

            if(key.equals(item.getKey())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Marks a check as in flight; saveCriteria keeps retrying until
     * didYesNoRequest_CheckYesNoSearchRight or the error callback clears the mark.
     */
    private void checkSearchRight() {

        isChecking = true;
        yesNoRequest.requestCheckYesNoSearchRight();
    }

    private void showVipView() {

        // The flag is written as soon as the alert is shown, not when Confirm is pressed, so
        // dismissing the alert still counts as seen and every later refusal goes straight to
        // intentToVIP.
        SharedPreferences sp = context.getSharedPreferences("singol", Context.MODE_PRIVATE);
        boolean isShowAlert = sp.getBoolean(YesNoSearch_VIP_Alert_Key, false);

        if(isShowAlert) {

            intentToVIP();

        } else {

            SingolAlertView svaView = new SingolAlertView(context);
            svaView.setTitle(R.string.Activity_Msg_Alert_Title);
            svaView.addMessage(context.getResources().getString(R.string.Alert_Message_Become_VIP));
            svaView.addButton(context.getResources().getString(R.string.Confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intentToVIP();
                }
            });
            svaView.show((Activity) context);
            sp.edit().putBoolean(YesNoSearch_VIP_Alert_Key, true).apply();
        }
    }

    private void intentToVIP() {

        // The alert button can fire after the fragment is detached, and startActivity on a
        // fragment that is not added throws, so the launch is skipped then.
        if(isAdded()) {
            Intent intent = new Intent(context, PaymentPlanActivity.class);
            intent.putExtra("comeFrom", "search");
            startActivity(intent);
        }
    }

    /**
     * Resets only the in-memory items; nothing is stored until the user presses the complete
     * action.
     */
    private void clearCriteria() {

        for(int ii = 0; ii < yesNoSearchArrayList.size(); ii++) {

            YesNoSearch item = yesNoSearchArrayList.get(ii);
            item.reset();
        }

        adapter.notifyDataSetChanged();
    }

    private void saveCriteria() {

        // While the rights check is still running, the progress view shows and the method posts
        // itself again every 200 ms. The earlier pending post is removed first, so pressing
        // complete several times never queues more than one retry.
        if(isChecking) {

            progressContainer.setVisibility(View.VISIBLE);
            Handler h = saveHandler;
            h.removeCallbacksAndMessages(null);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveCriteria();
                }
            }, 200);

        } else {

            // Once the check has answered, any leftover retry is cancelled and the progress view
            // hidden before acting on the result.
            saveHandler.removeCallbacksAndMessages(null);
            progressContainer.setVisibility(View.GONE);

            if(isHasRight) {

                SharedPreferences sp = context.getSharedPreferences("singol", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();

                for(int ii = 0; ii < yesNoSearchArrayList.size(); ii++) {

                    YesNoSearch item = yesNoSearchArrayList.get(ii);
                    // Each item is stored under "YesNoSearch_" plus its key, the same name
                    // restoreCriteria reads back.
                    String keyForSaveToSP = "YesNoSearch_" + item.getKey();

                    ed.putString(keyForSaveToSP, item.getValueForSaveToSP());
                }

                // Removing the marker written by saveWhenNil records that the stored criteria now
                // come from the user and not from a seeded default.
                if(sp.contains("YesNoSearchDefault")) {
                    ed.remove("YesNoSearchDefault");
                }

                // commit writes synchronously, so the values are stored before the cached listings
                // are cleared and the caller is told RESULT_OK.
                ed.commit();

                DataLoader.SharedLoader(context).clearDataWithKey("kType_YesNoListing_Default");
                DataLoader.SharedLoader(context).clearDataWithKey("kType_MemberListing_ActiveMember");

                ((Activity) context).setResult(Activity.RESULT_OK);
                ((Activity) context).finish();

            } else {

                // Redirect action 1 leads to the VIP alert or payment screen; any other value
                // shows the server's message in a plain alert.
                if(redirectActioType == 1) {

                    showVipView();

                } else {

                    new SingolAlertView(context)
                            .setTitle(getString(R.string.Activity_Msg_Alert_Title))
                            .addMessage(apiMessage)
                            .addButton(R.string.Confirm, null)
                            .show((Activity) context);
                }
            }
        }
    }

    /**
     * Seeds the stored age range only when no age criterion exists yet, so it never overwrites the
     * user's choice. Slider bounds stay 18 to 70, and the range comes from the caller. The
     * "YesNoSearchDefault" marker notes that the value was seeded, and saveCriteria removes it
     * later.
     */
    public static void saveWhenNil(Context context, int valueFrom, int valueTo) {

        SharedPreferences sp = context.getSharedPreferences("singol", Context.MODE_PRIVATE);
        if(!sp.contains("YesNoSearch_age")) {

            YesNoSearch item = new YesNoSearch("age", "", 70, 18, valueFrom, valueTo);
            SharedPreferences.Editor ed = sp.edit();

            ed.putString("YesNoSearch_age", item.getValueForSaveToSP());
            ed.putString("YesNoSearchDefault", "YES");
            ed.commit();

        }
    }

    /**
     * Keys with nothing stored give an empty string, which the item receives through
     * setValueFromSP; this runs before initView so the adapter binds restored values.
     */
    private void restoreCriteria() {

        SharedPreferences sp = context.getSharedPreferences("singol", Context.MODE_PRIVATE);

        for(int ii = 0; ii < yesNoSearchArrayList.size(); ii++) {

            YesNoSearch item = yesNoSearchArrayList.get(ii);
            String keyForSaveToSP = "YesNoSearch_" + item.getKey();

            item.setValueFromSP(sp.getString(keyForSaveToSP, ""));
        }
    }

    @Override
    public void didYesNoRequest_UnreadCountFinished(int yn_count, int guest_count, int favorite_count, int matches_count) {}

    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> userAry, String apiMessage, boolean isHasUserList) {}

    @Override
    public void didYesNoRequest_CheckYesNoRight(int limit, int total, String can_yesno, int redirect_action, DialogData dialogData) {}

    /**
     * A successful reply ends the wait and its result decides whether saveCriteria saves or
     * refuses.
     */
    @Override
    public void didYesNoRequest_CheckYesNoSearchRight(boolean isCompleted) {
        isChecking = false;
        isHasRight = isCompleted;
    }

    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean isMatched, int status, int matchUserId, ArrayList<Member> userAry, boolean isHasMatchedUser, boolean isHasUserList) {}

    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean isMatched, int status, int matchUserId, ArrayList<Member> userAry, boolean isHasMatchedUser, boolean isHasUserList) {}

    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int actionType, String apiMessage, int redirect_action, int apiErrorCode, ETConnection.ConnectionErrorType type, int action, DialogData dialogData) {

        // 10: search right check action
        if(actionType == 10) {
            // Only action type 10 is handled; a failed check denies saving and keeps the server
            // message and redirect action for saveCriteria.
            isChecking = false;
            this.apiMessage = apiMessage;
            this.redirectActioType = redirect_action;
            isHasRight = false;
        }
    }

    @Override
    public void didYesNoRequest_GetUnreadMatchedUserListFinished(int unViewedCount, ArrayList<Member> userAry, boolean isHasUnreadUser, boolean isHasUserList) {}

}
