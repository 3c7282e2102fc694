/*
 * Robolectric end-to-end tests of the blog screens, which drive the real app against a stub server
 * started once for the class. Each test creates members on the server, logs in through the app's
 * own screens and opens the blog tab. It then acts on views while host.runUntil advances the app
 * until a condition holds. Server state (posts, replies, likes, blocks, the list of calls) is read
 * back directly to check what the app sent. Reflection reaches private app fields where no view
 * shows the state. reset clears the shared DataLoader and makes manual refreshes immediate before
 * each test, and restore puts the interval back afterwards.
 */
package com.evmemex.app.content.activity.blog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.evmemex.app.Members;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.blog.list.BlogListContainerActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.inner.BlogReplyInnerListActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.outer.BlogReplyListActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DataObject;
import com.evmemex.launcher.AppHost;
import com.evmemex.server.Accounts;
import com.evmemex.server.BlogRoutes;
import com.evmemex.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlogTest {

    /**
     * Shared by all tests, and posts from earlier tests stay on it. Members get unique e-mails,
     * but other members' posts can still show in the all-members list, so counts on that list are
     * lower bounds.
     */
    static StubServer server;
    /**
     * JUnit makes a new instance per test method, so each test gets its own host.
     */
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @Before
    public void reset() throws Exception {
        // the loader is one object for the whole run: start it anew, as a new process would (its requests too)
        ReflectionHelpers.setStaticField(DataLoader.class, "sDataLoader", null);
        // a pulled list reloads at once instead of after two minutes
        server.settings.getJSONObject("appTypeList").getJSONObject("timerInterval").put("refreshListingDataManually", 0);
    }

    @After
    public void restore() throws Exception {
        // Puts 120 back after each test, so the 0 written in reset does not outlast this class's
        // tests.
        server.settings.getJSONObject("appTypeList").getJSONObject("timerInterval").put("refreshListingDataManually", 120);
    }

    /** Logs the member in and opens the main screen's blog page. */
    private MainContentActivity openBlogs(Accounts.Member member) throws Exception {
        MainContentActivity main = Members.loginToMain(host, member);
        main.findViewById(R.id.tabBlog).performClick();
        return main;
    }

    /** The shown list (RecyclerView) of the page at this index of the blog pager of the activity in front. */
    private RecyclerView list(int page) {
        // The page is reached through the adapter's getItem and that fragment's view. This relies
        // on the returned fragment already having a view; otherwise getView is null.
        androidx.viewpager.widget.ViewPager pager = host.current().findViewById(R.id.viewPager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.recyclerView);
    }

    /** Taps a tab of the blog page (0 all, 1 mine, 2 notices). */
    private void tab(int index) {
        ((TabLayout) host.current().findViewById(R.id.pagerTab)).getTabAt(index).select();
    }

    private int rows(RecyclerView list) {
        // An adapter not yet set counts as zero rows, so runUntil conditions can poll before a
        // page has loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** A row of a list, bound afresh by its adapter (laid out or not), that shows this text; taps on it act as on the list. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, String text) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Every call creates and binds a holder for each position in turn, so the first match in
        // adapter order wins; of two rows showing the same text, only the earlier one is found.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (shows(holder.itemView, text)) return holder.itemView;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Runs of whitespace fold to one space and the ends are trimmed. Text shown as "Rose
        // replies " with a trailing space therefore matches "Rose replies".
        if (v instanceof TextView && ((TextView) v).getText().toString().replaceAll("\\s+", " ").trim().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private mListener and calls the app's refresh handler
        // directly, with no drag gesture; a rename of that field breaks this with
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void allMembersBlogsPageAndRefreshAndOneMembersBlogsOpenFromARow() throws Exception {
        Accounts.Member me = Members.create(server, "Ann", "female");
        Accounts.Member bob = Members.create(server, "Bob", "male");
        Accounts.Member carl = Members.create(server, "Carl", "male");
        server.blogs.post(carl, "Carl was here", "");
        for (int i = 1; i <= 12; i++) server.blogs.post(bob, "Bob post " + i, "");
        openBlogs(me);

        // Other members' posts may also be listed, so the first page is only required to bring at
        // least 10 rows, and Bob's last post must be among them.
        assertTrue(host.runUntil(() -> rows(list(0)) >= 10, 20000));
        assertTrue(shows("Bob post 12"));
        RecyclerView all = list(0);
        // Scrolling to the last row makes the list load its next page. Bob's 12 posts plus Carl's
        // give at least 13 rows.
        all.scrollToPosition(rows(all) - 1);
        assertTrue(host.runUntil(() -> rows(all) >= 13, 10000));

        server.blogs.post(carl, "Carl again", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a pull comes after the last page has loaded, not in its millisecond
        pullToRefresh((SwipeRefreshLayout) all.getParent());
        // The new post appears only if the pull is acted on at once, which reset's zero refresh
        // interval allows.
        assertTrue(host.runUntil(() -> row(all, "Carl again") != null, 10000));

        // The row's moreContainer opens the author's own blog list, here Bob's.
        row(all, "Bob post 12").findViewById(R.id.moreContainer).performClick();
        assertTrue(host.runUntilShown(BlogListContainerActivity.class, 5000));
        RecyclerView bobs = host.current().findViewById(R.id.recyclerView);
        // Scrolling to the end inside the condition keeps asking for pages until exactly Bob's 12
        // posts are loaded; a post by anyone else would make the count differ.
        assertTrue(host.runUntil(() -> { bobs.scrollToPosition(rows(bobs) - 1); return rows(bobs) == 12; }, 10000));
        // Only laid-out children are checked, and each must carry Bob's name.
        for (int i = 0; i < bobs.getChildCount(); i++) {
            assertTrue(((TextView) bobs.getChildAt(i).findViewById(R.id.tvNameAndAge)).getText().toString().startsWith("Bob"));
        }
    }

    @Test
    public void aPostWithTextAndPhotoAfterTheRightCheckAnEmptyOneIsRefusedAndTheNextOneNeedsVip() throws Exception {
        Accounts.Member me = Members.create(server, "Dora", "female");
        openBlogs(me);
        host.current().findViewById(R.id.fabCreate).performClick();
        assertTrue(host.runUntilShown(BlogCreateActivity.class, 10000));
        Activity create = host.current();

        // Submitting with empty content must stop at the error dialog before anything is posted.
        shadowOf(create).clickMenuItem(R.id.action_submit);
        assertTrue(shows(text(R.string.blog_create_error_content_empty)));
        assertTrue(AppHost.click(text(R.string.Confirm)));

        ((EditText) create.findViewById(R.id.etContent)).setText("Sunny day at the beach");
        // The photo chooser must offer the album entry before it is tapped.
        create.findViewById(R.id.addPhotoContainer).performClick();
        assertTrue(shows(text(R.string.album)) && AppHost.click(text(R.string.album)));
        File photo = new File(create.getCacheDir(), "beach.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes());
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // receiveResult answers the gallery intent the screen started, with a file Uri to the
        // bytes written just above.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(create).clickMenuItem(R.id.action_submit);
        // Waits until the create screen has closed after the submit.
        back();

        // The post is read back from the stub server, and its image is fetched from the server's
        // URL to check the uploaded bytes.
        BlogRoutes.Post post = server.blogs.postsOf(me).get(0);
        assertEquals("Sunny day at the beach", post.content);
        assertEquals("jpeg bytes", new String(new URL(server.url() + post.image).openStream().readAllBytes()));
        tab(1);
        assertTrue(host.runUntil(() -> row(list(1), "Sunny day at the beach") != null, 10000));

        // A second create on the same day is refused. "post once a day" is the stub server's
        // refusal text, and Confirm leads to the payment plans.
        host.current().findViewById(R.id.fabCreate).performClick();
        assertTrue(shows("post once a day"));
        assertTrue(AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
    }

    @Test
    public void myBlogsShowOnlyMyPostsAndDeleteOneAfterConfirming() throws Exception {
        Accounts.Member me = Members.create(server, "Eve", "female");
        server.blogs.post(me, "Eve one", "");
        server.blogs.post(Members.create(server, "Finn", "male"), "Finn hi", "");
        server.blogs.post(me, "Eve two", "");
        openBlogs(me);
        tab(1);
        RecyclerView mine = list(1);
        // Exactly two rows are expected, so Finn's post must not appear on Eve's list.
        assertTrue(host.runUntil(() -> rows(mine) == 2 && row(mine, "Eve one") != null, 10000));

        row(mine, "Eve one").findViewById(R.id.ivRemove).performClick();
        // The removal waits for the confirm dialog. The server copy is checked below, so the row
        // disappearing locally is not enough.
        assertTrue(shows(text(R.string.blog_list_my_remove_msg)) && AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntil(() -> rows(mine) == 1 && row(mine, "Eve two") != null, 10000));
        assertEquals(1, server.blogs.postsOf(me).size());
        assertEquals("Eve two", server.blogs.postsOf(me).get(0).content);
    }

    @Test
    public void likesCountAtOnceAndOnTheServerAndALikeOnThePostScreenReachesTheList() throws Exception {
        Accounts.Member me = Members.create(server, "Gina", "female");
        Accounts.Member hank = Members.create(server, "Hank", "male");
        BlogRoutes.Post cats = server.blogs.post(hank, "Hank likes cats", "");
        BlogRoutes.Post dogs = server.blogs.post(hank, "Hank likes dogs", "");
        openBlogs(me);
        RecyclerView all = list(0);
        assertTrue(host.runUntil(() -> row(all, "Hank likes cats") != null, 10000));

        row(all, "Hank likes cats").findViewById(R.id.numLikeContainer).performClick();
        // Checked right after the tap without running the app, so the count must change on screen
        // before the server answers; the server's count is awaited on the next line.
        assertEquals(AppHost.app().getString(R.string.blog_number_of_like, 1), likes(row(all, "Hank likes cats")));
        assertTrue(host.runUntil(() -> cats.likeCount() == 1, 5000));

        row(all, "Hank likes dogs").findViewById(R.id.replyContainer).performClick();
        assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
        Activity screen = host.current();
        RecyclerView post = screen.findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(() -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE && postRead(screen), 10000)); // post and replies read
        // The like here is made on the post screen's own row, not on the list row.
        row(post, "Hank likes dogs").findViewById(R.id.numLikeContainer).performClick();
        assertTrue(host.runUntil(() -> dogs.likeCount() == 1, 5000));
        // Back from the post screen, the list row for dogs must show the like made there.
        host.current().onBackPressed();
        back();
        assertTrue(host.runUntil(() -> AppHost.app().getString(R.string.blog_number_of_like, 1).equals(likes(row(all, "Hank likes dogs"))), 5000));
    }

    @Test
    public void repliesAndInnerRepliesAreReadAndAddedAndTheirCountsReachTheLists() throws Exception {
        Accounts.Member me = Members.create(server, "Ivy", "female");
        BlogRoutes.Post post = server.blogs.post(Members.create(server, "Jack", "male"), "Jack asks", "");
        server.blogs.reply(post, null, Members.create(server, "Kim", "female"), "Kim answers");
        openBlogs(me);
        RecyclerView all = list(0);
        assertTrue(host.runUntil(() -> row(all, "Jack asks") != null, 10000));
        row(all, "Jack asks").findViewById(R.id.replyContainer).performClick();
        assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
        Activity screen = host.current();
        RecyclerView replies = screen.findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(() -> row(replies, "Kim answers") != null && postRead(screen), 10000));

        send(screen, "Ivy replies");
        assertTrue(host.runUntil(() -> row(replies, "Ivy replies") != null, 10000));
        // Two replies: Kim's, created on the server, and Ivy's, sent from the screen.
        assertEquals(2, post.replies().size());

        // The reply button on Kim's row opens that reply's inner thread.
        row(replies, "Kim answers").findViewById(R.id.tvBlogReplyButton).performClick();
        assertTrue(host.runUntilShown(BlogReplyInnerListActivity.class, 5000));
        Activity inner = host.current();
        RecyclerView thread = inner.findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(() -> row(thread, "Kim answers") != null, 10000));
        send(inner, "Ivy inner");
        assertTrue(host.runUntil(() -> row(thread, "Ivy inner") != null, 10000));
        inner.onBackPressed();
        back();
        // Back on the reply list, Kim's row must show one inner reply through
        // blogreply_list_reply_more with "1".
        assertTrue(row(replies, AppHost.app().getString(R.string.blogreply_list_reply_more, "1")) != null);

        screen.onBackPressed();
        back();
        // The list row must take the post's reply count, now "2", back from the post screen.
        assertTrue(host.runUntil(() -> row(all, AppHost.app().getString(R.string.blog_number_of_reply, "2")) != null, 5000));
    }

    @Test
    public void aReplyAndAnInnerReplyEndingWithASpaceAreSent() throws Exception {
        Accounts.Member me = Members.create(server, "Rose", "female");
        BlogRoutes.Post post = server.blogs.post(Members.create(server, "Sam", "male"), "Sam asks", "");
        server.blogs.reply(post, null, Members.create(server, "Tia", "female"), "Tia answers");
        openBlogs(me);
        RecyclerView all = list(0);
        assertTrue(host.runUntil(() -> row(all, "Sam asks") != null, 10000));
        row(all, "Sam asks").findViewById(R.id.replyContainer).performClick();
        assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
        Activity screen = host.current();
        RecyclerView replies = screen.findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(() -> row(replies, "Tia answers") != null && postRead(screen), 10000));

        // the space a keyboard adds after the last word
        send(screen, "Rose replies ");
        // row() trims the shown text, so this matches whether or not the screen keeps the trailing
        // space. The count below checks that the reply reached the server.
        assertTrue(host.runUntil(() -> row(replies, "Rose replies") != null, 10000));
        assertEquals(2, post.replies().size());

        row(replies, "Tia answers").findViewById(R.id.tvBlogReplyButton).performClick();
        assertTrue(host.runUntilShown(BlogReplyInnerListActivity.class, 5000));
        Activity inner = host.current();
        RecyclerView thread = inner.findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(() -> row(thread, "Tia answers") != null, 10000));
        send(inner, "Rose inner ");
        assertTrue(host.runUntil(() -> row(thread, "Rose inner") != null, 10000));
    }

    @Test
    public void noticesOfALikeAndAReplyShowUnreadWithTheBadgesUntilReadAndOpenThePost() throws Exception {
        Accounts.Member me = Members.create(server, "Lena", "female");
        Accounts.Member mark = Members.create(server, "Mark", "male");
        BlogRoutes.Post post = server.blogs.post(me, "Lena at home", "");
        server.blogs.like(post, null, mark);
        server.blogs.reply(post, null, mark, "Nice home");
        MainContentActivity main = openBlogs(me);
        // The badge of the third tab (notices) is read from its custom view.
        TextView tabBadge = ((TabLayout) main.findViewById(R.id.pagerTab)).getTabAt(2).getCustomView().findViewById(R.id.tvTabBadge);
        assertTrue(host.runUntil(() -> tabBadge.getVisibility() == View.VISIBLE, 10000));
        // "2" counts Mark's like and his reply.
        assertEquals("2", main.<TextView>findViewById(R.id.tvBadgeBlog).getText().toString());

        tab(2);
        RecyclerView notices = list(2);
        assertTrue(host.runUntil(() -> row(notices, "Mark likes your post.") != null && row(notices, "Mark replied to your post.") != null, 10000));
        // Opening the notices page must mark them read on the server, after which the tab badge
        // hides.
        assertTrue(host.runUntil(() -> server.blogs.unreadCount(me) == 0, 10000));
        assertTrue(host.runUntil(() -> tabBadge.getVisibility() == View.GONE, 10000));

        // Tapping the reply notice opens the post with Mark's reply in it.
        row(notices, "Mark replied to your post.").performClick();
        assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
        assertTrue(host.runUntil(() -> row(host.current().findViewById(R.id.recyclerView), "Nice home") != null, 10000));
    }

    @Test
    public void reportingAPostsAuthorTakesTheirPostsOutOfTheLists() throws Exception {
        Accounts.Member me = Members.create(server, "Nora", "female");
        Accounts.Member oscar = Members.create(server, "Oscar", "male");
        server.blogs.post(Members.create(server, "Pia", "female"), "Pia smiles", "");
        server.blogs.post(oscar, "Oscar rants", "");
        openBlogs(me);
        RecyclerView all = list(0);
        // Oscar's post, made after Pia's, is expected as the first laid-out child, so it has a
        // real view that can anchor the popup.
        assertTrue(host.runUntil(() -> all.getChildCount() > 0 && shows(all.getChildAt(0), "Oscar rants"), 10000));

        all.getChildAt(0).findViewById(R.id.ivMoreAction).performClick(); // the popup needs a shown anchor
        assertTrue(shows(text(R.string.action_report_user)));
        // The report entry is looked up in every window, and the click goes to the parent of the
        // matching text, its item row.
        for (View window : AppHost.windows()) {
            View item = find(window, text(R.string.action_report_user));
            if (item != null) ((View) item.getParent()).performClick();
        }
        assertTrue(host.runUntilShown(TypeSelectionActivity.class, 5000));
        ListView reasons = host.current().findViewById(R.id.lvType);
        assertTrue(host.runUntil(() -> reasons.getChildCount() > 0, 5000));
        // Picking "Spam" finishes the reason screen and sends the report.
        shadowOf(reasons).clickFirstItemContainingText("Spam");
        back();
        // me.blocked is the stub server's record of the members Nora has blocked.
        assertTrue(host.runUntil(() -> me.blocked.containsKey(oscar.pkey), 5000));
        // Oscar's row must be gone at once, while Pia's stays.
        assertTrue(row(all, "Oscar rants") == null && row(all, "Pia smiles") != null);

        pullToRefresh((SwipeRefreshLayout) all.getParent());
        // Waits for a listing call made after the report call, so the rows checked next come from
        // the server and not only from the local removal.
        assertTrue(host.runUntil(() -> server.calls().lastIndexOf("/api/Blog/Listing") > server.calls().lastIndexOf("/api/ReportUser/Add"), 5000));
        assertTrue(host.runUntil(() -> row(all, "Pia smiles") != null && row(all, "Oscar rants") == null, 5000));
    }

    @Test
    public void myBlogsTakeTheReplyCountBackFromThePostScreen() throws Exception {
        Accounts.Member me = Members.create(server, "Quinn", "female");
        server.blogs.post(me, "Quinn writes", "");
        openBlogs(me);
        tab(1);
        RecyclerView mine = list(1);
        assertTrue(host.runUntil(() -> row(mine, "Quinn writes") != null, 10000));
        row(mine, "Quinn writes").findViewById(R.id.replyContainer).performClick();
        assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
        Activity screen = host.current();
        assertTrue(host.runUntil(() -> row(screen.findViewById(R.id.recyclerView), "Quinn writes") != null && postRead(screen), 10000));
        send(screen, "Quinn adds");
        assertTrue(host.runUntil(() -> row(screen.findViewById(R.id.recyclerView), "Quinn adds") != null, 10000));
        screen.onBackPressed();
        back();
        // On Quinn's own list the row must show the reply count "1" taken back from the post
        // screen.
        assertTrue(row(mine, AppHost.app().getString(R.string.blog_number_of_reply, "1")) != null);
    }

    @Test
    public void thePostScreenTakesBackARefusedLikeForVipAndClosesOnARemovedPost() throws Exception {
        Accounts.Member me = Members.create(server, "Rita", "female");
        Accounts.Member sam = Members.create(server, "Sam", "male");
        server.blogs.post(sam, "Sam one", "");
        BlogRoutes.Post gone = server.blogs.post(sam, "Sam two", "");
        openBlogs(me);
        RecyclerView all = list(0);
        assertTrue(host.runUntil(() -> row(all, "Sam one") != null, 10000));

        // With 0 free likes a day, every like is refused. The finally block restores 20 for the
        // later tests, even when an assertion fails.
        server.settings.getJSONObject("blog").getJSONObject("freePerDay").put("like", 0);
        try {
            row(all, "Sam one").findViewById(R.id.replyContainer).performClick();
            assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
            RecyclerView post = host.current().findViewById(R.id.recyclerView);
            Activity screen = host.current();
            assertTrue(host.runUntil(() -> row(post, "Sam one") != null && postRead(screen), 10000));
            row(post, "Sam one").findViewById(R.id.numLikeContainer).performClick();
            assertTrue(shows("like 20 posts a day") && AppHost.click(text(R.string.Confirm)));
            assertTrue(host.runUntilShown(PaymentPlanActivity.class, 5000));
            // After the refusal, the post row's like count must be back to 0.
            assertTrue(row(post, AppHost.app().getString(R.string.blog_number_of_like, 0)) != null);
        } finally {
            server.settings.getJSONObject("blog").getJSONObject("freePerDay").put("like", 20);
        }

        // Closes the payment plans, then the post screen, ending on the main list.
        host.current().onBackPressed();
        back().onBackPressed();
        back();
        server.blogs.remove(gone);
        // Server calls are counted from here, so only those made for the removed post are compared
        // below.
        int from = server.calls().size();
        row(all, "Sam two").findViewById(R.id.replyContainer).performClick();
        assertTrue(host.runUntilShown(BlogReplyListActivity.class, 5000));
        Activity screen = host.current();
        // The reply listing is looked up in the shared loader under this post's key, to watch its
        // retry count.
        DataObject replies = DataLoader.SharedLoader(screen).getDataWithKey(DataLoader.getBlogReplyListingWithBlogPkey(gone.pkey));
        // A retry count of 1 shows the loader recorded one failure for this post's reply listing.
        assertTrue(host.runUntil(() -> replies.mRetryCount == 1, 10000)); // the listing has failed and is to be asked again
        assertTrue(shows("This post is no longer available.") && AppHost.click(text(R.string.Confirm)));
        assertTrue(host.runUntil(screen::isFinishing, 5000));
        // the failed reply listing is asked again, by the reply-listing request
        assertTrue(host.runUntil(() -> server.calls().subList(from, server.calls().size()).stream().filter("/api/BlogReply/Listing"::equals).count() == 2, 10000));
    }

    private static View find(View v, String text) {
        // Exact match with contentEquals and no trimming, unlike shows().
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types a reply and taps send once the reply right is known. */
    private void send(Activity screen, String text) throws Exception {
        // The private field is read by name, so renaming it in the screen breaks every test that
        // sends a reply.
        assertTrue(host.runUntil(() -> ReflectionHelpers.<Integer>getField(screen, "mReplyBlogRightStatus") != 0, 10000));
        ((TextView) screen.findViewById(R.id.etChatInput)).setText(text);
        screen.findViewById(R.id.ivChatBtn).performClick();
    }

    /** Whether the post screen holds the post as read from the server, no longer the list's copy it opened with. */
    private static boolean postRead(Activity screen) {
        Map<String, ?> fromList = ReflectionHelpers.getStaticField(BlogReplyListActivity.class, "sBlogDatas");
        // != compares references, so a server copy with the same content still counts as read.
        return ReflectionHelpers.getField(screen, "mBlogData") != fromList.get(ReflectionHelpers.<String>getField(screen, "mBlogPkey"));
    }

    private static String likes(View row) {
        return ((TextView) row.findViewById(R.id.tvNumberOfLike)).getText().toString();
    }

    /** Waits until the host has ended the front screen, handed its result back and resumed the screen below. */
    private Activity back() throws Exception {
        // Takes the last entry of host.screens as the front screen before waiting for it to be
        // destroyed.
        Activity done = host.screens.get(host.screens.size() - 1).get();
        assertTrue(host.runUntil(done::isDestroyed, 10000));
        return host.current();
    }

    /** Runs the app until a window shows the text. */
    private boolean shows(String text) throws Exception {
        // An exception while reading the windows counts as not yet shown, so polling continues for
        // up to 10 s.
        return host.runUntil(() -> { try { return AppHost.showsText(text); } catch (Exception e) { return false; } }, 10000);
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }
}
