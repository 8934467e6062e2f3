/*
 * Acts as a setup step that checks the server connection: it sends an initial portal message, then
 * waits for booking types to appear in the content provider. Next stays disabled until a check
 * finds at least one booking type. Next then asks SetupActivity for the following step and
 * replaces the fragment in listFragment, adding it to the back stack. Each check runs in a
 * SetupBookingTask, and all results reach the screen through updateGui.
 */
package de.belmeza.yellowtimemanager.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.activities.SetupActivity;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.portal.PortalMessage;
import de.belmeza.yellowtimemanager.service.CommunicationService;

public class SetupBookingsFragment extends SherlockFragment
{
    private Button btnBack;
    private Button btnNext;
    private Button btnCheck;
    private TextView tvResult;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setupbookings, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Get control references
        btnBack = (Button) view.findViewById(R.id.btnSetupBookings_Back);
        btnNext = (Button) view.findViewById(R.id.btnSetupBookings_Next);
        btnCheck = (Button) view.findViewById(R.id.btnSetupBookings_Check);
        tvResult = (TextView) view.findViewById(R.id.tvSetupBookings_Result);
        
        // Back
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delegates to the activity's back handling.
                getActivity().onBackPressed();
            }
        });
        
        // Next
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Logger.get().isEnabled())
                    Logger.get().d("SetupBookings", "onClick()");
                
                // A null result leaves the current step on screen.
                SherlockFragment fr = ((SetupActivity) getActivity()).getNextSetup();
                
                if (fr != null)
                {
                    // addToBackStack lets Back return to this step.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, fr)
                            .addToBackStack("test").commit();
                }
            }
        });
        
        // Check
        btnCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new task is created for each click, since an AsyncTask instance can be
                // executed only once.
                new SetupBookingTask(getActivity()).execute();
            }
        });
        
        // Update GUI
        updateGui(false, View.GONE, "", getResources().getColor(android.R.color.black));
        
    }
    
    /**
     * Aktualisiert die komplette GUI
     * 
     * @param enable
     *            Setzt ob der Nextbutton enabled sein soll
     * @param visibility
     *            Sichtbarkeit des Ergebnis-Textes
     * @param result
     *            Ergebnis-Text
     * @param color
     *            Farbe in welchem der Ergeni-Text dargestellt wird
     */
    private void updateGui(boolean enable, int visibility, String result, int color)
    {
        // Enable / Disable next button
        btnNext.setEnabled(enable);
        
        // Update information
        tvResult.setVisibility(visibility);
        tvResult.setText(result);
        tvResult.setTextColor(color);
    }
    
    // **************************************************************************************************************************
    // Task
    // **************************************************************************************************************************
    
    private class SetupBookingTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity passed in, used only to build the progress dialog.
         */
        private Context context;
        private ProgressDialog dialog;
        
        public SetupBookingTask(Context c)
        {
            this.context = c;
            // Built on the UI thread, shown in onPreExecute and dismissed in onPostExecute.
            this.dialog = new ProgressDialog(context);
        }
        
        /**
         * Vor dem Task
         */
        @Override
        protected void onPreExecute()
        {
            // Initialisiere GUI
            updateGui(false, View.GONE, "", getResources().getColor(android.R.color.black));
            
            // Get GUI
            dialog.setTitle("Einrichtungsassistent");
            dialog.setMessage("Die Verbindung wird geprüft.");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel(true) interrupts the worker, so a Thread.sleep in the poll loop
                    // throws and the loop ends. AsyncTask then calls onCancelled instead of
                    // onPostExecute.
                    SetupBookingTask.this.cancel(true);
                }
            });
            dialog.show();
            
        }
        
        /**
         * Nach dem Task
         */
        @Override
        protected void onPostExecute(final Boolean result)
        {
            // The Boolean is only logged. The shown outcome comes from a fresh query, so booking
            // types stored before this check also enable Next.
            if (Logger.get().isEnabled())
                Logger.get().d("SetupBookingTask", "onPostExecute() Result: " + result);
            
            // Alert prüfen
            if (dialog.isShowing())
                dialog.dismiss();
            
            // Buchungstypen prüfen
            try
            {
                // Check Für Buchungstypen
                Cursor c = getActivity().getContentResolver().query(
                        Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_BOOKINGTYPE), null, null,
                        null, null);
                
                // Any row counts as success. A null cursor makes getCount throw, which lands in
                // the catch below.
                boolean bookingTypes = c.getCount() > 0;
                
                c.close();
                
                // Gar nichts gefunden
                if (!bookingTypes)
                {
                    updateGui(false, View.VISIBLE, "Keine Buchungstypen gefunden.", Color.parseColor("#8B0000"));
                }
                // Erfolg
                else
                {
                    updateGui(true, View.VISIBLE, "Die Prüfung war erfolgreich.", Color.parseColor("#629632"));
                }
            }
            // Fehler, bei andere Prüfung anfallen
            // (behelfshalber, das nicht die Next-Button aufgrund des vorherigen Tests, freigeschaltet wird)
            catch (Exception e)
            {
                if (Logger.get().isEnabled())
                    Logger.get().a("SetupBookingTask", "onPostExecute()", e);
                
                updateGui(false, View.VISIBLE, "Fehler beim Prüfen von neuen Buchungstypen.", Color.parseColor("#8B0000"));
            }
        }
        
        /**
         * Task wurde abgebrochen
         */
        @Override
        protected void onCancelled()
        {
            if (Logger.get().isEnabled())
                Logger.get().d("SetupBookingTask", "onCancelled()");
            
            // After a cancel, Next stays disabled and the result text turns black.
            updateGui(false, View.VISIBLE, "Die Prüfung wurde abgebrochen.", getResources()
                    .getColor(android.R.color.black));
        }
        
        /**
         * Ausführdes des Tasks
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (Logger.get().isEnabled())
                Logger.get().d("SetupBookingTask", "doInBackground()");
            
            // Stays false on timeout or on any exception, including the interrupt caused by
            // cancelling.
            boolean result = false;
            
            try
            {
                // Nachricht vorbereiten und danach auf die Buchungstypen warten
                String initString = PortalMessage.prepare((short) 0, "", false, false, null);
                
                // Stelle Verbindung zum Server her
                CommunicationService.get().startCommunicationWorker(initString);
                
                // Warte bis max. 10s, das wir Buchungstypen besitzen
                long timeout = System.currentTimeMillis() + 10000;
                
                // Polls roughly once a second until the deadline. If booking types arrive after
                // 3.5 s, the query near 4 s sees them and returns true. If none arrive, about ten
                // queries run and false is returned.
                while (System.currentTimeMillis() < timeout)
                {
                    // Check Für Buchungstypen
                    Cursor c = getActivity().getContentResolver().query(
                            Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_BOOKINGTYPE), null,
                            null, null, null);
                    
                    // Uses the same table query as onPostExecute. The cursor is closed on each
                    // pass.
                    boolean bookingTypes = c.getCount() > 0;
                    
                    c.close();
                    
                    if (bookingTypes)
                    {
                        result = true;
                        break;
                    }
                    
                    // Sleeps on the background thread between polls, so the UI stays responsive
                    // while the progress dialog is shown.
                    Thread.sleep(1000);
                }
            }
            catch (Exception e)
            {
                if (Logger.get().isEnabled())
                    Logger.get().a("SetupBookingTask", "doInBackground()", e);
            }
            
            return result;
        }
    }
    
}
