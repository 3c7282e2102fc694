/*
 * Exercises the member profile screens under Robolectric against one shared stub server. It covers
 * another member's profile and its bookmark, like, chat and block buttons, and own-profile edits
 * read back after a restart. It also covers a profile that fails to load, photo upload, set-main,
 * hide, delete and crop, and changes of email, contact info, lover criteria and password ending in
 * a login with the new details. Tests act through views, menus and picker rows. They then wait
 * with host.runUntil until the server's Accounts.Member objects or route records show the change.
 * Helpers find clickable views by text across all windows, pick labelled options and tap photo
 * actions.
 */
package com.evmemex.app.content.activity.memberprofile;

import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import com.evmemex.app.content.activity.blog.list.BlogListContainerActivity;
import com.evmemex.app.content.activity.managephoto.CropPhotoActivity;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.server.ProfileRoutes;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import static org.junit.Assert.assertArrayEquals;
import android.app.DatePickerDialog;
import android.widget.EditText;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.LoginActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.evmemex.app.content.activity.memberprofile.edit.LoverCriteriaActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.YesNoHelper;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import org.robolectric.shadows.ShadowDialog;
import java.util.UUID;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static StubServer server;
    AppHost host = new AppHost();
    /**
     * Null unless a test wraps the server's profile-view hook; it then holds the original, which
     * restoreHook puts back after the test.
     */
    BiConsumer<Accounts.Member, Accounts.Member> profileViewHook;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @Before
    public void reset() {
        // The app's singletons outlive a test here (one process per test run): each test starts them anew, as a new process would.
        ReflectionHelpers.setStaticField(DataLoader.class, "sDataLoader", null);
        ReflectionHelpers.setStaticField(YesNoHelper.class, "sYesNoHelper", null);
    }

    @After
    public void restoreHook() {
        // Puts back the unwrapped hook, so the recording lambda of one test does not run in later
        // tests that share the server.
        if (profileViewHook != null) server.onProfileView = profileViewHook;
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private boolean waitText(String text) throws Exception {
        // Polls for up to ten seconds; an exception from showsText while windows change counts as
        // not shown yet.
        return host.runUntil(() -> { try { return AppHost.showsText(text); } catch (Exception e) { return false; } }, 10000);
    }

    /** Waits for the editor in front to finish; the host hands its result to the screen that started it, as the system does. */
    private void returnTo(Activity editor) throws Exception {
        // The editor must be destroyed before its result reaches the screen that started it.
        assertTrue(host.runUntil(editor::isDestroyed, 10000));
        // Runs 300 ms more so that screen can handle the result and send any save it starts.
        host.runUntil(() -> false, 300);
    }

    /** Taps the option with this label in the option picker in front. */
    private void pick(String label) {
        ListView list = host.current().findViewById(R.id.lvType);
        for (int i = 0; i < list.getCount(); i++) {
            // Each picker item is a String[] whose element 1 is the shown label; the first row
            // with an equal label is clicked, with its position as the id.
            if (((String[]) list.getItemAtPosition(i))[1].equals(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test at once, instead of timing out later, when no row has this label.
        throw new AssertionError("no option " + label);
    }

    /** Clicks the shown view with this text that takes clicks (a dialog's button rather than its title). */
    private static boolean clickButton(String label) throws Exception {
        List<View> roots = AppHost.windows();
        // Searches the last window first, which the failed-load test also takes as the alert in
        // front, so a dialog's button wins over matching text beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findClickable(roots.get(i), label);
            if (found != null) return found.performClick();
        }
        return false;
    }

    private static View findClickable(View v, String label) {
        if (!v.isShown()) return null;
        // Needs the exact text and a click listener, so plain labels with the same text, such as a
        // dialog title, are passed over.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findClickable(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown list row (a RecyclerView child) with a text that begins with this one. */
    private static View memberRow(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            // From a matching TextView, climbs to the ancestor that is a direct child of a
            // RecyclerView. A match outside any RecyclerView gives null, and the search goes on
            // with the next sibling.
            return v.getParent() instanceof RecyclerView ? v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = memberRow(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes an all-black image of the given size; only the width and height matter to the
        // tests, for the photo count, rotation and crop.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** A profile's latest post leads to the member's posts (as many as given); back returns to the profile. */
    private void latestPostOpensPosts(Activity profile, String post, int count) throws Exception {
        assertTrue(waitText(post));
        profile.findViewById(R.id.rowBlog).performClick();
        assertTrue(host.runUntilShown(BlogListContainerActivity.class, 5000));
        RecyclerView blogs = host.current().findViewById(R.id.recyclerView);
        // The adapter can be null until the posts load, so both the adapter and the count are
        // checked.
        assertTrue(host.runUntil(() -> blogs.getAdapter() != null && blogs.getAdapter().getItemCount() == count, 10000));
        // Finishing the posts screen acts as back; the profile activity must come to the front
        // again.
        host.current().finish();
        assertTrue(host.runUntilShown(profile.getClass(), 5000));
    }

    @Test
    public void anotherMembersProfileShowsAndItsButtonsActAndComeBack() throws Exception {
        Accounts.Member bob = Members.create(server, "Bob", "male");
        bob.profile.put("profile", "I like hiking");
        // The profile screen shows this height value as "170-179 cm", as the check below asserts.
        bob.profile.put("height", "3");
        // Keeps a landscape and a portrait photo, so the profile pager must show two pages.
        server.profiles.keepPhoto(bob, jpeg(40, 30));
        server.profiles.keepPhoto(bob, jpeg(30, 40));
        Accounts.Member amy = Members.create(server, "Amy", "female");
        List<String> visits = new ArrayList<>();
        profileViewHook = server.onProfileView;
        // Wraps the original hook with andThen, so the server's own handling still runs and each
        // view is also recorded as "viewer>viewed".
        server.onProfileView = profileViewHook.andThen((viewer, viewed) -> visits.add(viewer.name + ">" + viewed.name));
        server.blogs.post(bob, "Bob on the trail", "");
        server.blogs.post(bob, "Bob at the lake", "");
        Members.loginToMain(host, amy);

        // The yes/no grid lists Bob (the newest member but Amy); a tap on his photo opens his profile.
        assertTrue(host.runUntil(() -> memberRow(host.current().getWindow().getDecorView(), "Bob,") != null, 15000));
        memberRow(host.current().getWindow().getDecorView(), "Bob,").findViewById(R.id.item_member_photo).performClick();
        assertTrue(host.runUntilShown(MemberProfileActivity.class, 5000));
        Activity profile = host.current();
        assertTrue(waitText("I like hiking"));
        assertTrue(waitText("170-179 cm"));
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.VPMemberPhoto)).getAdapter().getCount());
        // Exactly one view, by Amy of Bob, is recorded when the profile opens.
        assertEquals(List.of("Amy>Bob"), visits);

        // His latest post leads to his posts.
        latestPostOpensPosts(profile, "Bob at the lake", 2);

        profile.findViewById(R.id.btnBookmark).performClick();
        assertTrue(waitText(text(R.string.member_profile_bookmarked)));
        assertTrue(server.profiles.bookmarks.get(amy.pkey).contains(bob.pkey));

        profile.findViewById(R.id.btnLike).performClick();
        // The button's text changes at once; the server-side like is then awaited on its own.
        assertEquals(text(R.string.member_profile_liked), ((Button) profile.findViewById(R.id.btnLike)).getText().toString());
        assertTrue(host.runUntil(() -> server.members.liked(amy, bob), 10000));

        profile.findViewById(R.id.btnChat).performClick();
        assertTrue(host.runUntilShown(ChatDetailActivity.class, 5000));
        host.current().finish();
        assertTrue(host.runUntilShown(MemberProfileActivity.class, 5000));

        profile.findViewById(R.id.btnBlock).performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        Activity reasons = host.current();
        // Choosing a reason closes the picker and returns it to the profile, which sends the
        // block.
        pick("Spam or advertising");
        returnTo(reasons);
        assertTrue(waitText(text(R.string.member_profile_unblock)));
        assertEquals("2", amy.blocked.get(bob.pkey)); // the key of "Spam or advertising"
    }

    @Test
    public void ownProfileEditsAreSavedReadBackAfterARestartAndSignUpEndsOnTheMainScreen() throws Exception {
        // Starts logged out so that the launch stops on the landing screen, where the sign-up
        // starts.
        TokenHelper.ClearSavedToken(AppHost.app());
        host.launch();
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        String email = "p" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AccountHelper.SharedHelper(host.current()).doSignUp(email, Members.PASSWORD, "Amy", "female", "1995-04-01");
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 20000));
        Activity self = host.current();
        Accounts.Member amy = server.accounts.member(email);
        assertTrue(host.runUntil(() -> server.calls().contains("/api/Member/GetProfile"), 10000));
        // Gives the loaded profile time to fill the rows before they are tapped.
        host.runUntil(() -> false, 500);

        self.findViewById(R.id.rowLocation).performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        Activity editor = host.current();
        // The server stores Kowloon as location "2", the value the later check waits for.
        pick("Kowloon");
        returnTo(editor);

        self.findViewById(R.id.rowName).performClick();
        assertTrue(host.runUntilShown(ProfileTextEditActivity.class, 5000));
        editor = host.current();
        EditText name = editor.findViewById(R.id.etText);
        name.setText("");
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        // An empty name is refused with a field error and the editor stays open; only the second
        // completion returns.
        assertEquals(text(R.string.error_field_required), String.valueOf(name.getError()));
        name.setText("Amelia");
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        returnTo(editor);

        // Both edits are awaited on the server's member object, which is updated as each save
        // arrives.
        assertTrue(host.runUntil(() -> "Amelia".equals(amy.name) && "2".equals(amy.location), 10000));

        // Completing the profile sends the new member on to the main screen.
        shadowOf(self).clickMenuItem(R.id.action_complete);
        assertTrue(host.runUntilShown(MainContentActivity.class, 10000));
        host.current().findViewById(R.id.tvProfile).performClick();
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 5000));
        self = host.current();
        assertTrue(waitText(email));
        self.findViewById(R.id.rowBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1990, 0, 15) is 15 January 1990, the "1990-01-15"
        // the server must store.
        picker.updateDate(1990, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        self.findViewById(R.id.rowHeight).performClick();
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        editor = host.current();
        // This height label is stored as "2", as the server check below shows.
        pick("160-169 cm");
        returnTo(editor);
        self.findViewById(R.id.rowIntro).performClick();
        assertTrue(host.runUntilShown(ProfileTextEditActivity.class, 5000));
        editor = host.current();
        ((EditText) editor.findViewById(R.id.etText)).setText("Hello, I am Amelia");
        shadowOf(editor).clickMenuItem(R.id.action_complete);
        returnTo(editor);
        assertTrue(host.runUntil(() -> "1990-01-15".equals(amy.birthday) && "2".equals(amy.profile.get("height")) && "Hello, I am Amelia".equals(amy.profile.get("profile")), 10000));

        AppHost restart = new AppHost();
        restart.launch();
        assertTrue(restart.runUntilShown(MainContentActivity.class, 20000));
        restart.current().findViewById(R.id.tvProfile).performClick();
        assertTrue(restart.runUntilShown(SelfProfileActivity.class, 5000));
        // waitText polls through the host field, so it is switched to the restarted app before
        // waiting.
        host = restart;
        assertTrue(waitText("Hello, I am Amelia"));
        // The message names whichever text is missing after the restart.
        for (String shown : List.of("Amelia", "Kowloon", "1990-01-15", "160-169 cm")) assertTrue(shown, AppHost.showsText(shown));
    }

    @Test
    public void anOwnProfileThatCannotBeLoadedKeepsTheSavedOneAndItsAlertOutlastsBack() throws Exception {
        Accounts.Member amy = Members.create(server, "Amy", "female");
        MainContentActivity main = Members.loginToMain(host, amy);
        // The location saved at login; the failed load below must leave it unchanged.
        String location = AppGlobal.mMember().mLocation;
        assertTrue(location != null && !location.isEmpty());
        // The routes map stores paths lowercased; the original handler is kept so the finally
        // block can put it back.
        StubServer.Handler getProfile = ReflectionHelpers.<Map<String, StubServer.Handler>>getField(server, "routes").get("/api/member/getprofile");
        // From here every GetProfile call throws, so opening the own profile shows the alert.
        server.route("/api/Member/GetProfile", true, c -> { throw new IllegalStateException("down"); });
        try {
            main.findViewById(R.id.tvProfile).performClick();
            assertTrue(host.runUntilShown(SelfProfileActivity.class, 5000));
            assertTrue(waitText(text(R.string.Activity_Msg_Alert_Title)));
            // turning the device makes the screen anew, and no member is handed to it this time
            host.controller(host.current()).recreate();
            Activity self = host.current();
            assertTrue(waitText(text(R.string.Activity_Msg_Alert_Title)));
            List<View> windows = AppHost.windows();
            // The last window is the alert; a back key down and up are sent to it, and it must
            // still be there afterwards.
            View alert = windows.get(windows.size() - 1);
            alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            host.runUntil(() -> false, 300);
            // Only its Confirm button closes the alert, and with it the profile screen.
            assertTrue(clickButton(text(R.string.Confirm)));
            assertTrue(host.runUntil(self::isDestroyed, 5000));
        } finally {
            server.route("/api/Member/GetProfile", true, getProfile);
        }
        assertEquals(location, AppGlobal.mMember().mLocation);
        // Neither the member in memory nor the profile stored on the device is replaced by the
        // failed load.
        assertEquals(location, Member.loadProfile(AppHost.app()).mLocation);
    }

    @Test
    public void photosAreUploadedSetMainHiddenDeletedAndCropped() throws Exception {
        Accounts.Member amy = Members.create(server, "Amy", "female");
        server.blogs.post(amy, "Amy's first post", "");
        Members.loginToMain(host, amy).findViewById(R.id.tvProfile).performClick();
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 5000));
        Activity self = host.current();
        assertTrue(waitText(amy.email));

        // Her latest post leads to her own posts.
        latestPostOpensPosts(self, "Amy's first post", 1);

        // Two photos picked from the album at once.
        self.findViewById(R.id.ivAddPhotoOnClick).performClick();
        // A confirmation comes before the choice between camera and album.
        assertTrue(waitText(text(R.string.Confirm)));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(waitText(text(R.string.album)));
        assertTrue(AppHost.click(text(R.string.album)));
        ClipData picked = null;
        // Writes two files, 40x30 and 30x40. The first creates the ClipData and the second is
        // added as another item, as an album returns a multiple pick.
        for (int[] size : new int[][]{{40, 30}, {30, 40}}) {
            File file = new File(AppHost.app().getCacheDir(), size[0] + "x" + size[1] + ".jpg");
            Files.write(file.toPath(), jpeg(size[0], size[1]));
            if (picked == null) picked = ClipData.newRawUri("photos", Uri.fromFile(file));
            else picked.addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivers the pick as the album's result for the get-content intent the screen started.
        shadowOf(self).receiveResult(gallery, Activity.RESULT_OK, result);
        ViewPager pager = self.findViewById(R.id.VPMemberPhoto);
        assertTrue(host.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 10000));
        List<ProfileRoutes.Photo> photos = server.profiles.photos.get(amy.pkey);
        ProfileRoutes.Photo second = photos.get(1);
        // The first uploaded photo becomes the main photo.
        assertEquals(photos.get(0).url, amy.photo);

        host.runUntil(() -> false, 1500); // the pager's pages take their click listener a second after they show
        pager.findViewById(R.id.IVMemberPhoto).performClick();
        assertTrue(host.runUntilShown(UploadPhotoActivity.class, 5000));
        Activity manager = host.current();
        RecyclerView grid = manager.findViewById(R.id.recyclerView);
        // The grid holds one item more than there are photos: three for two here, and two for one
        // after the delete.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 3, 10000));
        // Position 2 is the second upload; setting it as main moves it to the front of the
        // server's list.
        tapPhoto(grid, 2, R.string.upload_photo_action_set_main);
        assertTrue(host.runUntil(() -> second.url.equals(amy.photo) && photos.get(0) == second, 10000));

        manager.findViewById(R.id.swShowPhoto).performClick();
        // The switch hides the photos from the public; the server stores the flag as "false".
        assertTrue(host.runUntil(() -> "false".equals(amy.profile.get("photoShowToPublic")), 10000));

        // After the swap, position 2 is the first upload, and deleting it leaves only the second.
        tapPhoto(grid, 2, R.string.upload_photo_action_delete);
        assertTrue(waitText(text(R.string.upload_photo_delete_confirm)));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 2 && photos.size() == 1, 10000));

        tapPhoto(grid, 1, R.string.upload_photo_action_crop);
        assertTrue(host.runUntilShown(CropPhotoActivity.class, 5000));
        Activity crop = host.current();
        CropImageView cropper = crop.findViewById(R.id.cropImageView);
        // Saving needs the original bitmap loaded into the crop view first.
        assertTrue(host.runUntil(() -> cropper.getOriBitmap() != null, 10000));
        shadowOf(crop).clickMenuItem(R.id.action_save);
        assertTrue(host.runUntil(crop::isFinishing, 10000));
        // With no move, the 30x30 box sits in the middle of the 30x40 photo: x 0, y (40-30)/2 = 5,
        // width and height 30.
        assertArrayEquals(new int[]{0, 5, 30, 30}, second.crop);
        // The stored main photo is read back from its URL to check that the crop was applied at
        // 30x30.
        BufferedImage stored = ImageIO.read(new URL(amy.photo));
        assertEquals(30, stored.getWidth());
        assertEquals(30, stored.getHeight());
    }

    @Test
    public void aCropMovedOnATurnedPhotoIsSentInTheOriginal() throws Exception {
        Accounts.Member amy = Members.create(server, "Amy", "female");
        // Keeps one 30x40 portrait photo, so turning it once makes it 40x30 on screen.
        ProfileRoutes.Photo photo = server.profiles.keepPhoto(amy, jpeg(30, 40));
        Members.loginToMain(host, amy).findViewById(R.id.tvProfile).performClick();
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 5000));
        ViewPager pager = host.current().findViewById(R.id.VPMemberPhoto);
        assertTrue(host.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1, 10000));
        host.runUntil(() -> false, 1500); // the pager's pages take their click listener a second after they show
        pager.findViewById(R.id.IVMemberPhoto).performClick();
        assertTrue(host.runUntilShown(UploadPhotoActivity.class, 5000));
        RecyclerView grid = host.current().findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 2, 10000));
        tapPhoto(grid, 1, R.string.upload_photo_action_crop);
        assertTrue(host.runUntilShown(CropPhotoActivity.class, 5000));
        Activity crop = host.current();
        CropImageView cropper = crop.findViewById(R.id.cropImageView);
        // A width over 40 shows the crop view has been laid out, so the touch point below lands
        // inside it.
        assertTrue(host.runUntil(() -> cropper.getOriBitmap() != null && cropper.getWidth() > 40, 10000));

        // Turned once, the photo is 40 x 30 with the 30 x 30 box in its middle; the box is moved to its left edge,
        // which is the bottom of the original.
        crop.findViewById(R.id.ivRotate).performClick();
        // The centre of the view's content area, inside the box the cropper first places in the
        // middle of the photo.
        float x = cropper.getPaddingLeft() + (cropper.getWidth() - cropper.getPaddingLeft() - cropper.getPaddingRight()) / 2f;
        float y = cropper.getPaddingTop() + (cropper.getHeight() - cropper.getPaddingTop() - cropper.getPaddingBottom()) / 2f;
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Drags the box 10 px to the left on the turned photo.
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 10, y, 0));
        cropper.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - 10, y, 0));
        shadowOf(crop).clickMenuItem(R.id.action_save);
        assertTrue(host.runUntil(crop::isFinishing, 10000));
        // The left edge of the turned photo is the bottom of the original, so the box ends at y
        // 40-30 = 10 in the original's coordinates.
        assertArrayEquals(new int[]{0, 10, 30, 30}, photo.crop);
    }

    private void tapPhoto(RecyclerView grid, int position, int action) throws Exception {
        // Rows are bound only after layout, so it waits until this position has a view holder.
        host.runUntil(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photoLayout).performClick();
        // Tapping a photo opens a choice of actions; the one named by action is clicked.
        assertTrue(waitText(text(action)));
        assertTrue(AppHost.click(text(action)));
    }

    @Test
    public void emailPasswordContactInfoAndLoverCriteriaAreChanged() throws Exception {
        Accounts.Member amy = Members.create(server, "Amy", "female");
        MainContentActivity main = Members.loginToMain(host, amy);
        main.findViewById(R.id.tvProfile).performClick();
        assertTrue(host.runUntilShown(SelfProfileActivity.class, 5000));
        Activity self = host.current();
        assertTrue(waitText(amy.email));

        self.findViewById(R.id.rowEmail).performClick();
        assertTrue(host.runUntilShown(ChangeEmailActivity.class, 5000));
        Activity editor = host.current();
        EditText email = editor.findViewById(R.id.etEmail);
        email.setText("amy.at.example.com");
        editor.findViewById(R.id.btnSave).performClick();
        // An address without @ is refused with a field error and the editor stays open.
        assertEquals(text(R.string.base_string_invalid_email), String.valueOf(email.getError()));
        String newEmail = "new" + amy.email;
        email.setText(newEmail);
        editor.findViewById(R.id.btnSave).performClick();
        returnTo(editor);
        assertTrue(waitText(newEmail));
        // The server finds the same member object under the new address.
        assertEquals(amy, server.accounts.member(newEmail));

        // The first round saves Facebook and Line; the second reopens the editor only to check
        // that the saved Facebook value is loaded back.
        for (int round = 0; round < 2; round++) {
            self.findViewById(R.id.rowContactInfo).performClick();
            assertTrue(host.runUntilShown(EditContactInfoActivity.class, 5000));
            editor = host.current();
            EditText facebook = editor.findViewById(R.id.etFacebook);
            if (round == 1) {
                assertTrue(host.runUntil(() -> facebook.getText().toString().equals("amy.fb"), 5000));
                editor.finish();
                break;
            }
            facebook.setText("amy.fb");
            ((EditText) editor.findViewById(R.id.etLine)).setText("amyline");
            editor.findViewById(R.id.btnSave).performClick();
            returnTo(editor);
            assertEquals("amyline", amy.profile.get("line"));
        }

        self.findViewById(R.id.rowLoverCriteria).performClick();
        assertTrue(host.runUntilShown(LoverCriteriaActivity.class, 5000));
        editor = host.current();
        ((EditText) editor.findViewById(R.id.etLoverCriteria)).setText("Kind and funny");
        ((EditText) editor.findViewById(R.id.etAgeFrom)).setText("30");
        ((EditText) editor.findViewById(R.id.etAgeTo)).setText("40");
        editor.findViewById(R.id.btnSave).performClick();
        returnTo(editor);
        assertEquals("Kind and funny", amy.profile.get("loverCriteria"));
        assertEquals("40", amy.profile.get("ageTo"));

        main.findViewById(R.id.tvSetting).performClick();
        // The settings tab shows its rows after a moment, so the others row is awaited.
        assertTrue(host.runUntil(() -> host.current().findViewById(R.id.rowOthers) != null, 5000));
        host.current().findViewById(R.id.rowOthers).performClick();
        assertTrue(host.runUntil(() -> host.current().findViewById(R.id.rowChangePassword) != null
                && host.current().findViewById(R.id.rowChangePassword).isShown(), 10000));
        host.current().findViewById(R.id.rowChangePassword).performClick();
        assertTrue(host.runUntilShown(ChangePasswordActivity.class, 5000));
        editor = host.current();
        ((EditText) editor.findViewById(R.id.etOldPassword)).setText("wrong-one");
        ((EditText) editor.findViewById(R.id.etNewPassword)).setText("newpass12");
        ((EditText) editor.findViewById(R.id.etConfirmPassword)).setText("newpass12");
        editor.findViewById(R.id.btnSave).performClick();
        // A wrong current password gets this message in an alert, and the editor stays open for
        // another try.
        assertTrue(waitText("The current password is incorrect."));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        ((EditText) editor.findViewById(R.id.etOldPassword)).setText(Members.PASSWORD);
        editor.findViewById(R.id.btnSave).performClick();
        // With the right current password, the change succeeds and the editor closes.
        assertTrue(host.runUntil(editor::isFinishing, 10000));

        host.current().finish(); // back from the other settings to the settings, and log out there
        host.runUntil(() -> false, 300);
        host.current().findViewById(R.id.rowLogout).performClick();
        assertTrue(waitText(text(R.string.Cancel)));
        // clickButton is used so the dialog's logout button is clicked rather than any other text
        // matching the label.
        assertTrue(clickButton(text(R.string.logout)));
        assertTrue(host.runUntilShown(LandingActivity.class, 20000));
        host.current().findViewById(R.id.btnLogin).performClick();
        assertTrue(host.runUntilShown(LoginActivity.class, 5000));
        ((EditText) host.current().findViewById(R.id.etEmail)).setText(newEmail);
        ((EditText) host.current().findViewById(R.id.etPassword)).setText("newpass12");
        host.current().findViewById(R.id.btnLogin).performClick();
        // Logging in with the changed email and password shows that both changes reached the
        // server.
        assertTrue(host.runUntilShown(MainContentActivity.class, 20000));
    }
}
