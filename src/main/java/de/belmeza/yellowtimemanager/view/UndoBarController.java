/*
 * Keeps one undo bar view and the token of the latest deletion. Each showUndoBar replaces the
 * token and restarts a single delayed hide. Hiding, whether by timeout or by the button, clears
 * the token, so a stale token is never delivered.
 */
package de.belmeza.yellowtimemanager.view;

import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.belmeza.yellowtimemanager.R;

/**
 * Shows a bar with a message and an undo button after a deletion and hides it again after a few
 * seconds. The button hands the token of the last showUndoBar call back to the listener.
 */
public class UndoBarController {
	private static final long HIDE_DELAY = 5000;

	private View mBarView;
	private TextView mMessageView;
	private UndoListener mUndoListener;
	private Parcelable mUndoToken;
	/**
	 * new Handler() binds to the looper of the thread that constructs the controller, so it must
	 * be created on a thread that has one, normally the UI thread.
	 */
	private Handler mHideHandler = new Handler();
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndoBar();
		}
	};

	public interface UndoListener {
		void onUndo(Parcelable token);
	}

	public UndoBarController(View undoBarView, UndoListener undoListener) {
		mBarView = undoBarView;
		mUndoListener = undoListener;
		mMessageView = (TextView) mBarView.findViewById(R.id.undobar_message);
		mBarView.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The token is read before hideUndoBar, because hiding sets it to null.
				Parcelable token = mUndoToken;
				
				hideUndoBar();
				mUndoListener.onUndo(token);
			}
		});
		// The bar starts hidden and holds no token until the first showUndoBar.
		hideUndoBar();
	}

	/**
	 * Without immediate the bar fades in.
	 */
	public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken) {
		mUndoToken = undoToken;
		mMessageView.setText(message);
		
		// The pending hide is removed first, so every new message gets a full five seconds instead
		// of ending at the earlier deadline.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, HIDE_DELAY);
		
		mBarView.setVisibility(View.VISIBLE);
		if (!immediate) mBarView.startAnimation(AnimationUtils.loadAnimation(mBarView.getContext(), android.R.anim.fade_in));
	}

	private void hideUndoBar() {
		mHideHandler.removeCallbacks(mHideRunnable);
		mBarView.setVisibility(View.GONE);
		mUndoToken = null;
	}
}
