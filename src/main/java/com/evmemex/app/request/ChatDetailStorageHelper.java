/*
 * Persists per-conversation chat messages in the private "chatMessageData" SharedPreferences. Each
 * conversation is one string of Chat JSON entries joined by "##". The preference key combines the
 * current member's pkey from AppGlobal with the conversation pkey. Add and remove read the whole
 * list, change it and write it back with apply(), while getChatsDetail turns the entries back into
 * Chat objects.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evmemex.app.content.global.AppGlobal;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class ChatDetailStorageHelper {
    public static void addChatDetail(Context context, String pkey, Chat chat) {
        // The key is scoped by AppGlobal.mMember().mPkey and the conversation pkey, so each member
        // has a separate store.
        String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + pkey;
        ArrayList<String> chatDetails = getSharedPreferencesChatDetail(context, key);
        chatDetails.add(chat.toJSONString().replace("#", "\\u0023"));

        SharedPreferences sharedPreferences = context.getSharedPreferences("chatMessageData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, TextUtils.join("##", chatDetails));
        editor.apply();

    }

    public static void removeChatDetail(Context context, String pkey, Chat chat) {
        if (chat == null) return;
        String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + pkey;
        ArrayList<String> chatDetails = getSharedPreferencesChatDetail(context, key);

        // Matches the raw JSON text instead of parsing it, relying on toJSONString writing no
        // space after the colon; only the first matching entry is removed.
        String targetString = "mLocalKey\":\"" + chat.mLocalKey;
        for(int i = 0 ;i< chatDetails.size();i++){
            String chatDetailString = chatDetails.get(i);
            if(chatDetailString.contains(targetString)){
                chatDetails.remove(i);
                break;
            }
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("chatMessageData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, TextUtils.join("##", chatDetails));
        editor.apply();
    }

    public static ArrayList<Chat> getChatsDetail(Context context, String pkey) {
        String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + pkey;
        ArrayList<String> chatDetails = getSharedPreferencesChatDetail(context, key);

        ArrayList<Chat> target = new ArrayList<Chat>();
        for (String chatDetail : chatDetails) {
            try {
                // Entries that fail to parse are skipped, including the single empty entry
                // produced when the key is absent.
                target.add(new Chat(chatDetail));
            } catch (JSONException e) {
                continue;
            }
        }
        return target;
    }

    public static ArrayList<String> getSharedPreferencesChatDetail(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("chatMessageData", Context.MODE_PRIVATE);
        String chatDetailsDB = sharedPreferences.getString(key, "");
        // An absent or empty value splits into one empty string, not an empty array.
        String[] chatDetailsArray = chatDetailsDB.split("##");
        return new ArrayList<String>(Arrays.asList(chatDetailsArray));
    }
    public static void removeAllChatDetailWithKey(Context context, String key) {
        // The argument is the conversation pkey; the same prefix as the other methods is added
        // here.
        key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + key;
        SharedPreferences sharedPreferences = context.getSharedPreferences("chatMessageData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
