/*
 * Calls blockUser for the chat's other user off the UI thread and shows the chat's busy indicator
 * while the call runs. On success the chat screen finishes. On failure the captured status code
 * and exception are shown as a server error.
 */
package com.cylara.android.matchmaker;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Blocks the other user in the background and closes the screen on success.
 */
final class ChatExitTask extends AsyncTask
{
	final ActP2PChat chat;
	private Exception exception;
	private int errorCode;

	ChatExitTask(ActP2PChat chat) {this.chat = chat;}


	/**
	 * Returns "ok" on success and null on failure. The failure is kept in exception for
	 * onPostExecute to read on the UI thread. errorCode is set only for HttpStatusException, so an
	 * IOException leaves it at 0.
	 */
	private String blockOtherUser()
	{
		String result = null;
		try
		{
			chat.chatService.blockUser(chat.other);
			result = "ok";
		}
		catch (HttpStatusException e)
		{
			errorCode = e.statusCode;
			exception = e;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			exception = e;
		}

		return result;
	}

	@Override
	protected final Object doInBackground(Object[] objs)
	{
		return blockOtherUser();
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
		// The outcome is decided by exception, not by the returned result.
		if (exception != null){
			ApiClient.showServerError(chat, errorCode, ApiClient.exceptionToJson(exception), true);
		}
		else{
			chat.finish();
		}
	}
}
