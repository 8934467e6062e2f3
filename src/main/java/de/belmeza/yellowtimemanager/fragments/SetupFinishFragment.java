/*
 * Ends the setup wizard: its only button finishes the hosting activity.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

import de.belmeza.yellowtimemanager.R;

/**
 * Ein Fragment, welches die durchgeführte Einrichtung beendet
 */
public class SetupFinishFragment extends SherlockFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setupfinish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Button btnNext = (Button) view.findViewById(R.id.btnSetupFinish_Finish);

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // finish ends the whole activity instead of popping one step, so every setup step
                // on the back stack is closed with it.
                getActivity().finish();
            }
        });
    }
}
