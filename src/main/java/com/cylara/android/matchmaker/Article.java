/*
 * Holds one news article with its id, name, image URL, content, creation date and related team
 * ids. It can be parsed from JSON and passed between screens as a Parcelable. compareTo orders
 * articles newest first, with ties broken by the higher id first.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Parcelable, Comparable {

	public int id;
	public String name;
	public String imageUrl;
	public String content;
	public Date createdAt;
	/**
	 * Never null after fromJson or unparcelling; writeToParcel reads its length.
	 */
	public int[] teamIds;
	
	public Article() {
	}
	
	/**
	 * Returns the age difference in whole seconds as other minus this. If this article is 60 s
	 * older than other, diff is 60, which is positive, so it sorts after other. If both were
	 * created in the same second, the higher id comes first.
	 */
	public int compareTo(Object object) {
		Article other = (Article)object; 
		int diff = (int)((other.createdAt.getTime() - createdAt.getTime()) / 1000);
		if (diff == 0)
			diff = other.id - id;
		return diff;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one without the other
	 * breaks unparcelling.
	 */
	private Article(Parcel in) {
		id = in.readInt();
		name = in.readString();
		imageUrl = in.readString();
		content = in.readString();
		createdAt = new Date(in.readLong());
		// The count written ahead of the array sizes the array that readIntArray fills.
		teamIds = new int[in.readInt()];
		in.readIntArray(teamIds);	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All five fields and "team_ids" are required. Any exception inside the try, such as a missing
	 * key or a failed date parse, prints a trace and yields null instead of a half-filled article.
	 */
	public static Article fromJson(JSONObject json) {
		Article result = null;
		
		if (json != null) {
			try {
				Article article = new Article();
				article.id = json.getInt("id");
				article.name = json.getString("name");
				article.imageUrl = json.getString("image_url");
				article.content = json.getString("content");
				article.createdAt = ApiClient.parseIsoDate(json.getString("created_at"));
	
				JSONArray jsonTeamIds = json.getJSONArray("team_ids");
				int teamCount = jsonTeamIds.length();
				article.teamIds = new int[teamCount];
				for (int i = 0; i < teamCount; i++) {
					int teamId = jsonTeamIds.getInt(i);
					article.teamIds[i] = teamId;
				}
				
				result = article;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * A null array gives null and an empty array gives an empty list. Entries that fail to parse
	 * are dropped, while a non-object entry makes getJSONObject throw out of this method.
	 */
	public static ArrayList<Article> fromJsonArray(JSONArray json) throws JSONException {
		ArrayList<Article> result = null;
		
		if (json != null) {
			result = new ArrayList<Article>();
			for (int i = 0; i < json.length(); i++) {
				Article element = fromJson(json.getJSONObject(i));
				if (element != null)
					result.add(element);
			}
		}
		
		return result;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(imageUrl);
		out.writeString(content);
		out.writeLong(createdAt.getTime());
		out.writeInt(teamIds.length);
		out.writeIntArray(teamIds);
	}

    public static final Parcelable.Creator<Article> CREATOR
    	= new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
		    return new Article(in);
		}
		
		public Article[] newArray(int size) {
		    return new Article[size];
		}
    };

}
