/*
 * Adds a read-all menu action and list reloads to the chat listing fragment. The action sends
 * ChatRequest.readAllMsg with this fragment as delegate. On success the list is refreshed and
 * BadgeReloadHelper recounts unread items; on error a confirm-only alert shows the mapped message.
 */
package com.evmemex.app.content.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.bottomview.flagment.ListingDemoFragment_1;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.ChatRequest;

/**
 * The chat tab of the main screen: the chat member listing of ListingDemoFragment_1, made with the
 * tab index the main screen's adapter gives it. Its menu marks every conversation read; a
 * conversation that returns a result (latest message, or removed) reloads the list.
 */
public class ChatMemberListFragment extends ListingDemoFragment_1 implements ChatRequest.ChatMemberListDelegate {

    /**
     * The index goes into the fragment arguments rather than a field, so it survives the fragment
     * being recreated.
     */
    public static ChatMemberListFragment newInstance(int index) {
        ChatMemberListFragment fragment = new ChatMemberListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added in code, with no menu resource inflated.
        menu.add(Menu.NONE, R.id.action_read_all, Menu.NONE, R.string.chat_list_read_all);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to super, so menu items of the host still work.
        if (item.getItemId() != R.id.action_read_all) return super.onOptionsItemSelected(item);
        // A new ChatRequest is made for each tap, and its delegate is set before the call so the
        // answer comes back to this fragment.
        ChatRequest request = new ChatRequest(getContext());
        request.mChatMemberListDelegate = this;
        request.readAllMsg();
        return true;
    }

    @Override
    public void didChatRequest_ReadAllMsgFinished(String resultMessage) {
        refresh();
        // Recounting after the read lets the chat tab badge drop to match.
        BadgeReloadHelper.SharedHelper(getContext()).getAllUnreadCount();
    }

    @Override
    public void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int requestType, String resultMessage, int redirectActionType, int showPopUpType, DialogData dialogData, ETConnection.ConnectionErrorType errorType, int errorCode) {
        // The list is not reloaded on error, so it keeps its previous contents.
        AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), resultMessage, errorType, this, chatRequest, requestType, errorCode), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other result codes leave the list untouched.
        if (resultCode == Activity.RESULT_OK) refresh();
    }
}
