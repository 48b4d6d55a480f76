/*
 * Calls join for the chat's other user off the UI thread and shows the chat's busy indicator
 * during the call. On success it removes chat.addFriendHeader from the chat list. On failure it
 * shows the server error with the captured code.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;
import android.widget.ListView;

import java.io.IOException;

final class ChatJoinTask extends AsyncTask
{
	final ActP2PChat chat;
	private Exception exception;
	private int errorCode;

	ChatJoinTask(ActP2PChat chat) {this.chat = chat;}


	/**
	 * Returns "ok" on success and null on failure. errorCode is filled only from an
	 * HttpStatusException; after an IOException it stays 0 and only exception is set.
	 */
	private String addOtherAsFriend()
	{
		String result = null;
		try
		{
			chat.chatService.join(chat.other);
			result = "ok";
		}
		catch (HttpStatusException e)
		{
			exception = e;
			errorCode = e.statusCode;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			exception = e;
		}

		return result;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return addOtherAsFriend();
	}

	@Override
	protected final void onPreExecute()
	{
		chat.showBusy();
	}

	@Override
	protected final void onCancelled()
	{
		chat.hideBusy();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		chat.hideBusy();
		// Success is judged by exception alone, so the header is removed only when join returned
		// without throwing.
		if (exception != null){
			ApiClient.showServerError(chat, errorCode, ApiClient.exceptionToJson(exception), true);
		}
		else{
			((ListView)chat.findViewById(R.id.list)).removeHeaderView(chat.addFriendHeader);
		}
	}
}
