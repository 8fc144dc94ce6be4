/*
 * Lets the user send a feedback text with an email address and swaps between write, sending and
 * sent panels. sendFeedback registers this fragment's handler on the shared apiClient, submits
 * both fields, and shows the sending panel. The API client then posts a message to the handler,
 * and a "sendFeedback" type switches the screen to the sent panel. The handler must be created in
 * onCreateView before the button can be pressed.
 */
package cz.renvilin.rychlost.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cz.renvilin.rychlost.DebugLog;
import cz.renvilin.rychlost.R;

public class FeedbackFragment extends MyFragment
{
	public FeedbackHandler feedbackHandler;

	public void showSentState()
	{
		rootView.findViewById(R.id.feedback_blk_sending).setVisibility(View.GONE);
		rootView.findViewById(R.id.feedback_blk_sent).setVisibility(View.VISIBLE);
	}

	/**
	 * The handler is set before submitting so the reply reaches this fragment. Only the feedback
	 * text is cleared; the email stays. Hiding the keyboard is best effort, and any failure there
	 * is ignored.
	 */
	public void sendFeedback()
	{
		EditText et = rootView.findViewById(R.id.feedback_text);
		EditText em = rootView.findViewById(R.id.feedback_email);

		settings.apiClient.setHandler(feedbackHandler);
		settings.apiClient.submitFeedback(settings, et.getText().toString(), em.getText().toString());

		et.setText("");
		et.clearFocus();

		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		} catch (Exception e) {}

		rootView.findViewById(R.id.feedback_blk_write).setVisibility(View.GONE);
		rootView.findViewById(R.id.feedback_blk_sending).setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		setFragmentType("FeedbackFragment");
		rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

		feedbackHandler = new FeedbackHandler();
		feedbackHandler.setFragment(this);

		rootView.findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendFeedback();
			}
		});

		return rootView;
	}

	/**
	 * Built with the no-argument Handler constructor on the thread that runs onCreateView, so
	 * messages are handled there. Each message carries a "type" and a "value" in its data bundle;
	 * only the type "sendFeedback" causes a UI change, and other types are just logged.
	 */
	private static class FeedbackHandler extends Handler
	{
		private FeedbackFragment fragment;

		public void setFragment(FeedbackFragment feedbackFragment)
		{
			this.fragment = feedbackFragment;
		}

		@Override
		public void handleMessage(Message msg)
		{
			String key = msg.getData().getString("type");

			DebugLog.log("handleMessage " + key + " : " + msg.getData().getString("value"));

			switch(key) {
				case "sendFeedback": this.fragment.showSentState(); break;
			}
		}
	}
}
