package com.evmemex.app.content.activity.chat;

import android.os.Bundle;

import com.evmemex.app.content.activity.bottomview.flagment.ListingDemoFragment_1;

/**
 * The chat tab of the main screen: the chat member listing of ListingDemoFragment_1, made with the
 * tab index the main screen's adapter gives it.
 */
public class ChatMemberListFragment extends ListingDemoFragment_1 {

    public static ChatMemberListFragment newInstance(int index) {
        ChatMemberListFragment fragment = new ChatMemberListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }
}
