package com.evmemex.app.content.activity.chat;

import android.content.Context;

import com.evmemex.app.request.Member;

import java.util.ArrayList;

/**
 * Adapter of the chat tab; the rows are those of ChatMemberAdapter.
 */
public class ChatMemberListAdapter extends ChatMemberAdapter {

    public ChatMemberListAdapter(Context context, ArrayList<Member> dataset, String type) {
        super(context, dataset, type);
    }
}
