package com.evmemex.app.content.activity.memberprofile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.EditText;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import org.robolectric.shadows.ShadowDialog;
import java.util.UUID;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.request.Member;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static StubServer server;
    AppHost host = new AppHost();
    BiConsumer<Accounts.Member, Accounts.Member> profileViewHook;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void restoreHook() {
        if (profileViewHook != null) server.onProfileView = profileViewHook;
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private boolean waitText(String text) throws Exception {
        return host.runUntil(() -> { try { return AppHost.showsText(text); } catch (Exception e) { return false; } }, 10000);
    }

    /** Waits for the editor in front to finish and hands its result to the screen that started it, as the system does. */
    private void returnTo(Activity caller, Activity editor) throws Exception {
        assertTrue(host.runUntil(editor::isFinishing, 10000));
        shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        host.runUntil(() -> false, 300);
    }

    /** Taps the option with this label in the option picker in front. */
    private void pick(String label) {
        ListView list = host.current().findViewById(R.id.lvType);
        for (int i = 0; i < list.getCount(); i++) {
            if (((String[]) list.getItemAtPosition(i))[1].equals(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void anotherMembersProfileShowsAndItsButtonsActAndComeBack() throws Exception {
        Accounts.Member bob = Members.create(server, "Bob", "male");
        bob.profile.put("profile", "I like hiking");
        bob.profile.put("height", "3");
        server.profiles.keepPhoto(bob, jpeg(40, 30));
        server.profiles.keepPhoto(bob, jpeg(30, 40));
        Accounts.Member amy = Members.create(server, "Amy", "female");
        List<String> visits = new ArrayList<>();
        profileViewHook = server.onProfileView;
        server.onProfileView = profileViewHook.andThen((viewer, viewed) -> visits.add(viewer.name + ">" + viewed.name));
        MainContentActivity main = Members.loginToMain(host, amy);

        // As a listing row opens it: the row's member is handed over, the keys go in the extras.
        Member row = new Member();
        row.mPkey = bob.pkey;
        row.mRandomKey = bob.randomKey;
        row.mName = bob.name;
        MemberProfileActivity.setTempMemberData(row);
        main.startActivity(new Intent(main, MemberProfileActivity.class).putExtra("randomKey", bob.randomKey).putExtra("userKey", bob.pkey));
        assertTrue(host.runUntilShown(MemberProfileActivity.class, 5000));
        Activity profile = host.current();
        assertTrue(waitText("I like hiking"));
        assertTrue(AppHost.showsText("170-179 cm"));
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.VPMemberPhoto)).getAdapter().getCount());
        assertEquals(List.of("Amy>Bob"), visits);

        profile.findViewById(R.id.btnBookmark).performClick();
        assertTrue(waitText(text(R.string.member_profile_bookmarked)));
        assertTrue(server.profiles.bookmarks.get(amy.pkey).contains(bob.pkey));

        profile.findViewById(R.id.btnLike).performClick();
        assertEquals(text(R.string.member_profile_liked), ((Button) profile.findViewById(R.id.btnLike)).getText().toString());

        profile.findViewById(R.id.btnChat).performClick();
        assertTrue(host.runUntilShown(ChatDetailActivity.class, 5000));
        host.current().finish();
        assertTrue(host.runUntilShown(MemberProfileActivity.class, 5000));

        profile.findViewById(R.id.btnBlock).performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        Activity reasons = host.current();
        pick("Spam or advertising");
        returnTo(profile, reasons);
        assertTrue(waitText(text(R.string.member_profile_unblock)));
        assertEquals("1", amy.blocked.get(bob.pkey));
    }

    @Test
    public void ownProfileEditsAreSavedReadBackAfterARestartAndSignUpEndsOnTheMainScreen() throws Exception {
        TokenHelper.ClearSavedToken(AppHost.app());
        host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        String email = "p" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AccountHelper.SharedHelper(host.current()).doSignUp(email, Members.PASSWORD, "Amy", "female", "1995-04-01");
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        Activity self = host.current();
        Accounts.Member amy = server.accounts.member(email);
        assertTrue(host.runUntil(() -> server.calls().contains("/api/Member/GetProfile"), 10000));
        host.runUntil(() -> false, 500);

        self.findViewById(R.id.rowLocation).performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        Activity editor = host.current();
        pick("Kowloon");
        returnTo(self, editor);

        self.findViewById(R.id.rowName).performClick();
        assertTrue(host.runUntilShown(ProfileTextEditActivity.class, 5000));
        editor = host.current();
        EditText name = editor.findViewById(R.id.etText);
        name.setText("");
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        assertEquals(text(R.string.error_field_required), String.valueOf(name.getError()));
        name.setText("Amelia");
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        returnTo(self, editor);

        assertTrue(host.runUntil(() -> "Amelia".equals(amy.name) && "2".equals(amy.location), 10000));

        shadowOf(self).clickMenuItem(R.id.action_complete);
        assertTrue(host.runUntilShown(MainContentActivity.class, 10000));
        host.current().findViewById(R.id.tvProfile).performClick();
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 5000));
        self = host.current();
        assertTrue(waitText(email));
        self.findViewById(R.id.rowBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        self.findViewById(R.id.rowHeight).performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        editor = host.current();
        pick("160-169 cm");
        returnTo(self, editor);
        self.findViewById(R.id.rowIntro).performClick();
        assertTrue(host.runUntilShown(ProfileTextEditActivity.class, 5000));
        editor = host.current();
        ((EditText) editor.findViewById(R.id.etText)).setText("Hello, I am Amelia");
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        returnTo(self, editor);
        assertTrue(host.runUntil(() -> "1990-01-15".equals(amy.birthday) && "2".equals(amy.profile.get("height")) && "Hello, I am Amelia".equals(amy.profile.get("profile")), 10000));

        AppHost restart = new AppHost();
        restart.launch();
        assertTrue(restart.runUntilShown(MainContentActivity.class, 20000));
        restart.current().findViewById(R.id.tvProfile).performClick();
        assertTrue(restart.runUntilShown(SelfProfileActivity.class, 5000));
        host = restart;
        assertTrue(waitText("Hello, I am Amelia"));
        for (String shown : List.of("Amelia", "Kowloon", "1990-01-15", "160-169 cm")) assertTrue(shown, AppHost.showsText(shown));
    }
}
