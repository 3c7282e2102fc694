/*
 * Drives the app's chat screens under Robolectric against one stub server that all tests in the
 * class share. Each test creates its own members, posts messages between them straight into the
 * server's chat store, then logs one member in through the host and taps its way through the
 * conversation list and the conversation screens. Every outcome is awaited by polling
 * host.runUntil until the UI or the server reaches the expected state. The row and message helpers
 * only look at children the RecyclerViews have laid out, so rows scrolled off screen are not
 * found. Pushes are handed straight to the push service with the extras the app reads.
 */
package com.evmemex.app.content.activity.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.UnlockMsgPopupActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.sms.SmsCodeActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.app.framework.fcm.MyFcmListenerService;
import com.evmemex.app.framework.imageBrowser.ImageBrowserActivity;
import com.evmemex.app.request.DataLoader;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;
import com.shasin.notificationbanner.Banner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Started once for the whole class and never reset, so each test makes fresh members instead
     * of relying on an empty server.
     */
    static StubServer server;

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host and
     * its own list of screens.
     */
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test; every test and helper reaches the server through this field.
        server = AppHost.startServer();
    }

    /** Closes what a test left open (push listeners go with the screens) and forgets the member's lists, as a log-out does. */
    @After
    public void closeScreens() {
        // Walks from the top screen down so that screens above are ended before the ones under
        // them.
        for (int i = host.screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = host.screens.get(i);
            // Screens the test already closed, such as a conversation left with back(), are
            // skipped.
            if (screen.get().isDestroyed()) continue;
            // Each lifecycle step runs on its own, so a step that throws because the screen is
            // already past it does not stop the later steps from running.
            for (Runnable step : new Runnable[] {screen::pause, screen::stop, screen::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    // a step the screen has passed already
                }
            }
        }
        // Cleared only after every screen is gone, so no screen still holds the loader while its
        // lists and delegates are wiped for the next test.
        DataLoader.SharedLoader(AppHost.app()).clearAllData();
        DataLoader.SharedLoader(AppHost.app()).clearAllDelegate();
    }

    /** Logs the member in and shows the chat tab of the main screen. */
    private MainContentActivity chatTab(Accounts.Member me) throws Exception {
        // Returns the main screen itself, because the row helpers search its fragments.
        MainContentActivity main = Members.loginToMain(host, me);
        main.findViewById(R.id.tabChat).performClick();
        return main;
    }

    /** The conversation list's row of a partner, or null while it is not shown. */
    private static View row(MainContentActivity main, String name) {
        // Only the conversation list fragment with a created view is searched. The match is on the
        // start of the name, since the row's name text may carry more after it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ChatMemberListFragment) || f.getView() == null) continue;
            RecyclerView list = f.getView().findViewById(R.id.fragment_recycler_view);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(R.id.member_name);
                if (tv != null && tv.getText().toString().startsWith(name)) return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Wraps AppHost.click's checked exception so the call can be used inside the lambdas given to
     * runUntil.
     */
    private static boolean click(String text) {
        try {
            return AppHost.click(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same wrapping as click, for text lookups inside runUntil conditions.
     */
    private static boolean shows(String text) {
        try {
            return AppHost.showsText(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A hidden badge gives the empty string, so the tests read "" as no unread count shown.
     */
    private static String unread(View row) {
        TextView tv = row.findViewById(R.id.tvUnreadNum);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /** Back from a screen: the host ends it, hands its result to the screen below and resumes that one. */
    private void back(Activity screen) throws Exception {
        // A screen that has already started finishing, as after a conversation is deleted, gets no
        // second back press. Either way the test waits up to 5 s for it to be destroyed.
        if (!screen.isFinishing()) screen.onBackPressed();
        assertTrue(host.runUntil(screen::isDestroyed, 5000));
    }

    /** Opens the conversation with a partner from the chat tab. */
    private ChatDetailActivity open(MainContentActivity main, String name) throws Exception {
        // The list loads from the server, so the partner's row can take up to 20 s to appear.
        assertTrue(host.runUntil(() -> row(main, name) != null, 20000));
        row(main, name).performClick();
        assertTrue(host.runUntil(() -> openChat() != null, 5000));
        return openChat();
    }

    /** The conversation screen that is open, also while a pop-up of it is in front. */
    private ChatDetailActivity openChat() {
        // Scans from the top screen down and skips finishing or destroyed conversations, so a
        // pop-up in front, or a conversation that is closing, never hides the live one.
        for (int i = host.screens.size() - 1; i >= 0; i--) {
            Activity a = host.screens.get(i).get();
            if (a instanceof ChatDetailActivity && !a.isFinishing() && !a.isDestroyed()) return (ChatDetailActivity) a;
        }
        return null;
    }

    private static RecyclerView messages(ChatDetailActivity chat) {
        // Reads the fragment's recyclerView field directly; the cast holds only while the fragment
        // at that id is a ChatDetailFragment.
        return ((ChatDetailFragment) chat.getSupportFragmentManager().findFragmentById(R.id.chatDetailFragment)).recyclerView;
    }

    /** Whether the conversation shows a message with this text. */
    private static boolean inChat(ChatDetailActivity chat, String text) {
        RecyclerView list = messages(chat);
        // A list not yet created gives false. isShown skips text views hidden inside rows, such as
        // those of photo messages.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.tvMessage);
            if (message != null && message.isShown() && text.equals(message.getText().toString())) return true;
        }
        return false;
    }

    /** The first photo message shown in the conversation, or null. */
    private static View photoRow(ChatDetailActivity chat) {
        // Photo rows are told apart by a visible photo frame, so the first laid-out one is
        // returned.
        RecyclerView list = messages(chat);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View photo = list.getChildAt(i).findViewById(R.id.frame_layout_parent_photo);
            if (photo != null && photo.getVisibility() == View.VISIBLE) return list.getChildAt(i);
        }
        return null;
    }

    /** Picks a photo as the album would hand it back to the conversation (the camera button acts once the photo right is known). */
    private void pickPhoto(ChatDetailActivity chat, byte[] bytes) throws Exception {
        // The camera tap is repeated on every poll until the album choice appears, because early
        // taps do nothing.
        assertTrue(host.runUntil(() -> {
            if (!shows(chat.getString(R.string.album))) chat.findViewById(R.id.ivCameraBtn).performClick();
            return shows(chat.getString(R.string.album));
        }, 5000));
        // Choosing the album option is asserted so the screen is in the state it expects before
        // the result arrives.
        assertTrue(AppHost.click(chat.getString(R.string.album)));
        File file = new File(chat.getCacheDir(), "picked.jpg");
        // The bytes are written to a real cache file, so the Uri handed back points at readable
        // content that the upload then sends.
        Files.write(file.toPath(), bytes);
        // The result goes straight into onActivityResult, so no picker activity is started or
        // needed.
        chat.onActivityResult(34962, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The retry mark of a photo that was not sent, or null. */
    private static View failedPhoto(ChatDetailActivity chat) {
        // The retry mark is the visible ivPhotoError view itself, and callers click it to open the
        // resend or delete choice.
        RecyclerView list = messages(chat);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.ivPhotoError);
            if (mark != null && mark.getVisibility() == View.VISIBLE) return mark;
        }
        return null;
    }

    /** On the SMS phone screen: sends the number (to the country preselected, the server's 852) and waits for the code screen. */
    private void sendPhone(String phone) throws Exception {
        ((EditText) host.current().findViewById(R.id.etPhone)).setText(phone);
        // The number is sent as typed; the country prefix comes from the screen, so the server
        // sees "+852 " followed by the number.
        host.current().findViewById(R.id.btnSend).performClick();
        assertTrue(host.runUntilShown(SmsCodeActivity.class, 10000));
    }

    /** On the SMS code screen: has a code checked. */
    private void verify(String code) {
        ((EditText) host.current().findViewById(R.id.etCode)).setText(code);
        // Nothing is awaited here; callers poll for the error alert or the success alert that
        // follows.
        host.current().findViewById(R.id.btnVerify).performClick();
    }

    /** Hands a chat push from a member to the app's push service, as the system does. */
    private static void push(Accounts.Member from, String text) {
        // The message text is built as "name: text" and skey/rkey come from the sender. A banner
        // then shows "Ned :" for Ned's push, as the push test expects.
        Intent intent = new Intent(AppHost.app(), MyFcmListenerService.class)
                .putExtra("title", "EvMemex").putExtra("message", from.name + ": " + text)
                .putExtra("isChatNotification", "1").putExtra("notificationType", "Chat")
                .putExtra("skey", from.pkey).putExtra("rkey", from.randomKey).putExtra("image", "");
        // Builds the service with this intent and calls onStartCommand once (flags 0, start id 1),
        // as a delivered push would.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Ann's list should show each partner's latest message and unread count; opening a
     * conversation clears its count and read-all clears the rest.
     */
    @Test
    public void listShowsLatestMessageAndUnreadCountOpeningMarksReadAndReadAll() throws Exception {
        Accounts.Member me = Members.create(server, "Ann", "female");
        Accounts.Member bea = Members.create(server, "Bea", "male");
        Accounts.Member cal = Members.create(server, "Cal", "male");
        // Bea sends three messages but the expected badge is "2": only the two that come after
        // Ann's own reply are counted.
        server.chat.post(bea, me, "Hi from Bea", "text");
        server.chat.post(me, bea, "Hi Bea", "text");
        server.chat.post(bea, me, "How are you?", "text");
        server.chat.post(bea, me, "Still there?", "text");
        server.chat.post(cal, me, "Hello from Cal", "text");

        MainContentActivity main = chatTab(me);
        assertTrue(host.runUntil(() -> row(main, "Bea") != null && row(main, "Cal") != null, 20000));
        assertEquals("Still there?", ((TextView) row(main, "Bea").findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("2", unread(row(main, "Bea")));
        assertEquals("1", unread(row(main, "Cal")));

        ChatDetailActivity chat = open(main, "Bea");
        assertTrue(host.runUntil(() -> inChat(chat, "How are you?"), 10000));
        back(chat);
        // Returning from the conversation reloads the list, so Bea's badge is polled until it
        // empties while Cal's stays "1".
        assertTrue(host.runUntil(() -> row(main, "Bea") != null && unread(row(main, "Bea")).isEmpty(), 10000));
        assertEquals("1", unread(row(main, "Cal")));

        // The read-all menu item is clicked through the shadow, with no menu opened on screen.
        shadowOf(main).clickMenuItem(R.id.action_read_all);
        assertTrue(host.runUntil(() -> row(main, "Cal") != null && unread(row(main, "Cal")).isEmpty(), 10000));
    }

    /**
     * Opening the conversation loads 20 messages first; sending, paging back to older messages and
     * polling for new ones each change the count.
     */
    @Test
    public void conversationLoadsSendsPagesBackAndPollsForNewMessages() throws Exception {
        Accounts.Member me = Members.create(server, "Eve", "female");
        Accounts.Member dan = Members.create(server, "Dan", "male");
        for (int i = 1; i <= 24; i++) server.chat.post(me, dan, "Note " + i, "text");
        server.chat.post(dan, me, "Dan here", "text");

        ChatDetailActivity chat = open(chatTab(me), "Dan");
        assertTrue(host.runUntil(() -> inChat(chat, "Dan here"), 10000));
        // the header's location comes only from /api/Member/Get (the list hands on name, age and photo)
        TextView location = chat.findViewById(R.id.textview_member_location);
        assertTrue(host.runUntil(() -> location.isShown() && location.getText().length() > 0, 10000));
        assertTrue(((TextView) chat.findViewById(R.id.my_toolbar_title)).getText().toString().startsWith("Dan, "));
        assertEquals(20, messages(chat).getAdapter().getItemCount());

        ((TextView) chat.findViewById(R.id.etChatInput)).setText("See you soon");
        chat.findViewById(R.id.ivChatBtn).performClick();
        // After the send the adapter holds 21 items and the server holds 26.
        assertTrue(host.runUntil(() -> inChat(chat, "See you soon"), 10000));

        messages(chat).scrollToPosition(0);
        // Scrolling to the top fetches the 5 older notes: 21 + 5 = 26 items.
        assertTrue(host.runUntil(() -> messages(chat).getAdapter().getItemCount() == 26, 10000));
        // Scrolled again because the prepended page pushes the old first row down, leaving "Note
        // 1" off screen.
        messages(chat).scrollToPosition(0);
        assertTrue(host.runUntil(() -> inChat(chat, "Note 1"), 5000));

        server.chat.post(dan, me, "Dan again", "text");
        // No tap here: the open screen must find Dan's new message by itself (26 + 1 = 27), so the
        // wait is up to 30 s.
        assertTrue(host.runUntil(() -> messages(chat).getAdapter().getItemCount() == 27, 30000));
    }

    /**
     * When the partner's detail lacks an age, the toolbar title should be the bare name instead of
     * "Dan, " plus an age.
     */
    @Test
    public void aPartnerWhoseDetailHasNoAgeIsShownByName() throws Exception {
        Accounts.Member me = Members.create(server, "Hal", "male");
        Accounts.Member ivy = Members.create(server, "Ivy", "female");
        server.chat.post(ivy, me, "Hi Hal", "text");
        // The original handler is read from the server's private routes map, where the key is
        // stored in lower case, so the wrapper can call it and restore it afterwards.
        StubServer.Handler get = ReflectionHelpers.<Map<String, StubServer.Handler>>getField(server, "routes").get("/api/member/get");
        // Wraps the real answer and drops only memberData.age, so every other detail field still
        // arrives.
        server.route("/api/Member/Get", true, c -> {
            JSONObject answer = get.handle(c);
            answer.getJSONObject("resultDict").getJSONObject("memberData").remove("age");
            return answer;
        });
        try {
            ChatDetailActivity chat = open(chatTab(me), "Ivy");
            TextView location = chat.findViewById(R.id.textview_member_location);
            // Waiting for the location first ensures the detail answer has been applied before the
            // title is checked.
            assertTrue(host.runUntil(() -> location.isShown() && location.getText().length() > 0, 10000));
            assertEquals("Ivy", ((TextView) chat.findViewById(R.id.my_toolbar_title)).getText().toString());
        } finally {
            // Put back even when an assertion fails, since later tests share the server.
            server.route("/api/Member/Get", true, get);
        }
    }

    /**
     * A picked photo should be uploaded, become a message, and open full screen in the image
     * browser.
     */
    @Test
    public void sendsPhotoAndOpensItFullScreen() throws Exception {
        Accounts.Member me = Members.create(server, "Fay", "female");
        Accounts.Member gus = Members.create(server, "Gus", "male");
        server.chat.post(gus, me, "Send me a photo", "text");
        ChatDetailActivity chat = open(chatTab(me), "Gus");
        assertTrue(host.runUntil(() -> inChat(chat, "Send me a photo"), 10000));

        byte[] bytes = "a photo".getBytes(StandardCharsets.UTF_8);
        pickPhoto(chat, bytes);
        // the viewer opens once the photo is a message on the server (a pending upload does not open it)
        assertTrue(host.runUntil(() -> {
            if (photoRow(chat) != null) photoRow(chat).findViewById(R.id.ivPhotoMsg).performClick();
            return host.current() instanceof ImageBrowserActivity;
        }, 10000));
        // The viewer's first URL is downloaded and compared byte for byte with what was picked,
        // proving the server stored the upload under that address.
        String url = host.current().getIntent().getStringArrayListExtra("photoUrlArrayList").get(0);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /**
     * A photo tapped while the older page is still loading should still open the viewer.
     */
    @Test
    public void photoOpensFullScreenWhileOlderMessagesLoad() throws Exception {
        Accounts.Member me = Members.create(server, "Sue", "female");
        Accounts.Member tom = Members.create(server, "Tom", "male");
        // 5 old, 1 photo and 19 new make 25 messages, so a first page of 20 ends at the photo.
        for (int i = 1; i <= 5; i++) server.chat.post(me, tom, "Old " + i, "text");
        server.chat.post(tom, me, server.url() + "/img/none.jpg", "image"); // the first page's oldest message
        for (int i = 1; i <= 19; i++) server.chat.post(me, tom, "New " + i, "text");
        ChatDetailActivity chat = open(chatTab(me), "Tom");
        assertTrue(host.runUntil(() -> inChat(chat, "New 19"), 10000));

        synchronized (server.accounts) { // the server answers no call meanwhile, so the older page stays loading
            messages(chat).scrollToPosition(0);
            // A null first item in the adapter's data marks the loading row that sits in front of
            // the older page.
            assertTrue(host.runUntil(() -> ((ChatDetailAdapter) messages(chat).getAdapter()).mDataset.get(0) == null, 5000));
            messages(chat).scrollBy(0, -1); // the scroll goes on and lays the rows out below the loading row
            // With the loading row at position 0, the photo is expected directly below it at
            // position 1.
            assertTrue(host.runUntil(() -> photoRow(chat) != null && messages(chat).getChildLayoutPosition(photoRow(chat)) == 1, 5000));
            photoRow(chat).findViewById(R.id.ivPhotoMsg).performClick();
        }
        // The viewer is awaited only after the lock is released, once the held server calls can
        // complete.
        assertTrue(host.runUntilShown(ImageBrowserActivity.class, 5000));
    }

    /**
     * A photo refused by the server stays in the list with a retry mark that can resend it or
     * delete it, even after the conversation is reopened.
     */
    @Test
    public void failedPhotoIsKeptEvenAfterReopeningAndCanBeResentOrDeleted() throws Exception {
        Accounts.Member me = Members.create(server, "Ivy", "female");
        Accounts.Member hal = Members.create(server, "Hal", "male");
        server.chat.post(hal, me, "Hi Ivy", "text");
        MainContentActivity main = chatTab(me);
        ChatDetailActivity chat = open(main, "Hal");
        assertTrue(host.runUntil(() -> inChat(chat, "Hi Ivy"), 10000));

        hal.blocked.put(me.pkey, "0"); // while Hal blocks Ivy her messages are refused
        pickPhoto(chat, "first".getBytes(StandardCharsets.UTF_8));
        assertTrue(host.runUntil(() -> failedPhoto(chat) != null, 10000));
        hal.blocked.clear();
        failedPhoto(chat).performClick();
        assertTrue(host.runUntil(() -> click(chat.getString(R.string.action_resend)), 5000));
        // The resent photo succeeds now that the block is cleared: "Hi Ivy" plus the photo make 2
        // messages on the server.
        assertTrue(host.runUntil(() -> server.chat.conversation(me, hal).size() == 2, 10000));

        hal.blocked.put(me.pkey, "0");
        pickPhoto(chat, "second".getBytes(StandardCharsets.UTF_8));
        assertTrue(host.runUntil(() -> failedPhoto(chat) != null, 10000));
        hal.blocked.clear();
        back(chat);
        ChatDetailActivity again = open(main, "Hal");
        // The unsent photo must reappear in a fresh screen for the same partner, not only in the
        // screen where it failed.
        assertTrue(host.runUntil(() -> failedPhoto(again) != null, 10000));
        failedPhoto(again).performClick();
        assertTrue(host.runUntil(() -> click(chat.getString(R.string.action_delete)), 5000));
        // Deleting removes only the local unsent photo: 2 rows in the list, and the server still
        // has the same 2.
        assertTrue(host.runUntil(() -> messages(again).getAdapter().getItemCount() == 2, 5000));
        assertEquals(2, server.chat.conversation(me, hal).size());
    }

    /**
     * Blocking a partner makes sends fail until unblocked; deleting the conversation closes the
     * screen and drops it from the list and the server.
     */
    @Test
    public void blockStopsMessagesUntilUnblockedAndConversationCanBeDeleted() throws Exception {
        Accounts.Member me = Members.create(server, "Joy", "female");
        Accounts.Member kim = Members.create(server, "Kim", "male");
        server.chat.post(kim, me, "Hey Joy", "text");
        MainContentActivity main = chatTab(me);
        ChatDetailActivity chat = open(main, "Kim");
        assertTrue(host.runUntil(() -> inChat(chat, "Hey Joy"), 10000));

        chat.findViewById(R.id.ivBlock).performClick();
        assertTrue(host.runUntil(() -> shows(chat.getString(R.string.add_report_user_title)) && click("OK"), 5000));
        // The block is checked on the server's member record, not in the UI.
        assertTrue(host.runUntil(() -> me.blocked.containsKey(kim.pkey), 5000));
        ((TextView) chat.findViewById(R.id.etChatInput)).setText("Are you there?");
        chat.findViewById(R.id.ivChatBtn).performClick();
        assertTrue(host.runUntil(() -> shows("You cannot send messages to this member.") && click("OK"), 10000));

        chat.findViewById(R.id.ivBlock).performClick();
        assertTrue(host.runUntil(() -> shows(chat.getString(R.string.remove_report_user_title)) && click("OK"), 5000));
        assertTrue(host.runUntil(() -> me.blocked.isEmpty(), 5000));
        // The text is not typed again: the refused send is expected to leave "Are you there?" in
        // the input field.
        chat.findViewById(R.id.ivChatBtn).performClick();
        assertTrue(host.runUntil(() -> inChat(chat, "Are you there?"), 10000));

        chat.findViewById(R.id.ivRemove).performClick();
        assertTrue(host.runUntil(() -> shows(chat.getString(R.string.remove_all_msg_title)) && click("OK"), 5000));
        // Confirming the removal makes the conversation finish itself, so back() only waits for it
        // to be destroyed.
        assertTrue(host.runUntil(chat::isFinishing, 10000));
        back(chat);
        assertTrue(host.runUntil(() -> row(main, "Kim") == null, 10000));
        assertTrue(server.chat.conversation(me, kim).isEmpty());
    }

    /**
     * A push shows an in-app banner while the app is in front; in the background it posts a
     * notification that opens the splash screen and then Max's conversation.
     */
    @Test
    public void chatPushShowsBannerInForegroundAndNotificationOpeningSplashInBackground() throws Exception {
        Accounts.Member me = Members.create(server, "Lia", "female");
        Accounts.Member max = Members.create(server, "Max", "male");
        Accounts.Member ned = Members.create(server, "Ned", "male");
        server.chat.post(ned, me, "Hello Lia", "text");
        MainContentActivity main = Members.loginToMain(host, me);
        push(ned, "Are you up?"); // the main screen itself is in front: its pages' push listeners hear it too
        assertTrue(host.runUntil(() -> shows("Are you up?") && shows("Ned :"), 5000));
        // The banner has to go away by itself (its view detached) before the next push is sent.
        assertTrue(host.runUntil(() -> Banner.getInstance().getBannerView().getParent() == null, 5000));
        main.findViewById(R.id.tabChat).performClick();
        ChatDetailActivity chat = open(main, "Ned"); // the push comes while another conversation is open

        push(max, "Are you free tonight?");
        assertTrue(host.runUntil(() -> shows("Are you free tonight?") && shows("Max :"), 5000));
        Banner.getInstance().getBannerView().performClick();
        // Tapping the banner opens a new conversation screen for Max on top of Ned's, not the one
        // that was open.
        assertTrue(host.runUntil(() -> host.current() != chat && host.current() instanceof ChatDetailActivity, 5000));
        assertEquals(max.pkey, host.current().getIntent().getStringExtra("memberKey"));

        Activity banner = host.current();
        // Pause, save state and stop without destroying, as when the user leaves the app.
        host.controller(banner).pause().saveInstanceState(new Bundle()).stop(); // the app goes to the background
        push(max, "Call me");
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification: the two earlier pushes came while a screen was in front and
        // showed only banners.
        assertEquals(1, shown.size());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(max.randomKey, open.getStringExtra("rkey"));
        // The notification's intent is started through the host, as tapping it would, and the app
        // has to reach Max's conversation from the splash screen.
        host.start(open);
        assertTrue(host.runUntil(() -> host.current() instanceof ChatDetailActivity && host.current() != banner
                && max.pkey.equals(host.current().getIntent().getStringExtra("memberKey")), 20000));
    }

    /**
     * A non-VIP with more than 10 messages sees only the first 10 and an unlock pop-up whose
     * button opens the VIP plans.
     */
    @Test
    public void unlockPopupOpensVipPlansWhenMessagesAreHiddenFromNonVip() throws Exception {
        Accounts.Member me = Members.create(server, "Oli", "female");
        Accounts.Member pat = Members.create(server, "Pat", "male");
        for (int i = 1; i <= 11; i++) server.chat.post(pat, me, "Msg " + i, "text"); // a non-VIP reads the first 10
        ChatDetailActivity chat = open(chatTab(me), "Pat");
        assertTrue(host.runUntilShown(UnlockMsgPopupActivity.class, 10000));
        // The conversation behind the pop-up keeps showing the visible messages.
        assertTrue(host.runUntil(() -> inChat(chat, "Msg 10"), 5000));
        assertFalse(inChat(chat, "Msg 11"));
        host.current().findViewById(R.id.btnSubmit).performClick();
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
    }

    /**
     * With photoNeedsVerifiedPhone on, the camera leads to SMS phone verification; afterwards the
     * photo sends, and the same phone logs the member in by SMS after a log-out.
     */
    @Test
    public void photoRightAsksForAVerifiedPhoneThatThenLogsInBySms() throws Exception {
        Accounts.Member me = Members.create(server, "Quin", "female");
        Accounts.Member ray = Members.create(server, "Ray", "male");
        server.chat.post(ray, me, "Show me your dog", "text");
        // A server-wide setting, switched off again in the finally block so other tests see photos
        // allowed.
        server.settings.getJSONObject("chat").put("photoNeedsVerifiedPhone", true);
        try {
            MainContentActivity main = chatTab(me);
            ChatDetailActivity chat = open(main, "Ray");
            assertTrue(host.runUntil(() -> {
                // Tapped only while the conversation is the screen in front, so taps stop once the
                // SMS screen is up.
                if (host.current() == chat) chat.findViewById(R.id.ivCameraBtn).performClick(); // once the right is known
                return host.current() instanceof SmsPhoneActivity;
            }, 10000));
            sendPhone("91234567");
            verify("00000");
            assertTrue(host.runUntil(() -> shows("The code is not correct.") && click(chat.getString(R.string.Confirm)), 10000));
            // The right code is the last one the server recorded for "+852 91234567".
            verify(server.accountRoutes.lastCodeSentTo("+852 91234567"));
            assertTrue(host.runUntil(() -> shows(chat.getString(R.string.sms_code_verify_success_title))
                    && click(chat.getString(R.string.Confirm)), 10000));
            assertTrue(host.runUntilShown(ChatDetailActivity.class, 10000));
            // The verified phone is stored with the prefix, which is what later lets SMS login
            // find this member.
            assertEquals("+852 91234567", me.profile.get("verifiedPhone"));
            pickPhoto(chat, "my dog".getBytes(StandardCharsets.UTF_8));
            assertTrue(host.runUntil(() -> server.chat.conversation(me, ray).size() == 2, 10000));
        } finally {
            server.settings.getJSONObject("chat").put("photoNeedsVerifiedPhone", false);
        }

        // openChat() is used because it returns the conversation that is still live after the
        // verification screens have closed.
        back(openChat());
        host.current().findViewById(R.id.tvSetting).performClick();
        assertTrue(host.runUntilShown(SettingActivity.class, 5000));
        host.current().findViewById(R.id.rowLogout).performClick();
        assertTrue(host.runUntil(() -> shows(AppHost.app().getString(R.string.Cancel)), 5000));
        // The newest window is taken to be the log-out alert.
        ViewGroup buttons = AppHost.windows().get(AppHost.windows().size() - 1).findViewById(R.id.llButtons);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick(); // "Log out" (the alert's title says so too)
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        host.current().findViewById(R.id.btnSms).performClick();
        assertTrue(host.runUntilShown(SmsPhoneActivity.class, 10000));
        sendPhone("91234567");
        verify(server.accountRoutes.lastCodeSentTo("+852 91234567"));
        assertTrue(host.runUntil(() -> shows(AppHost.app().getString(R.string.sms_code_verify_success_title))
                && click(AppHost.app().getString(R.string.Confirm)), 10000));
        // The SMS login has to land on the main screen as the same member, via the phone saved
        // during verification.
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));
        assertEquals(me.pkey, AppGlobal.LoginUserPkey);
    }
}
