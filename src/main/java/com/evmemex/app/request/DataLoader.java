/*
 * Caches paged listing data under string keys and drives the network requests that fill it. Each
 * key maps to a DataObject in mData and, while loading, to a request object in mRequest. The
 * request methods check the key, create either entry on demand, advance the page and start a
 * fetch. The request callbacks find the key again by looking up the request object, merge the page
 * into the DataObject and notify every registered DataLoaderDelegate. Error callbacks roll the
 * page back, then restore a snapshot from mOldData when one exists or retry after a delay up to a
 * configured count. A successful page can trigger checkReloadData, which preloads the next
 * configured listing; one shared instance is reached through SharedLoader.
 */
package com.evmemex.app.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Receives the result of every listing request it creates, because each factory method below
 * installs this instance as the request's delegate. It also registers with BadgeReloadHelper in
 * the constructor, although its badge callback does nothing.
 */
public class DataLoader implements MemberRequest.Delegate,BookMarkRequest.Delegate,BlogRequest.Delegate,
        NoticeRequest.Delegate,YesNoRequest.Delegate,ChatRequest.Delegate, BadgeReloadHelper.BadgeReloadHelperDelegate
{
    /**
     * Each method receives the listing key it concerns. Finish is raised after a page is merged or
     * a snapshot restored. Fail is raised for an unsupported key and on some final failures.
     * Refresh is raised after a listing was wiped, so the screen can redraw it empty.
     */
    public interface DataLoaderDelegate {
        void didDataLoadFininsh(String pKey);
        void didDataLoadFail(String pKey);
        void didDataLoadRefresh(String pKey);
    }

    /**
     * getListingType compares these values case-insensitively and checks only for "list"; any
     * other value, null included, counts as grid.
     */
    public static final String ListingType_Grid=				"grid";
    public static final String ListingType_List=				"list";

    /**
     * These constants are the keys of mData and mRequest. The per-member blog key and the reply
     * keys are built by appending "__" and a pkey to a prefix (see the static builders below).
     */
    public static final String   kType_MemberListing_Hotmember = "kType_MemberListing_Hotmember";
    public static final String   kType_MemberListing_ActiveMember = "kType_MemberListing_ActiveMember";
    public static final String   kType_MemberListing_BrowseRecord = "kType_MemberListing_BrowseRecord";
    public static final String   kType_MemberListing_Favourite = "kType_MemberListing_Favourite";

    public static final String   kType_BlogListing_AllMember = "kType_BlogListing_AllMember";
    public static final String   kType_BlogListing_Member = "kType_BlogListing_Member";
    public static final String   kType_BlogListing_MySelf = "kType_BlogListing_MySelf";
    public static final String   kType_BlogListing_Notice = "kType_BlogListing_Notice";
    public static final String	kType_YesNoListing_Default = "kType_YesNoListing_Default";

    /**
     * Used as a prefix: a real key is this value plus "__" and a blog pkey, as
     * getBlogReplyListingWithBlogPkey builds it.
     */
    public static final String	kType_BlogReplyListing_Member = "kType_BlogReplyListing_Member";

    /**
     * Also a prefix, completed by getBlogReplyInnerListingWithBlogPkey; it does not start with the
     * plain reply prefix, so prefix checks for the two never overlap.
     */
    public static final String	kType_BlogReplyInnerListing_Member = "kType_BlogReplyInnerListing_Member";

    public static final String	kType_ChatListing_AllMember = "kType_ChatListing_AllMember";
    public static final String	kType_ChatListing_FavouriteMember = "kType_ChatListing_FavouriteMember";
    public static final String	kType_ChatListing_MatchedMember = "kType_ChatListing_MatchedMember";

    /**
     * Created on the first SharedLoader call and reused from then on.
     */
    private static DataLoader			sDataLoader;
    /**
     * -1 means no override, and the listing type then comes from the server value. Any other value
     * is returned as is by getListingType. updateListingType sets it and clearListingType resets
     * it.
     */
    public static int						sOverrideListingType=						-1;

    /**
     * Nothing to set up; all state is initialised by the field declarations and the constructor.
     */
    public void                  init(){
    }

    /**
     * Maps a pushed message type to the listings it affects. For each handled type the listing's
     * data is wiped and any pending request dropped, then delegates are told to refresh. Types 3
     * and 1 also start loading the first page again at once. Types 2 and 4 stay empty until a
     * screen asks for them, and any other type is ignored.
     */
    @Override
    public void didReceiveNewMessage(int pType) {
        if( pType == 3 ){
            clearDataWithKey(kType_ChatListing_MatchedMember);
            clearDataWithKey(kType_ChatListing_AllMember);
            // Both chat listings are cleared and refreshed, but only the all-member one is
            // requested again here.
            callBackRefresh(kType_ChatListing_MatchedMember);
            callBackRefresh(kType_ChatListing_AllMember);
            requestChatListing(kType_ChatListing_AllMember);
        }else if( pType == 2 ){
            clearDataWithKey(kType_YesNoListing_Default);
            callBackRefresh(kType_YesNoListing_Default);
        }else if( pType == 1 ){
            clearDataWithKey(kType_MemberListing_BrowseRecord);
            callBackRefresh(kType_MemberListing_BrowseRecord);
            requestMemberListingWithKey(kType_MemberListing_BrowseRecord);
        }else if( pType == 4 ){
            clearDataWithKey(kType_BlogListing_Notice);
            callBackRefresh(kType_BlogListing_Notice);
        }
    }

    /**
     * Creates the list if it was never created, so later callbacks can loop without a null check.
     */
    public void                  clearAllDelegate() {
        if( mDelegates == null ){
            mDelegates = new ArrayList<DataLoaderDelegate>();
        }

        mDelegates.clear();
    }

    /**
     * Drops every cached listing but leaves mRequest and mOldData as they are. Pending requests
     * can still answer; their callbacks then find no DataObject and take the "conflict" path that
     * recreates it and requests again.
     */
    public void                  clearAllData() {
        if( mData == null ){
            mData = new HashMap<String, DataObject>();
        }
        mData.clear();
    }

    /**
     * A delegate already in the list is not added twice, so it hears each event only once.
     * contains uses equals, so two distinct but equal delegates count as one.
     */
    public void                  addDelegate(DataLoaderDelegate pDelegate) {
        if( mDelegates == null ){
            mDelegates = new ArrayList<DataLoaderDelegate>();
        }

        if( mDelegates.contains(pDelegate) == false) {
            mDelegates.add(pDelegate);
        }
    }

    /**
     * Removing a delegate that was never added has no effect.
     */
    public void removeDelegate(DataLoaderDelegate pDelegate) {
        if( mDelegates == null ){
            mDelegates = new ArrayList<DataLoaderDelegate>();
        }

        if( mDelegates.contains(pDelegate) == true) {
            mDelegates.remove(pDelegate);
        }
    }

    /**
     * Every call replaces mContext with the caller's Context. Requests created later and the
     * alerts shown on errors therefore use the Context of the most recent caller, which the alert
     * code in didBlogRequest_Error casts to Activity.
     */
    public static DataLoader            SharedLoader(Context pContext) {

        if( sDataLoader == null ) {
            sDataLoader = new DataLoader(pContext);
        }

        sDataLoader.mContext = pContext;

        return sDataLoader;
    }

    /**
     * Only registers with the badge helper. mContext stays unset here and is assigned by
     * SharedLoader right after construction.
     */
    public  DataLoader(Context pContext){
        BadgeReloadHelper.SharedHelper(pContext).addDelegate(this);
    }

    /**
     * Context used to build new requests and to show alerts; replaced on each SharedLoader call.
     */
    private Context               mContext;
    /**
     * Created lazily by the methods below when null.
     */
    private ArrayList<DataLoaderDelegate>		mDelegates;
    /**
     * Gates the preloading in checkReloadData. It starts true, and every error handler and an
     * empty preload queue switch it off. This class never sets it back to true.
     */
    private boolean 							mIsAutoLoad=	true;
    /**
     * Listing key to the request object serving it, held as Object because the type depends on the
     * key family, so each request method casts to its own class. getKeyFromRequest searches these
     * values to tie a callback back to its key, and removing an entry makes later answers from
     * that request be ignored.
     */
    private Map<String, Object>				mRequest=		new HashMap<String, java.lang.Object>();
    /**
     * Listing key to its paged state: page counter, flags, first-show time and the accumulated
     * rows.
     */
    private Map<String, DataObject>			mData=			new HashMap<String, DataObject>();
    /**
     * Snapshots saved by keepOldDataForErrorUse. While one exists for a key, getDataWithKey serves
     * it and the error callbacks restore it; the finished callbacks discard it once fresh data
     * arrives.
     */
    private Map<String, DataObject>         mOldData =		new HashMap<String, DataObject>();

    public  DataObject           newListingData(){
        DataObject data = new DataObject();
        return data;
    }

    /**
     * Each factory wires this loader as the delegate, so the request's results arrive in the
     * did... callbacks below, where getKeyFromRequest matches them to a key only if the request
     * was also put into mRequest.
     */
    public  MemberRequest        newMemberRequest(Context pContext){
        MemberRequest memberRequest = new MemberRequest(pContext);
        memberRequest.mDelegate = this;
        return memberRequest;
    }

    public BookMarkRequest       newBookmarkRequest(Context pContext){
        BookMarkRequest bookMarkRequest = new BookMarkRequest(pContext);
        bookMarkRequest.mDelegate = this;
        return bookMarkRequest;
    }

    public BlogRequest           newBlogRequest(Context pContext){
        BlogRequest blogRequest = new BlogRequest(pContext);
        blogRequest.mDelegate = this;
        return blogRequest;
    }

    public YesNoRequest           newYesNoRequest(Context pContext){
        YesNoRequest yesNoRequest = new YesNoRequest(pContext);
        yesNoRequest.mDelegate = this;
        return yesNoRequest;
    }

    public ChatRequest           newChatRequest(Context pContext){
        ChatRequest chatRequest = new ChatRequest(pContext);
        chatRequest.mDelegate = this;
        return chatRequest;
    }

    public NoticeRequest         newNoticeRequest(Context pContext){
        NoticeRequest noticeRequest = new NoticeRequest(pContext);
        noticeRequest.mDelegate = this;
        return noticeRequest;
    }

    /**
     * Loops over a copy of the key set because removing entries from mRequest while iterating its
     * own keySet would throw ConcurrentModificationException. The DataObjects keep their flags,
     * including mIsRequesting.
     */
    public void                  cancelAllConnection(){
        for( String pKey: new ArrayList<String>(mRequest.keySet()) ){
            cancelConnectionWithObject(mRequest.remove(pKey));
        }
    }

    /**
     * Matches the exact class with getClass().equals rather than instanceof, so a subclass would
     * not match. Cancelling here means detaching the delegate, so a late result no longer reaches
     * this loader. pRequest must not be null, since getClass() is called on it.
     */
    public void                  cancelConnectionWithObject(Object pRequest){
        if(  pRequest.getClass().equals(MemberRequest.class) ){
            MemberRequest memberRequest = (MemberRequest)pRequest;
            memberRequest.mDelegate = null;
        }
        else if(  pRequest.getClass().equals(BlogRequest.class) ){
            BlogRequest blogRequest = (BlogRequest)pRequest;
            blogRequest.mDelegate = null;
        }else if(  pRequest.getClass().equals(YesNoRequest.class) ){
            YesNoRequest yesNoRequest = (YesNoRequest)pRequest;
            yesNoRequest.mDelegate = null;
        }else if(  pRequest.getClass().equals(ChatRequest.class) ){
            ChatRequest yesNoRequest = (ChatRequest)pRequest;
            yesNoRequest.mDelegate = null;
        }
    }

    /**
     * Reverse lookup by value. containsValue gives a quick exit, then the key set is scanned with
     * equals. Returns null when the request is no longer in mRequest, for example after
     * clearDataWithKey, and every callback uses that null to drop a stale answer.
     */
    public String                getKeyFromRequest(Object pRequest){
        if( mRequest.containsValue(pRequest) == true){
            for(String pKey: mRequest.keySet() ){
                if( pRequest.equals(mRequest.get(pKey)) ){
                    return pKey;
                }
            }
        }

        return null;
    }

    /**
     * Same reverse lookup as getKeyFromRequest, over mData; null when the object is not cached
     * under any key.
     */
    public String                getKeyFromData(Object pData){
        if( mData.containsValue(pData) == true){
            for(String pKey: mData.keySet() ){
                if( pData.equals(mData.get(pKey)) ){
                    return pKey;
                }
            }
        }

        return null;
    }

    /**
     * Returns false while the data is still inside the "refreshListingDataManually" interval
     * (default value 2 * 60), and true once isExpireWithInterval reports it expired.
     * getDataWithKey creates an empty entry for an unknown key, so the check always has an object
     * to ask.
     */
    public boolean               canRefresh(String pKey){

        boolean canRefresh = true;

        DataObject dataObject = getDataWithKey(pKey);

        if( dataObject.isExpireWithInterval(AppBuildInType.SharedBuildType().getIntegerValue("refreshListingDataManually", 2 * 60)) == false ){
            canRefresh = false;
        }

        return canRefresh;
    }

    /**
     * Removing the request from mRequest before cancelling it means a late answer finds no key and
     * is dropped. A new request object is created by the next request call. mOldData is not
     * touched, so a saved snapshot still wins in getDataWithKey.
     */
    public void                  clearDataWithKey(String pKey){

        if(mRequest.containsKey(pKey)) {
            cancelConnectionWithObject(mRequest.remove(pKey));
        }

        mData.put(pKey, newListingData());
    }

    /**
     * Warms up the five main listings other than pKey. Expired ones are wiped first. Each is
     * marked as in use, and a fetch starts only for a listing that is idle, not yet loaded and not
     * on its last page. A listing that is already loaded and still fresh is left alone.
     */
    public void                  getOtherData(String pKey){

        String[] pKeyList = {kType_MemberListing_ActiveMember, kType_BlogListing_AllMember,kType_ChatListing_AllMember,kType_YesNoListing_Default,kType_MemberListing_BrowseRecord};

        for( String tempKey : pKeyList){
            if( tempKey.equals(pKey)==false){
                // Runs before getDataWithKey so that an expired listing is replaced by an empty
                // one, which then passes the not-loaded check below and is fetched again.
                checkAndClearExpriedData(tempKey);

                DataObject tempDataObject = getDataWithKey(tempKey);

                tempDataObject.mIsUsing = true;

                // The three flags together keep this from stacking a second request on an
                // in-flight one or refetching a listing that is already complete.
                if( tempDataObject.mIsRequesting == false && tempDataObject.mIsLoaded == false && tempDataObject.mIsLastPage==false ) {

                    if (tempKey.equals(kType_MemberListing_ActiveMember) || tempKey.equals(kType_MemberListing_BrowseRecord)) {
                        requestMemberListingWithKey(tempKey);
                    } else if (tempKey.equals(kType_YesNoListing_Default)) {
                        requestYesNoListingWithKey(tempKey);
                    } else if (tempKey.equals(kType_ChatListing_AllMember)) {
                        requestChatListing(tempKey);
                    }else if (tempKey.equals(kType_BlogListing_AllMember)) {
                        requestBlogMemberListingWithKey(tempKey);
                    }
                }
            }
        }
    }

    /**
     * A saved snapshot takes precedence: while mOldData holds one for pKey, it is written over
     * whatever mData holds on every call. Otherwise an empty DataObject is created on first
     * access, so a screen can read a key before anything was requested.
     */
    public DataObject            getDataWithKey(String pKey){

        if(mData == null ){
            mData = new HashMap<String, DataObject>();
        }

        if( hasOldData(pKey) == true ){
            mData.put(pKey,mOldData.get(pKey));
        }else if( mData.containsKey(pKey)==false){
            mData.put(pKey, new DataObject());
        }

        return mData.get(pKey);
    }

    /**
     * Starts a listing over from its first page with a new request object. Exact keys are compared
     * case-insensitively and the reply keys by prefix. A per-member blog key with a "__" suffix
     * matches none of the branches, so only its data is reset. The request method then advances
     * the page, and the finished callbacks treat page 1 as a fresh start and clear the old rows.
     */
    public void				     reloadDataWithKey(Context pContext, String pKey){

        // Cancels and forgets the old request first, so the request object put below is the only
        // one whose answer getKeyFromRequest will match.
        clearDataWithKey(pKey);
        mData.put(pKey, newListingData());

        if( pKey.equalsIgnoreCase(kType_MemberListing_ActiveMember) ==true){
            mRequest.put(pKey, newMemberRequest(pContext));
            requestMemberListingWithKey(pKey);
        }else if( pKey.equalsIgnoreCase(kType_MemberListing_Hotmember) ==true){
            mRequest.put(pKey, newMemberRequest(pContext));
            requestMemberListingWithKey(pKey);
        } else if( pKey.equalsIgnoreCase(kType_MemberListing_BrowseRecord) ==true){
            mRequest.put(pKey, newMemberRequest(pContext));
            requestMemberListingWithKey(pKey);
        } else if( pKey.equalsIgnoreCase(kType_MemberListing_Favourite) ==true){
            mRequest.put(pKey, newBookmarkRequest(pContext));
            requestBookmarkListingWithKey(pKey);
        } else if( pKey.equalsIgnoreCase(kType_YesNoListing_Default) ==true){
            mRequest.put(pKey, newYesNoRequest(pContext));
            requestYesNoListingWithKey(pKey);
        }else if( pKey.equalsIgnoreCase(kType_ChatListing_AllMember) ==true){
            mRequest.put(pKey, newChatRequest(pContext));
            requestChatListing(pKey);
        }else if( pKey.equalsIgnoreCase(kType_ChatListing_MatchedMember) ==true){
            mRequest.put(pKey, newChatRequest(pContext));
            requestChatListing(pKey);
        } else if( pKey.equalsIgnoreCase(kType_ChatListing_FavouriteMember) ==true){
            mRequest.put(pKey, newChatRequest(pContext));
            requestChatListing(pKey);
        }else if( pKey.equalsIgnoreCase(kType_BlogListing_AllMember) ==true){
            mRequest.put(pKey, newBlogRequest(pContext));
            requestBlogMemberListingWithKey(pKey);
        }else if(pKey.equalsIgnoreCase(kType_BlogListing_MySelf) ==true){
            mRequest.put(pKey, newBlogRequest(pContext));
            requestBlogMemberListingWithKey(pKey);
        } else if(pKey.equalsIgnoreCase(kType_BlogListing_Notice) ==true){
            mRequest.put(pKey, newNoticeRequest(pContext));
            requestNoticeMemberListingWithKey(pKey);
        } else if(pKey.equalsIgnoreCase(kType_BlogListing_Member) ==true){
            mRequest.put(pKey, newBlogRequest(pContext));
            requestBlogMemberListingWithKey(pKey);
        } else if(pKey.startsWith(kType_BlogReplyListing_Member)){
            mRequest.put(pKey, newBlogRequest(pContext));
            requestBlogReplyListingWithKey(pKey);
        } else if(pKey.startsWith(kType_BlogReplyInnerListing_Member)){
            mRequest.put(pKey, newBlogRequest(pContext));
            requestBlogReplyInnerListingWithKey(pKey);
        }
    }

    /**
     * Expiry sweep over a fixed set of nine keys. Browse record, favourite, per-member blog and
     * reply listings are not part of this list.
     */
    public void                  checkAndClearExpiredData(){
        String[] pKeyList = {kType_MemberListing_Hotmember, kType_MemberListing_ActiveMember,kType_BlogListing_AllMember,kType_BlogListing_Notice,kType_BlogListing_MySelf,kType_ChatListing_AllMember,kType_ChatListing_MatchedMember,kType_ChatListing_FavouriteMember,kType_YesNoListing_Default};

        checkAndClearExpriedData(pKeyList);
    }

    /**
     * Single-key form of the sweep, used by getOtherData.
     */
    public void                  checkAndClearExpriedData(String pKey){
        String[] pKeyList = {pKey};
        checkAndClearExpriedData(pKeyList);
    }

    /**
     * Keys never loaded are skipped, and so are listings with a request in flight, so expiry never
     * cancels a page mid-fetch. Expiry uses the "refreshListingData" interval (default value 15 *
     * 60), and an expired listing is wiped through clearDataWithKey.
     */
    public void                  checkAndClearExpriedData(String[] pKeyList){
        for(String pkey: pKeyList){
            if( mData.containsKey(pkey) == true) {

                DataObject dataObject = mData.get(pkey);

                if (dataObject.mIsRequesting == false) {
                    if( dataObject.isExpireWithInterval(AppBuildInType.SharedBuildType().getIntegerValue("refreshListingData", 15 * 60)) == true ){
                        clearDataWithKey(pkey);
                    }
                }
            }
        }
    }

    /**
     * Notifies every registered delegate in order. The loop walks mDelegates itself, so a delegate
     * must not add or remove delegates inside the callback: changing an ArrayList mid-loop throws
     * ConcurrentModificationException. The same holds for the two methods below.
     */
    public void                  callBackFail(String pKey){
        if( mDelegates == null ){
            mDelegates = new ArrayList<>();
        }

        for( DataLoaderDelegate item: mDelegates){
            item.didDataLoadFail(pKey);
        }
    }

    public void                  callBackFinished(String pKey){
        if( mDelegates == null ){
            mDelegates = new ArrayList<>();
        }

        for( DataLoaderDelegate item: mDelegates){
            item.didDataLoadFininsh(pKey);
        }
    }

    public void                  callBackRefresh(String pKey){
        if( mDelegates == null ){
            mDelegates = new ArrayList<>();
        }

        for( DataLoaderDelegate item: mDelegates){
            item.didDataLoadRefresh(pKey);
        }
    }

    /**
     * Stores the current DataObject reference, not a copy, so later changes to that object also
     * show in the snapshot. If mData has no entry for the key, null is stored, and hasOldData
     * still reports true.
     */
    public void                 keepOldDataForErrorUse(String pKey){
        if( mOldData == null ){
            mOldData = new HashMap<String, DataObject>();
        }

        mOldData.put(pKey,mData.get(pKey));
    }

    /**
     * Moves the snapshot back into mData and removes it, so hasOldData is false afterwards.
     */
    public void                 restoreOldData(String pKey){
        if( mOldData == null ){
            mOldData = new HashMap<String, DataObject>();
        }

        if( mOldData.containsKey(pKey) ==true){
            mData.put(pKey,mOldData.remove(pKey));
        }
    }

    /**
     * Called by each finished callback as soon as fresh data arrives, so getDataWithKey stops
     * serving the snapshot.
     */
    public void                 clearOldData(String pKey){
        if( mOldData == null ){
            mOldData = new HashMap<String, DataObject>();
        }

        if( mOldData.containsKey(pKey) ==true){
            mOldData.remove(pKey);
        }
    }

    /**
     * Creates the map when null so the other snapshot methods can assume it exists.
     */
    public boolean              hasOldData(String pKey){
        boolean hasOldData = false;

        if( mOldData == null ){
            mOldData = new HashMap<String, DataObject>();
        }

        if( mOldData.containsKey(pKey) ==true){
            hasOldData = true;
        }

        return hasOldData;
    }

    /**
     * Only the three member keys are accepted; any other key is logged and reported through
     * callBackFail. DataObject and MemberRequest are created on first use. The page counter is
     * advanced before sending: a fresh listing at page 0 goes to 1 and the browse record call
     * receives "1".
     */
    public void				     requestMemberListingWithKey(String pKey){

        Object[] pKeyList = { kType_MemberListing_Hotmember,kType_MemberListing_ActiveMember,kType_MemberListing_BrowseRecord};
        List<Object> pKeyArray = Arrays.asList(pKeyList);

        if( pKeyArray.contains(pKey) == false ){
            Log.e("DataLoader", "MemberListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }


        Object objRequest = null;

        // Reusing the stored request keeps the same object in mRequest, which is what
        // getKeyFromRequest later matches.
        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newMemberRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        MemberRequest request = (MemberRequest)objRequest;


        boolean isRequesting = dataObject.mIsRequesting;
        boolean isLastPage = dataObject.mIsLastPage;

        // Blocks a second fetch while one is in flight and any fetch after the last page, so
        // repeated scroll triggers are harmless.
        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestMemberListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            // Hot and active members are fetched by search term alone, without the page number;
            // only browse records pass mFirstShowTime and the page.
            if (pKey.contains(kType_MemberListing_Hotmember)) {
                request.getMemberListWithSearch("outstanding");
            } else if (pKey.contains(kType_MemberListing_ActiveMember)) {
                request.getMemberListWithSearch("online");
            } else if(pKey.contains(kType_MemberListing_BrowseRecord)){
                request.getBrowseRecordList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage));
            }
        }
    }

    /**
     * Same pattern as the member listing for the single favourite key, served by a
     * BookMarkRequest. mFirstShowTime and the page number are sent with each call.
     */
    public void                     requestBookmarkListingWithKey(String pKey){

        Object[] pKeyList = { kType_MemberListing_Favourite};

        List<Object> pKeyArray = Arrays.asList(pKeyList);

        if( pKeyArray.contains(pKey) == false ){
            Log.e("DataLoader", "BookMarkListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newBookmarkRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        BookMarkRequest request = (BookMarkRequest) objRequest;


        boolean isRequesting = dataObject.mIsRequesting;
        boolean isLastPage = dataObject.mIsLastPage;

        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestBookMarkListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            if (pKey.contains(kType_MemberListing_Favourite)) {
                request.getBookMarkList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage));
            }
        }

    }

    /**
     * Same pattern for the single yes/no key. The page counter is still advanced, but
     * GetListWithSearch takes no paging arguments.
     */
    public void                     requestYesNoListingWithKey(String pKey){

        Object[] pKeyList = { kType_YesNoListing_Default};

        List<Object> pKeyArray = Arrays.asList(pKeyList);

        if( pKeyArray.contains(pKey) == false ){
            Log.e("DataLoader", "YesNoListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newYesNoRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        YesNoRequest request = (YesNoRequest) objRequest;


        boolean isRequesting = dataObject.mIsRequesting;
        boolean isLastPage = dataObject.mIsLastPage;

        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestYesNoListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            if (pKey.contains(kType_YesNoListing_Default)) {
                request.GetListWithSearch();
            }
        }

    }

    /**
     * Accepts the two exact keys plus any key starting with the per-member prefix, so
     * "kType_BlogListing_Member__42" passes the check. The DataObject's mKeyList, accumulated from
     * earlier pages in didBlogRequest_GetListFinished, is sent with each page.
     */
    public void                    requestBlogMemberListingWithKey(String pKey){

        Object[] pKeyList = { kType_BlogListing_AllMember, kType_BlogListing_MySelf,kType_BlogListing_Member};
        List<Object> pKeyArray = Arrays.asList(pKeyList);

        if( pKey.startsWith(kType_BlogListing_Member) == false && pKeyArray.contains(pKey) == false ){
            Log.e("DataLoader", "BlogMemberListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }


        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newBlogRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        BlogRequest request = (BlogRequest)objRequest;

        boolean 	isRequesting = 	dataObject.mIsRequesting;
        boolean		isLastPage = 	dataObject.mIsLastPage;

        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestBlogMemberListingWithKey:" + pKey);

            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            // contains-based dispatch: "kType_BlogListing_AllMember" does not contain
            // "kType_BlogListing_Member", so the all-member key never falls into the per-member
            // branch.
            if (pKey.contains(kType_BlogListing_AllMember)) {
                request.getList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage),"",dataObject.mKeyList);
            } else if (pKey.contains(kType_BlogListing_MySelf)) {
                // The own-blog listing passes the current member's mRandomKey where the all-member
                // listing passes an empty string.
                request.getList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage),AppGlobal.mMember().mRandomKey,dataObject.mKeyList);
            }else if (pKey.contains(kType_BlogListing_Member)) {
                // A per-member key has the form prefix + "__" + member pkey, so keys[1] is that
                // pkey. For example, "kType_BlogListing_Member__42" gives "42". Without the suffix
                // no request goes out, so the page is released and the failure is reported.
                String[] keys = pKey.split("__");
                if( keys.length > 1 ){
                    request.getList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage), keys[1],dataObject.mKeyList);
                }else{
                    Log.e("DataLoader","requestBlogMemberListingWithKey:Pkey Not Found)");
                    dataObject.mIsRequesting = false;
                    dataObject.mCurrentPage--;
                    callBackFail(pKey);
                }
            }
        }
    }

    /**
     * Same pattern for the single notice key, using a NoticeRequest with mFirstShowTime and the
     * page number.
     */
    public void                     requestNoticeMemberListingWithKey(String pKey){

        Object[] pKeyList = { kType_BlogListing_Notice};

        List<Object> pKeyArray = Arrays.asList(pKeyList);

        if( pKeyArray.contains(pKey) == false ){
            Log.e("DataLoader", "NoticeMemberListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newNoticeRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        NoticeRequest request = (NoticeRequest) objRequest;


        boolean isRequesting = dataObject.mIsRequesting;
        boolean isLastPage = dataObject.mIsLastPage;

        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestNoticeMemberListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            if (pKey.contains(kType_BlogListing_Notice)) {
                request.getList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage));
            }
        }

    }

    /**
     * Builds the per-member blog key; for example "42" gives "kType_BlogListing_Member__42", which
     * the request method splits back into the pkey.
     */
    public static String getBlogMemberListingKeyWithMemberPkey(String pMemberPkey){
        return kType_BlogListing_Member + "__" + pMemberPkey;
    }

    /**
     * Needs a key of exactly two "__"-separated parts. "kType_BlogReplyListing_Member__77" splits
     * into the prefix and "77". A key without a pkey, or a pkey that itself contains "__", gives
     * another count and is reported as a failure before any state is created.
     */
    public void                     requestBlogReplyListingWithKey(String pKey){

        if( pKey.startsWith(kType_BlogReplyListing_Member) == false ){
            Log.e("DataLoader", "BlogReplyListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }


        String[] keys = pKey.split("__");

        if( keys.length != 2){
            Log.e("DataLoader", "BlogReplyListing Not Support Without Blog Pkey:" + pKey);
            callBackFail(pKey);
            return;
        }


        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newBlogRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        BlogRequest request = (BlogRequest)objRequest;


        boolean 	isRequesting = 	dataObject.mIsRequesting;
        boolean		isLastPage = 	dataObject.mIsLastPage;


        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestBlogReplyListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            // Splits again inside the guard; the length check above ensures keyPairs[1] exists.
            String[] keyPairs = pKey.split("__");

            request.getBlogReplyList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage),keyPairs[1]);
        }
    }

    /**
     * Builds the reply key that requestBlogReplyListingWithKey splits back into the blog pkey.
     */
    public static String getBlogReplyListingWithBlogPkey(String pBlogPkey){
        return kType_BlogReplyListing_Member + "__" + pBlogPkey;
    }

    /**
     * Same checks and paging as the reply listing, for the inner-reply key family, ending in
     * getBlogReplyInnerList.
     */
    public void                     requestBlogReplyInnerListingWithKey(String pKey){

        if( pKey.startsWith(kType_BlogReplyInnerListing_Member) == false ){
            Log.e("DataLoader", "BlogReplyInnerListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }


        String[] keys = pKey.split("__");

        if( keys.length != 2){
            Log.e("DataLoader", "BlogReplyInnerListing Not Support Without Blog Pkey:" + pKey);
            callBackFail(pKey);
            return;
        }


        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newBlogRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        BlogRequest request = (BlogRequest)objRequest;


        boolean 	isRequesting = 	dataObject.mIsRequesting;
        boolean	    isLastPage = 	dataObject.mIsLastPage;


        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestBlogReplyListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            String[] keyPairs = pKey.split("__");

            request.getBlogReplyInnerList(dataObject.mFirstShowTime, Integer.toString(dataObject.mCurrentPage),keyPairs[1]);
        }

    }

    /**
     * Builds the inner-reply key that requestBlogReplyInnerListingWithKey splits back into the
     * blog pkey.
     */
    public static String getBlogReplyInnerListingWithBlogPkey(String pBlogPkey){
        return kType_BlogReplyInnerListing_Member + "__" + pBlogPkey;
    }

    /**
     * Accepts the three chat keys; each is sent with its own fixed code ("3", "4" or "5") together
     * with mFirstShowTime and the page.
     */
    public void                     requestChatListing(String pKey){

        Object[] pKeyList = { kType_ChatListing_AllMember, kType_ChatListing_MatchedMember,kType_ChatListing_FavouriteMember};

        List<Object> pKeyArray = Arrays.asList(pKeyList);

        if( pKeyArray.contains(pKey) == false ){
            Log.e("DataLoader", "ChatListing Not Support Key:" + pKey);
            callBackFail(pKey);
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true ) {
            dataObject = mData.get(pKey);
        }else{
            mData.put(pKey, newListingData());
            dataObject = mData.get(pKey);
        }

        Object objRequest = null;

        if( mRequest.containsKey(pKey) == true ) {

            objRequest = mRequest.get(pKey);
        }else{
            mRequest.put(pKey,newChatRequest(mContext));
            objRequest = mRequest.get(pKey);
        }

        ChatRequest request = (ChatRequest)objRequest;


        boolean 	isRequesting = 	dataObject.mIsRequesting;
        boolean		isLastPage = 	dataObject.mIsLastPage;

        if( isRequesting == false && isLastPage == false )
        {
            Log.e("DataLoader","requestChatListingWithKey:" +pKey);
            dataObject.mIsRequesting = true;
            dataObject.mCurrentPage++;

            if (pKey.contains(kType_ChatListing_AllMember)) {
                request.getChatList("3", dataObject.mFirstShowTime,Integer.toString(dataObject.mCurrentPage));
            } else if (pKey.contains(kType_ChatListing_MatchedMember)) {
                request.getChatList("4", dataObject.mFirstShowTime,Integer.toString(dataObject.mCurrentPage));
            }else if (pKey.contains(kType_ChatListing_FavouriteMember)) {
                request.getChatList("5", dataObject.mFirstShowTime,Integer.toString(dataObject.mCurrentPage));
            }
        }
    }

    /**
     * A null key means the request was cleared or cancelled after it was sent, so the answer is
     * dropped. A missing DataObject means mData was wiped meanwhile, so the listing is recreated
     * and requested again instead of merging into nothing.
     */
    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest pRequest, ArrayList<Member> pList, String pFirstShowTime, String pTotal,boolean pIsLastPage, String pMessage,String pBrowseRecordResultCode, String pListingType,boolean pEmptyList,boolean pShowSearchButton) {


        String	   pKey = getKeyFromRequest(pRequest);
        if( pKey == null ){
            Log.e("DataLoader", "didMemberRequest_GetMemberListFinished: No Key Find");
            return;
        }

        clearOldData(pKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(pKey) == true) {
            dataObject = mData.get(pKey);
        }

        if( dataObject==null ){
            mData.put(pKey, new DataObject());
            requestMemberListingWithKey(pKey);

            Log.e("DataLoader","Data was conflict:" + pKey + " (Reload the request)");
            return;
        }

        // mAction 1 marks the listing as fetched; checkReloadData skips such listings when picking
        // the next one to preload.
        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        // Page 1 means a fresh start (see reloadDataWithKey), so old rows are dropped and the
        // first-load time is stamped; pages 2 and later are appended.
        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        // The server's first-show time replaces the previous one and is sent back with the next
        // page request.
        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;
        dataObject.mTotal = pTotal;
        dataObject.mBrowseRecordResultCode = pBrowseRecordResultCode;
        dataObject.mMessage = pMessage;
        dataObject.mListingType = pListingType;
        dataObject.mIsEmptyList = pEmptyList;
        dataObject.mShowSearchButton = pShowSearchButton;

        dataObject.mListingData.addAll(pList);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(pKey);

        // Runs after the delegates were notified, so a listing's own screen updates before the
        // next preload is started.
        checkReloadData();
    }

    /**
     * These member callbacks are part of MemberRequest.Delegate but carry nothing the listing
     * cache needs, so they are left empty.
     */
    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String pKey) {

    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest pRequest) {

    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member pMember, int pType) {

    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int pBrowseRecordUnreadCount) {

    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(ArrayList<DialogData> pDialogList) {

    }

    /**
     * Releases the in-flight flag, stops preloading and rolls the page back so a retry asks for
     * the same page. A snapshot is restored when one exists. With no selected token the app
     * restarts at the splash screen. Otherwise it retries up to "maxRetryCount" (default value 1),
     * then shows an alert. With the default, the first error retries after 3 * 1000 ms and a
     * second error shows the alert.
     */
    @Override
    public void didMemberRequest_Error(MemberRequest pRequest, int pStatus, String pMessage, ETConnection.ConnectionErrorType pErrorType, int pSubStatusCode) {

        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didMemberRequest_Error: No Key Find");
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestMemberListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mIsRequesting = false;

        mIsAutoLoad = false;
        dataObject.mCurrentPage--;

        if (hasOldData(fKey) == true) {
            restoreOldData(fKey);
            callBackFinished(fKey);

        } else if( TokenHelper.Selected_TokenInfo == null ) {

            // Starts the splash only when an activity is in front; with none, nothing further
            // happens.
            if( MyApplication.getApplication().mCurrentActivity != null ) {
                // Launched from the Application context, which needs FLAG_ACTIVITY_NEW_TASK;
                // together with CLEAR_TASK it replaces the whole task, and EXCLUDE_FROM_RECENTS
                // keeps it out of the recent apps list.
                Intent intent = new Intent(MyApplication.getApplication(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                MyApplication.getApplication().startActivity(intent);
            }

        }else {



            if (dataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1) ) {
                ++dataObject.mRetryCount;

                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one, so this callback has to arrive on a Looper thread such as the main
                // thread. The delay is "getDataFailRetryInterval" seconds (default value 3)
                // converted to milliseconds.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestMemberListingWithKey(fKey);
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3) * 1000);

            }else {

                // The helper's message is used for all error types except NoNetwork, which is
                // replaced by a string resource read through the current activity.
                String message = AppGlobal.showErrorMeesageWithType(mContext, pMessage, pErrorType, this, pRequest, pStatus, pSubStatusCode);

                if (pErrorType == ETConnection.ConnectionErrorType.NoNetwork) {
                    message = MyApplication.getApplication().mCurrentActivity.getResources().getString(R.string.NoNetwork_Error);
                }

                final DataObject finalDataObject = dataObject;
                AppGlobal.showAlertConfirmAndRetry(mContext, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The first button sends the user to the home screen and reports the
                        // failure; if launching the home intent throws, the failure is still
                        // reported, so delegates hear about it either way.
                        try {

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            MyApplication.getApplication().mCurrentActivity.startActivity(intent);

                            callBackFail(fKey);

                        } catch (Exception e) {
                            callBackFail(fKey);
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //reset retry count
                        finalDataObject.mRetryCount = 0;
                        Handler handler = new Handler();
                        //send again
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestMemberListingWithKey(fKey);
                            }
                        }, AppBuildInType.SharedBuildType().getIntegerValue("retryGetDataFailRetryInterval",5) * 1000);

                    }
                });
            }
        }
    }

    /**
     * Same merge steps as the member listing, for the favourite key; only the listing type,
     * first-show time, last-page flag and rows are taken from the answer.
     */
    @Override
    public void didBookMarkRequest_GetListFinished(BookMarkRequest pRequest, ArrayList<Member> pList, String pFirstShowTime, boolean pIsLastPage,String pListingType) {

        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didBookMarkRequest_GetListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestBookmarkListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mAction = 1;
        dataObject.mListingType = pListingType;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;

        dataObject.mListingData.addAll(pList);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();

    }

    /**
     * Same rollback, snapshot restore and delayed retry as the member error handler. Past the
     * retry limit this handler does nothing beyond the rollback above: no alert is shown and no
     * callback is raised.
     */
    @Override
    public void didBookMarkRequest_Error(BookMarkRequest pRequest, int pStatus, String pMessage, ETConnection.ConnectionErrorType pErrorType, int pSubStatusCode) {

        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didBookMarkRequest_Error: No Key Find");
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestBookmarkListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mIsRequesting = false;

        mIsAutoLoad = false;
        dataObject.mCurrentPage--;

        if (hasOldData(fKey) == true) {
            restoreOldData(fKey);
            callBackFinished(fKey);

        } else {

            if (dataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1) ) {
                ++dataObject.mRetryCount;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestBookmarkListingWithKey(fKey);
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3) * 1000);
            }
        }
    }

    /**
     * Same merge steps as the other listings, and in addition it accumulates the key list that
     * requestBlogMemberListingWithKey sends with the next page.
     */
    @Override
    public void didBlogRequest_GetListFinished(BlogRequest pRequest, ArrayList<Blog> pList, String pFirstShowTime, boolean pIsLastPage, String pKeyList) {

        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didBlogRequest_GetListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestBlogMemberListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;

        // Joins the new keys with a single comma. "1,2" plus "3" gives "1,2,3", and "1,2," plus
        // "3" also gives "1,2,3". An empty list is simply replaced. On page 1 the old list is kept
        // and extended, because only the rows are cleared above.
        if( !TextUtils.isEmpty(dataObject.mKeyList) ){
            if( !dataObject.mKeyList.substring(dataObject.mKeyList.length()-1).equals(",") ){
                dataObject.mKeyList += ",";
            }

            dataObject.mKeyList += pKeyList;
        }else{
            dataObject.mKeyList = pKeyList;
        }

        dataObject.mListingData.addAll(pList);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();

    }


    /**
     * These blog callbacks are part of BlogRequest.Delegate and have no effect on cached listings,
     * so they are left empty.
     */
    @Override
    public void didBlogRequest_AddBlogFinished(String pBlogPkey) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String pBlogPkey, String pMessage) {

    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String pBlogPkey) {

    }

    @Override
    public void didBlogRequest_AddBlogInnerReply(String pInnerBlogPkey) {

    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String pPhotoPkey) {

    }

    @Override
    public void didBlogRequest_AddBlogReply(String pReplyPkey) {

    }

    /**
     * Same merge steps for a reply listing. It also stores whether the user may reply, and the
     * total as a string, for example 12 becomes "12".
     */
    @Override
    public void didBlogRequest_GetBlogReplyList(BlogRequest pRequest, String pReplyPkey,int pTotal, ArrayList<BlogReply> pList, String pFirstShowTime, boolean pIsLastPage, boolean canReply) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didBlogRequest_GetListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestBlogReplyListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;
        dataObject.mListingData.addAll(pList);
        dataObject.mCanReply = canReply;
        dataObject.mTotal = String.valueOf(pTotal);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();
    }

    /**
     * Same merge steps for an inner-reply listing. The first item of pList gets mIsInnerReply
     * cleared, then pList and pInnerList are appended in that order. mCanReply is set to true
     * whatever canReply says, and count is stored as the total.
     */
    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest pRequest, String pInnerReplyPkey, int count, ArrayList<BlogReply> pList, ArrayList<BlogReply>pInnerList, String pFirstShowTime, boolean pIsLastPage, boolean canReply) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didBlogRequest_GetListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestBlogReplyInnerListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;
        if(pList.size() >0){
            pList.get(0).mIsInnerReply = false;
        }
        dataObject.mListingData.addAll(pList);
        dataObject.mListingData.addAll(pInnerList);
        dataObject.mCanReply = true;
        dataObject.mTotal = String.valueOf(count);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();
    }

    /**
     * Reply-right checks, single-blog and latest-blog results do not touch cached listings.
     */
    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest request, int status, int substatus, String message, int errorCode, ArrayList<PhoneCountryCode> pICountryCodeList, String pICountryCode, String pIPhoneNumber, DialogData data) {

    }

    @Override
    public void didBlogRequest_getSingleBlog(String pMemberPkey, Blog pBlog) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog pBlog) {

    }

    /**
     * Rollback, restore and retry as in the other handlers, except that the reload goes by key
     * family. The inner-reply prefix is tested before the reply prefix, and any other key is
     * treated as a blog member listing.
     */
    @Override
    public void didBlogRequest_Error(BlogRequest pRequest, int pStatus, String pMessage,  int pSubStatus, int pErrorCode, ETConnection.ConnectionErrorType pErrorType, int pRegionError, ArrayList<PhoneCountryCode> pPhoneCountryCodeList, String pCountryCode, String pPhoneNumber, String pType,String isRegisterd, DialogData pErrorData) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didBlogRequest_Error: No Key Find");
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            if (fKey.startsWith(kType_BlogReplyInnerListing_Member)) requestBlogReplyInnerListingWithKey(fKey);
            else if (fKey.startsWith(kType_BlogReplyListing_Member)) requestBlogReplyListingWithKey(fKey);
            else requestBlogMemberListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mIsRequesting = false;

        mIsAutoLoad = false;
        dataObject.mCurrentPage--;

        if (hasOldData(fKey) == true) {
            restoreOldData(fKey);
            callBackFinished(fKey);

        } else {

            if (dataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1) ) {
                ++dataObject.mRetryCount;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fKey.startsWith(kType_BlogReplyInnerListing_Member)) requestBlogReplyInnerListingWithKey(fKey);
                        else if (fKey.startsWith(kType_BlogReplyListing_Member)) requestBlogReplyListingWithKey(fKey);
                        else requestBlogMemberListingWithKey(fKey);
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3) * 1000);
            }


            // Checked right after the retry step. With the default limit 1, the first error raises
            // mRetryCount from 0 to 1 and schedules a retry, and then this check is true too. The
            // alert therefore shows together with that retry whenever pMessage is non-empty.
            if(dataObject.mRetryCount==AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)) {
                if (pMessage != null && !pMessage.isEmpty()) {
                    SingolAlertView alertView = new SingolAlertView(mContext);
                    alertView.setTitle(R.string.message);
                    alertView.addMessage(pMessage);
                    alertView.addButton(R.string.Confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // mContext must be an Activity here, or the cast throws
                            // ClassCastException; confirming closes that activity.
                            Activity activity = (Activity) mContext;
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
                    alertView.show((Activity) mContext);
                }
            }
        }
    }

    /**
     * Same merge steps as the other listings, for the notice key.
     */
    @Override
    public void didNoticeRequest_GetListFinished(NoticeRequest pRequest, ArrayList<Notice> pList, String pFirstShowTime, boolean pIsLastPage) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didNoticeRequest_GetListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestNoticeMemberListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;

        dataObject.mListingData.addAll(pList);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();
    }

    /**
     * Unread-mark updates for blogs do not concern cached listings.
     */
    @Override
    public void didNoticeRequest_UpdateBlogReplyUnreadFinished(String pBlogPkey) {

    }

    @Override
    public void didNoticeRequest_UpdateBlogLikeUnreadFinished(String pBlogPkey) {

    }

    @Override
    public void didNoticeRequest_UpdateBlogInnerReplyUnreadFinished(String pBlogPkey) {

    }

    /**
     * Same rollback, snapshot restore and delayed retry as the other handlers; past the retry
     * limit nothing more happens.
     */
    @Override
    public void didNoticeRequest_Error(NoticeRequest pRequest, int pStatus, String pMessage, ETConnection.ConnectionErrorType pErrorType, int pSubStatusCode) {

        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didNoticeRequest_Error: No Key Find");
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestNoticeMemberListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mIsRequesting = false;

        mIsAutoLoad = false;
        dataObject.mCurrentPage--;

        if (hasOldData(fKey) == true) {
            restoreOldData(fKey);
            callBackFinished(fKey);

        } else {

            if (dataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1) ) {
                ++dataObject.mRetryCount;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestNoticeMemberListingWithKey(fKey);
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3) * 1000);
            }
        }
    }

    /**
     * Same merge steps, but the rows are filtered first: members whose pkey is in YesNoHelper's
     * added list are removed before the page is appended. Paging fields other than the counter are
     * not updated.
     */
    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest pRequest, ArrayList<Member> pList, String pMessage, boolean pShowSearchButton) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didYesNoRequest_GetListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestYesNoListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        dataObject.mShowSearchButton = pShowSearchButton;
        dataObject.mMessage = pMessage;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        // Collects first and removes in a second loop, because removing from pList while iterating
        // it with for-each would throw ConcurrentModificationException. remove(Object) uses equals
        // and drops one matching element per call.
        ArrayList<Member> tempList=new ArrayList<>();
        ArrayList<String> memberPkeys = YesNoHelper.getSharedHelper(mContext).getAddedMemberPkeys();
        for( Member item_tempList:pList){

            if( memberPkeys.contains(item_tempList.mPkey) == true){
                tempList.add(item_tempList);
            }
        }

        for( Member item_tempList:tempList){
            pList.remove(item_tempList);
        }

        dataObject.mListingData.addAll(pList);

        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();
    }

    /**
     * Yes/no click, right-check and unread results are not part of the listing cache.
     */
    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean pYesNo, int pResultCode, int pPeopleCount, ArrayList<Member> pMatchMemberList, boolean pIsUpdateMemberList, boolean pIsUpdateYesNoList) {

    }

    @Override
    public void didYesNoRequest_CheckYesNoSearchRight(boolean pCanYesSearch) {

    }

    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean pYesNo, int pResultCode, int pPeopleCount, ArrayList<Member> pMatchMemberList, boolean pIsUpdateMemberList, boolean pIsUpdateYesNoList) {

    }

    @Override
    public void didYesNoRequest_GetUnreadMatchedUserListFinished(int i, ArrayList<Member> list, boolean pIsUpdateMemberList, boolean pIsUpdateYesNoList) {

    }

    @Override
    public void didYesNoRequest_CheckYesNoRight(int status, int errorCode, String message, int substatus, DialogData pErrorData) {

    }

    @Override
    public void didYesNoRequest_UnreadCountFinished(int pMatchCount, int pChatCount, int pBookmarkCount, int pBrowseRecordCount) {

    }

    /**
     * Same rollback, snapshot restore and delayed retry as the other handlers.
     */
    @Override
    public void didYesNoRequest_Error(YesNoRequest pRequest, int pStatus, String pMessage, int pSubStatus, int pErrorCode, ETConnection.ConnectionErrorType pErrorType, int pRegionError, DialogData pErrorData) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didYesNoRequest_Error: No Key Find");
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestYesNoListingWithKey(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mIsRequesting = false;

        mIsAutoLoad = false;
        dataObject.mCurrentPage--;

        if (hasOldData(fKey) == true) {
            restoreOldData(fKey);
            callBackFinished(fKey);

        } else {

            if (dataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1) ) {
                ++dataObject.mRetryCount;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestYesNoListingWithKey(fKey);
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3) * 1000);
            } else {
                // After the last retry the delegates hear of the failure, so the listing can
                // take down its loading overlay.
                callBackFail(fKey);
            }
        }
    }

    /**
     * Chat unread counts and photo uploads do not touch the cached chat listings.
     */
    @Override
    public void didChatRequest_UnreadCountFinished(int count) {

    }

    @Override
    public void didChatRequest_AddPhotoFinished(String photos,String pPhotoPkey) {

    }

    /**
     * Same merge steps as the other listings. It also keeps the tips icon and text from the
     * answer, setting them before the guard fields so they are stored even on later pages.
     */
    @Override
    public void didChatRequest_GetMemberListFinished(ChatRequest pRequest, ArrayList<Member> pList, String pFirstShowTime, boolean pIsLastPage,String pOklinks,boolean pEmptyList,String pTipsIcon,String pTipsContent) {

        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didChatRequest_GetMemberListFinished: No Key Find");
            return;
        }

        clearOldData(fKey);//reset old data as new data came

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestChatListing(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mTipsIcon = pTipsIcon;
        dataObject.mTipsContent = pTipsContent;

        dataObject.mAction = 1;
        dataObject.mIsRequesting = false;
        dataObject.mIsLoaded = true;

        if( dataObject.mCurrentPage == 1 ){
            dataObject.mListingData.clear();
            dataObject.mFirstLoadDate = System.currentTimeMillis();
        }

        dataObject.mFirstShowTime = pFirstShowTime;
        dataObject.mIsLastPage = pIsLastPage;
        dataObject.mIsEmptyList=pEmptyList;
        dataObject.mListingData.addAll(pList);
        dataObject.mReloadTime = System.currentTimeMillis();

        callBackFinished(fKey);

        checkReloadData();
    }

    /**
     * Conversation detail, message, removal and upload-right results are handled elsewhere, not in
     * this cache.
     */
    @Override
    public void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> pList, boolean pIsFirstPage, String pKey, boolean pIsLastPage,boolean pEmptyList,boolean pEnable) {

    }

    @Override
    public void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> pList, boolean pIsLastPage) {

    }

    @Override
    public void didChatRequest_AddMsgFinished(String pChatID, boolean pIsWriteFirstMsg, boolean pEnable,String pTitle) {

    }

    @Override
    public void didChatRequest_RemoveConversationFinished(String pKey) {

    }

    @Override
    public void didChatRequest_CheckUploadRight(ChatRequest pRequest, int pStatus, int pSubStatus, String pMessage, int pErrorCode, ArrayList<PhoneCountryCode> pICountryCodeList, String pICountryCode, String pIPhoneNumber,String pSendMessage,DialogData pErrorData) {

    }

    /**
     * Same rollback, snapshot restore and delayed retry as the other handlers, reloading through
     * requestChatListing.
     */
    @Override
    public void didChatRequest_Error(ChatRequest pRequest, ETConnection pClient, int pStatus, String pMessage, int pSubStatus, int pErrorCode, DialogData pErrorData, ETConnection.ConnectionErrorType pErrorType, int pRegionError, ArrayList<PhoneCountryCode> pPhoneCountryCodeList, String pCountryCode, String pPhoneNumber, String pMember) {
        final String fKey = getKeyFromRequest(pRequest);
        if( fKey == null ){
            Log.e("DataLoader", "didChatRequest_Error: No Key Find");
            return;
        }

        DataObject dataObject = null;

        if( mData.containsKey(fKey) == true) {
            dataObject = mData.get(fKey);
        }

        if( dataObject==null ){
            mData.put(fKey, new DataObject());
            requestChatListing(fKey);

            Log.e("DataLoader","Data was conflict:" + fKey + " (Reload the request)");
            return;
        }

        dataObject.mIsRequesting = false;

        mIsAutoLoad = false;
        dataObject.mCurrentPage--;

        if (hasOldData(fKey) == true) {
            restoreOldData(fKey);
            callBackFinished(fKey);

        } else {

            if (dataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1) ) {
                ++dataObject.mRetryCount;

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestChatListing(fKey);
                    }
                }, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3) * 1000);
            }
        }
    }

    /**
     * Preload chain. The comma-separated "appPreLoadPage" setting lists page names, each prefixed
     * with "kType_" to form a key. If any of them is in flight, nothing starts; that request's
     * finished callback calls back here. Otherwise the first listing that is not on its last page
     * and not yet fetched (mAction not 1) is reloaded. For example,
     * "MemberListing_ActiveMember,ChatListing_AllMember" loads the first, and after it finishes,
     * the second.
     */
    public void                  checkReloadData(){

        if( mIsAutoLoad == false ){
            return;
        }


        // Pattern.quote makes split treat the comma literally instead of as a regular expression.
        String[] pPageList = AppBuildInType.SharedBuildType().getStringValue("appPreLoadPage","").split(Pattern.quote(","));

        boolean isLoading =false;
        String  pKey = null;

        for(String tempPage: pPageList){

            String tempKey = "kType_" + tempPage;
            // getDataWithKey creates an empty entry for a listed key that was never loaded, so it
            // counts as not yet fetched.
            DataObject dataObject = getDataWithKey(tempKey);

            if( dataObject.mIsRequesting == true ){
                isLoading = true;
            }else if( dataObject.mIsLastPage == false &&  dataObject.mAction != 1
                    && pKey == null){
                pKey = tempKey;
            }
        }

        if( isLoading == false ) {
            if (pKey != null) {
                reloadDataWithKey(mContext, pKey);
            } else {
                // With nothing left to preload, auto-loading is switched off for good, so later
                // finished callbacks return at once.
                mIsAutoLoad = false;
            }
        }
    }

    /**
     * Drops the override so getListingType goes back to the server-provided value.
     */
    public static void clearListingType() {

        sOverrideListingType=-1;
    }

    /**
     * The override wins when set. Otherwise "list" in any case gives 0, and anything else gives 1,
     * including null and "grid"; for example "LIST" gives 0.
     */
    public static int getListingType(String	pListingType) {
        if (sOverrideListingType == -1) {
            if (pListingType != null && ListingType_List.equalsIgnoreCase(pListingType) == true) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return sOverrideListingType;
        }
    }


    /**
     * A null DataObject is treated like an empty listing type, which gives 1 unless an override is
     * set.
     */
    public static int getListingType(DataObject pData) {
        if( pData != null ){
            return getListingType(pData.mListingType);
        }else{
            return getListingType("");
        }
    }

    /**
     * Sets the override before the server call, so getListingType returns the new value at once. 1
     * is sent as "grid" and any other value as "list". The MemberRequest is not stored in
     * mRequest, and its finished callback here is empty.
     */
    public void                 updateListingType(int pType) {

        sOverrideListingType = pType;

        MemberRequest memberRequest = new MemberRequest(mContext);
        memberRequest.mDelegate = this;
        memberRequest.updateListingType(sOverrideListingType == 1 ? DataLoader.ListingType_Grid : DataLoader.ListingType_List);
    }

    /**
     * Badge reloads do not affect the cached listings.
     */
    @Override
    public void didBadgeReloaded(int pCount) {

    }
}
