/*
 * Shows a small popup list of strings anchored to a view and reports a tap on a row back to the
 * caller as its position. showListPopupWindow builds a ListPopupWindow with fixed dp offsets and
 * width, converted to pixels by pxFromDp. It wraps the caller's listener in one that dismisses the
 * popup first and gives that wrapper to a new adapter. The adapter inflates a row view or reuses a
 * recycled one through a ViewHolder tag, and wires each row's main layout to the wrapper.
 */
package com.evmemex.app.content.activity.blog.listingpopup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evmemex.app.R;

import java.util.ArrayList;
import java.util.List;

public class ListPopupWindowAdapter extends BaseAdapter
{
	private Activity mActivity;
	private List<String> mDataSource = new ArrayList<String>();
	private OnClickDeleteButtonListener clickDeleteButtonListener;
	private LayoutInflater layoutInflater;

	/**
	 * The list reference is kept as given, so getCount and getItem always read the caller's
	 * current list.
	 */
	ListPopupWindowAdapter(Activity mActivity, List<String> sourceList, @NonNull OnClickDeleteButtonListener clickDeleteButtonListener)
	{
		this.mActivity = mActivity;
		this.mDataSource = sourceList;

		this.layoutInflater = mActivity.getLayoutInflater();
		this.clickDeleteButtonListener = clickDeleteButtonListener;
	}

	@Override
	public int getCount()
	{
		return mDataSource.size();
	}

	@Override
	public String getItem(int position)
	{
		return mDataSource.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A new row gets its ViewHolder stored as the view's tag, so a recycled row can skip the
		// findViewById lookups.
		if (convertView == null)
		{
			// 没有view传进来，就自己加载一个布局进来
			convertView = layoutInflater.inflate(R.layout.item_popupmenu_row, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.llMainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
			convertView.setTag(holder);
		}
		else
		{
			// 有传进来的view就直接使用
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvTitle.setText(getItem(position));
		// The listener is replaced on every bind, so a recycled row reports its current position
		// and not the one it was built for.
		holder.llMainLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickDeleteButtonListener.onClickDeleteButton(position);
			}
		});
		return convertView;
	}

	public class ViewHolder
	{
		private TextView tvTitle;
		private LinearLayout llMainLayout;
	}

	/**
	 * 显示当前信息的ListPopupWindow
	 */
	public static ListPopupWindow showListPopupWindow(final Activity context, final View anchorView, List<String> dataList, final OnClickDeleteButtonListener clickDeleteButtonListener)
	{

		final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
		// At density 2.0 this gives -96 px horizontally, 8 px down and a width of 144 px.
		listPopupWindow.setHorizontalOffset((int) -pxFromDp(context, 48));
		listPopupWindow.setVerticalOffset((int) pxFromDp(context, 4));
		listPopupWindow.setWidth((int) pxFromDp(context, 72));

		listPopupWindow.setAnchorView(anchorView);

		// The wrapper dismisses the popup before forwarding, so the caller's callback runs with
		// the popup already closing.
		listPopupWindow.setAdapter(new ListPopupWindowAdapter(context, dataList, new OnClickDeleteButtonListener()
		{
			@Override
			public void onClickDeleteButton(int position)
			{
				listPopupWindow.dismiss();
				clickDeleteButtonListener.onClickDeleteButton(position);
			}
		}));

		listPopupWindow.show();

		return listPopupWindow;
	}

	public interface OnClickDeleteButtonListener
	{
		public void onClickDeleteButton(int position);
	}

	public static float dpFromPx(final Context context, final float px)
	{
		// Inverse of pxFromDp: 216 px at density 3.0 gives 72 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxFromDp(final Context context, final float dp)
	{
		// 72 dp at density 3.0 gives 216 px; callers cast the result to int, which drops any
		// fraction.
		return dp * context.getResources().getDisplayMetrics().density;
	}

}
