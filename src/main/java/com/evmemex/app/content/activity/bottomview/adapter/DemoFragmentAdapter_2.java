/*
 * Backs a RecyclerView of blog posts with three row kinds: a post row, a progress row for a null
 * list entry, and a single empty-message row when the list is empty. onBindViewHolder fills a
 * post's name, age, content, like count and photo, and wires item clicks, the like button and a
 * "more" popup. A like click changes the shared Blog entry in place and then tells the Delegate,
 * and the popup's delete item also goes through the Delegate. Whether the more button shows, and
 * which menu items it offers, depends on the host Activity's "memberKey" extra compared with
 * AppGlobal.mMember().mPkey.
 */
package com.evmemex.app.content.activity.bottomview.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.PicassoHelper;
import com.evmemex.app.request.Blog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class DemoFragmentAdapter_2 extends RecyclerView.Adapter<DemoFragmentAdapter_2.ViewHolder>
{
	/**
	 * Shared with the caller by reference; a null entry marks a load-more slot shown as a progress
	 * row.
	 */
	public ArrayList<Blog> mDataset = new ArrayList<Blog>();
	private Context mContext;
	private Delegate mDelegate;
	private OnItemClickListener mOnItemClickListener;

	private final int VIEW_LOAD = 0;
	private final int VIEW_ITEM = 1;
	private final int VIEW_EMPTY = 2;

	public DemoFragmentAdapter_2()
	{
	}

	public DemoFragmentAdapter_2(Context context, ArrayList<Blog> myDataset)
	{
		mContext = context;
		mDataset = myDataset;
	}

	public void setDelegateListener(Delegate delegate)
	{
		mDelegate = delegate;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.mOnItemClickListener = onItemClickListener;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The empty and progress holders extend ViewHolder, so their constructors also run the
		// post-row lookups, which yield null for ids their layouts lack.
		if (viewType == VIEW_ITEM)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blog, parent, false);
			return new ViewHolder(view);
		}
		else if (viewType == VIEW_LOAD)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
			return new ProgressViewHolder(view);
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
			return new EmptyViewHolder(view);
		}

	}

    @Override
    public int getItemViewType(int position)
    {

		// An empty list still has one row because getItemCount returns 1, so position 0 is the
		// empty row and the list is never indexed.
		if(mDataset.size() == 0)
		{
			return VIEW_EMPTY;
		}
		else
		{
			return (mDataset.get(position) == null) ? VIEW_LOAD:VIEW_ITEM;
		}

    }

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position)
	{
		// The subclasses must be tested first, since every holder is also a ViewHolder and would
		// otherwise fall into the post branch.
		if (holder instanceof DemoFragmentAdapter_2.ProgressViewHolder)
		{
			((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
		}
		else if (holder instanceof DemoFragmentAdapter_2.EmptyViewHolder)
		{
			((EmptyViewHolder) holder).mTVEmpty.setText(((EmptyViewHolder) holder).context.getResources().getString(R.string.empty_blog_msg));
		}
		else
		{
			final String mName = mDataset.get(position).mName;
			final String mAge = mDataset.get(position).mAge;
			String mBlogContent = mDataset.get(position).mBlogContent;
			int mLikeNum = mDataset.get(position).mLikeNum; 

			//  Click Event
			if (mOnItemClickListener != null)
			{
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The position is read at click time, so it reflects the row's current
						// place and not the position captured at bind.
						int position = holder.getLayoutPosition();
						mOnItemClickListener.onItemClick(holder.itemView, position);
					}
				});

				holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						int position = holder.getLayoutPosition();
						mOnItemClickListener.onItemLongClick(holder.itemView, position);
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
			}

			// Profile setting
			holder.mTVMemberName.setText(mName);
			// The comma separator appears only when both name and age are usable: name "Amy" with
			// age "25" gives ",  25", a blank name with age "25" gives "25", and age "null" gives
			// "".
			holder.mTVMemberAge.setText( ( mName == null || mName.trim().isEmpty() || mName.equals("null") || mAge == null || mAge.trim().isEmpty() || mAge.equals("null") ? "" : ",  " )  + ( mAge == null || mAge.equals("null") ? "" : mAge ));

			//	blog content
			holder.mTVLikeNum.setText(mLikeNum + holder.context.getResources().getString(R.string.blog_like_num_msg));
			holder.mTVLikeNum.setOnClickListener(null);
			
			// The literal string "null" is treated like missing content.
			if (!(mBlogContent == null || mBlogContent.isEmpty() || mBlogContent.equals("null")))
			{
				holder.mTVBlogContent.setText(mBlogContent);
			}
			else
			{
				holder.mTVBlogContent.setText("");
			}

			// Like Button
			if (mDataset.get(position).mUserLiked != null && mDataset.get(position).mUserLiked.equals("1"))
			{
				holder.mIBtnLike.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));
				holder.mIBtnLike.setEnabled(false);
			}
			else
			{
				holder.mIBtnLike.setColorFilter(ContextCompat.getColor(holder.context, R.color.toggle_off));
				holder.mIBtnLike.setEnabled(true);

				if (mDelegate != null)
				{
					holder.mIBtnLike.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The adapter position indexes mDataset; NO_POSITION means the row
							// left the adapter after binding, so nothing is changed.
							int position = holder.getAdapterPosition();
							if (position == RecyclerView.NO_POSITION) return;
							holder.mIBtnLike.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));
							holder.mIBtnLike.setEnabled(false);

							// The Blog entry itself is updated, so a later rebind shows the liked
							// state and the new count, for example 4 becoming 5.
							mDataset.get(position).mUserLiked = "1";
							mDataset.get(position).mLikeNum = mDataset.get(position).mLikeNum + 1;

							holder.mTVLikeNum.setText(mDataset.get(position).mLikeNum + holder.context.getResources().getString(R.string.blog_like_num_msg));
							holder.mTVLikeNum.setOnClickListener(null);

							// The delegate gets the layout position, while the dataset was indexed
							// by the adapter position.
							mDelegate.onImageButtonLikeClick(view, holder.getLayoutPosition());
						}
					});
				}
			}

			// More button
			Activity activity = (Activity) holder.context;
			Intent intentActivity = activity.getIntent();

			// Three cases: the extra matches the signed-in member's key, so the button is shown;
			// the extra holds another key, so it is hidden; there is no extra, so it is shown.
			if (intentActivity.hasExtra("memberKey") && intentActivity.getStringExtra("memberKey") != null)
			{
				if (intentActivity.hasExtra("memberKey") && intentActivity.getStringExtra("memberKey") != null && AppGlobal.mMember().mPkey.equals(intentActivity.getStringExtra("memberKey")))
				{
					holder.mIBMore.setVisibility(View.VISIBLE);
					holder.mIBMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The key and position are read when the button is clicked, not when
							// the row is bound.
							showPopup(holder, v, mDataset.get(holder.getLayoutPosition()).mRandomKey, holder.getLayoutPosition());
						}
					});
				}
				else
				{
					holder.mIBMore.setVisibility(View.GONE);
				}
			} else {
				holder.mIBMore.setVisibility(View.VISIBLE);
				holder.mIBMore.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						showPopup(holder, v, mDataset.get(holder.getLayoutPosition()).mRandomKey, holder.getLayoutPosition());
					}
				});
			}

			// Photo
			PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVMemberPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());
		}

	}

	/*
		Cancel Picasso in RecyclerView
	*/
    @Override
    public void onViewRecycled(ViewHolder holder)
    {
    	// Cancels Picasso requests tagged with this holder, so a slow load cannot land in a row
    	// that now shows another post.
    	Picasso.get().cancelTag(holder);
	}

	/**
	 * The position is fixed when the popup opens, and delete reports that value.
	 */
	private void showPopup(final ViewHolder holder, final View view, final String mRandomKey, final int position)
	{
		PopupMenu popup = new PopupMenu(view.getContext(), view);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Delete is forwarded to the delegate if one is set, block is consumed with no
				// action, and any other item is left unhandled.
				switch (item.getItemId()) {
					case R.id.action_delete: {
						if (mDelegate != null) {
							mDelegate.removeBlog(view, position);
						}
						return true;
					}
					case R.id.action_block: {
						return true;
					}
					default:
						return false;
				}
			}
		});

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_blog_action, popup.getMenu());

		Activity activity = (Activity) holder.context;
		Intent intentActivity = activity.getIntent();

		// The menu is trimmed by the same memberKey rule: a matching key removes action_more,
		// another key keeps every item, and no key removes action_delete.
		if (intentActivity.hasExtra("memberKey") && intentActivity.getStringExtra("memberKey") != null)
		{
			if (intentActivity.hasExtra("memberKey") && intentActivity.getStringExtra("memberKey") != null && AppGlobal.mMember().mPkey.equals(intentActivity.getStringExtra("memberKey")))
			{
				popup.getMenu().removeItem(R.id.action_more);
			}
		}
		else
		{
			popup.getMenu().removeItem(R.id.action_delete);
		}

		popup.show();
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount()
	{
		// An empty dataset still reports one row so the empty message can be shown.
		return mDataset.size() == 0 ? 1 : mDataset.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Taken from the item view; used for resources, colors and the Activity cast in binding.
		 */
		private final Context context;
		public TextView mTVMemberName;
		public TextView mTVMemberAge;
		public TextView mTVBlogContent;
		public TextView mTVMoreBlog;
		public TextView mTVLikeNum;
		public ImageView mIVMemberPhoto;
		private AppCompatImageButton mIBMore;
		public ImageButton mIBtnLike;

		public ViewHolder(View itemView)
		{
			super(itemView);
			context = itemView.getContext();
			mTVMemberName = itemView.findViewById(R.id.member_name);
			mTVMemberAge = itemView.findViewById(R.id.member_age);
			mTVBlogContent = itemView.findViewById(R.id.blog_content);
			mTVLikeNum = itemView.findViewById(R.id.like_number);
			mIBMore = itemView.findViewById(R.id.btn_More);
			mIBtnLike = itemView.findViewById(R.id.ibtn_like);
			mIVMemberPhoto = itemView.findViewById(R.id.member_photo);
		}
	}

	public static class EmptyViewHolder extends DemoFragmentAdapter_2.ViewHolder
	{
		/**
		 * Declares its own context, which hides the inherited private field; onBindViewHolder
		 * reads this one for the empty-message string.
		 */
		private final Context context;
		public TextView mTVEmpty;

		public EmptyViewHolder(View itemView)
		{
			super(itemView);

			context = itemView.getContext();
			mTVEmpty = itemView.findViewById(R.id.tvEmpty);
		}
	}

	public static class ProgressViewHolder extends DemoFragmentAdapter_2.ViewHolder
	{
		public ProgressBar progressBar;

		public ProgressViewHolder(View itemView)
		{
			super(itemView);
			progressBar = (ProgressBar) itemView.findViewById(R.id.pbLoadMore);
		}
	}

	public interface OnItemClickListener
	{
		void onItemClick(View itemView, int pos);
		void onItemLongClick(View itemView, int pos);
	}

	public interface Delegate
	{
		/**
		 * Receives the layout position of the liked row after the model has already been updated.
		 */
		void onImageButtonLikeClick(View view, int position);
		/**
		 * Called with the position captured when the popup opened; removing the entry is left to
		 * the implementer.
		 */
		void removeBlog(View view, int position);
	}
}
