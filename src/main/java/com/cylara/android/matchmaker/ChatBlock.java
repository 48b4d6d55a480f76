/*
 * Holds one chat block: the block's own id, the user who blocked, and the blocked user. It can be
 * parsed from JSON and passed between screens as a Parcelable. Sorting orders blocks by id, lowest
 * first.
 */
package com.cylara.android.matchmaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBlock implements Parcelable, Comparable {

	public int id;
	public int userId;
	public int blockeeId;
	
	public ChatBlock() {
	}
	
	public int compareTo(Object object) {
		ChatBlock other = (ChatBlock)object; 
		// Subtraction gives ascending id order; for example, id 3 against id 8 returns -5, so 3
		// sorts first.
		return id - other.id;
	}
	
	/**
	 * Field order must match writeToParcel exactly.
	 */
	private ChatBlock(Parcel in) {
		id = in.readInt();
		userId = in.readInt();
		blockeeId = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * All three keys must be present as ints; any exception inside the try prints a trace and
	 * returns null.
	 */
	public static ChatBlock fromJson(JSONObject json) {
		ChatBlock result = null;
		
		if (json != null) {
			try {
				ChatBlock chatBlock = new ChatBlock();
				chatBlock.id = json.getInt("id");
				chatBlock.userId = json.getInt("user_id");
				chatBlock.blockeeId = json.getInt("blockee_id");
				result = chatBlock;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * A null array gives null. Entries that fail fromJson are left out, so the list can be shorter
	 * than the input.
	 */
	public static ArrayList<ChatBlock> fromJsonArray(JSONArray json) throws JSONException {
		ArrayList<ChatBlock> result = null;
		
		if (json != null) {
			result = new ArrayList<ChatBlock>();
			for (int i = 0; i < json.length(); i++) {
				ChatBlock element = fromJson(json.getJSONObject(i));
				if (element != null)
					result.add(element);
			}
		}
		
		return result;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(userId);
		out.writeInt(blockeeId);
	}

    public static final Parcelable.Creator<ChatBlock> CREATOR
    	= new Parcelable.Creator<ChatBlock>() {
		public ChatBlock createFromParcel(Parcel in) {
		    return new ChatBlock(in);
		}
		
		public ChatBlock[] newArray(int size) {
		    return new ChatBlock[size];
		}
    };

}
