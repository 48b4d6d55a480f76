/*
 * Displays the chat of the hosting ActGetTogether and sends what the user types. The messages live
 * on the activity. showMessages rebuilds a ChatMessageAdapter over them, scrolls to the last one
 * and toggles a placeholder for an empty chat. Creating the view calls the activity's sendText
 * with null. The send button passes trimmed, non-empty text to the same method.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

public class ChatFragment extends Fragment implements View.OnClickListener {

	/** The layout inflater. */
	LayoutInflater inflater;

	public final void showMessages() {
		final View v;
		v = this.getView();
		if (v != null) {
			final ListView list;
			list = (ListView) v.findViewById(R.id.list);
			list.setAdapter(new ChatMessageAdapter(this));
			// Selects the last position so the newest message is in view.
			list.setSelection(list.getAdapter().getCount() - 1);
			final ActGetTogether parentActivity = (ActGetTogether) this
					.getActivity();
			// The placeholder is visible when the message list is null or empty, and hidden
			// otherwise.
			v.findViewById(R.id.nothingsaid).setVisibility(
					parentActivity.messages != null && parentActivity.messages.size() > 0 ? View.GONE
							: View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.showMessages();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send: {
			final EditText edit;
			edit = (EditText) this.getView().findViewById(R.id.edittext);
			final String msg;
			msg = edit.getText().toString().trim();
			// The box is cleared even when the text was only whitespace, which is then not sent.
			edit.setText("");
			if (msg.length() > 0) {
				final ActGetTogether activity;
				activity = (ActGetTogether) this.getActivity();
				activity.sendText(msg);
			}
			break;
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept on the fragment so ChatMessageAdapter can inflate its rows through it.
		this.inflater = (LayoutInflater) this.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rv;
		rv = inflater.inflate(R.layout.frgchat, container, false);
		rv.findViewById(R.id.send).setOnClickListener(this);
		final ActGetTogether parentActivity = (ActGetTogether) this
				.getActivity();
		parentActivity.sendText(null);
		return rv;
	}
}
