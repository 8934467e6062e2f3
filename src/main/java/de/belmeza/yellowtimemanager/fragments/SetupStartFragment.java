/*
 * Opens the setup wizard. Next asks the hosting SetupActivity for the following step and replaces
 * R.id.listFragment with it, adding the transaction to the back stack so that Back returns here.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.logger.Logger;

/**
 * Ein Fragment, das die Einrichtung startet
 */
public class SetupStartFragment extends SherlockFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_setupstart, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		Button btnNext = (Button) view.findViewById(R.id.btnSetupStart_Next);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				if (Logger.get()
				         .isEnabled()) Logger.get()
				                             .d("SetupStart", "onClick()");

				// The cast requires the host to be SetupActivity. The returned fragment is used as
				// the replacement without a null check.
				SherlockFragment fr = ((SetupActivity) getActivity()).getNextSetup();

				getActivity().getSupportFragmentManager()
				             .beginTransaction()
				             .replace(R.id.listFragment, fr)
				             .addToBackStack("test")
				             .commit();
			}
		});
	}
}
