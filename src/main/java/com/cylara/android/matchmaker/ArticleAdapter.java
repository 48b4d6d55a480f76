/*
 * Adapts the NewsFragment's article list to list rows, reading the list, inflater and picture size
 * straight from the fragment on each call, so rows show whatever the fragment holds at that
 * moment. Each row shows a 16:9 picture, the name, the formatted creation date and a star when the
 * article is tagged with one of the signed-in user's two teams.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ArticleAdapter extends BaseAdapter implements ListAdapter
{
	final NewsFragment fragment;
	
	@Override
	public final int getCount()
	{
		// A null list counts as empty, so the adapter can be attached before the first load
		// returns.
		return fragment.articles != null ? fragment.articles.size() : 0;
	}

	@Override
	public final Object getItem(int position)
	{
		return fragment.articles.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return fragment.articles.get(position).id;
	}
	
	@Override
	public final View getView(int position, View v, ViewGroup parent)
	{
		// The picture is sized only when a row is first inflated; recycled rows keep that height.
		if (v == null)
		{
			v = fragment.inflater.inflate(R.layout.listarticle, parent, false);
			CachedImageView pic = (CachedImageView)v.findViewById(R.id.pic);
			pic.setDefaultImage(R.drawable.icon_football_placeholder);
			
			// Size the picture to the screen width at 16:9.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pic.getLayoutParams();
			params.height = fragment.imageHeight;
			pic.setLayoutParams(params);
			pic.setSize(fragment.screenWidth, fragment.imageHeight);
		}

		Article article = fragment.articles.get(position);
		
		((CachedImageView) v.findViewById(R.id.pic)).setCachedImage(article.imageUrl);
		((TextView) v.findViewById(R.id.name)).setText(article.name);
		((TextView) v.findViewById(R.id.date)).setText(ApiClient.formatDayDate(article.createdAt));

		int starVis = View.GONE;
		// The star shows as soon as any tag matches the user's primary or secondary team id, and
		// the loop stops at that first match; this reads prefs.user, so a signed-in user is
		// required here.
		for (int i = 0; i < article.teamIds.length; i++)
		{
			if (article.teamIds[i] == MyApplication.instance.prefs.user.primaryTeamId
					|| article.teamIds[i] == MyApplication.instance.prefs.user.secondaryTeamId)
			{
				starVis = View.VISIBLE;
				break;
			}
		}
		v.findViewById(R.id.star).setVisibility(starVis);
		
		return v;
	}

	ArticleAdapter(NewsFragment fragment)
	{
		this.fragment = fragment;
	}
}
