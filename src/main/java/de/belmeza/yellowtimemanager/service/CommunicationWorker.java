/*
 * A thread that sends ready-to-send rows of the message queue to the portal in rounds and applies
 * the server's reply. Each round checks connectivity and loads all ready rows into the in-memory
 * queue. It posts them behind an init message and requires the init acknowledgement in the reply
 * before the other reply lines are processed. Acknowledgements mark rows complete, portal messages
 * are handled and queued for their own acknowledgement, and the queue table is then pruned. The
 * loop ends when a round finds nothing to send, on a missing init acknowledgement, or after
 * repeated connectivity or socket failures. isRunning then turns false, so CommunicationService
 * can start a new worker.
 */
package de.belmeza.yellowtimemanager.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowtimemanager.app.YellowTimeManagerApplication;
import de.belmeza.yellowtimemanager.communication.HttpCommunication;
import de.belmeza.yellowtimemanager.contentprovider.WorktTimeContentProvider;
import de.belmeza.yellowtimemanager.database.MessagequeueTable;
import de.belmeza.yellowtimemanager.logger.Logger;
import de.belmeza.yellowtimemanager.portal.PortalMessage;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommunicationWorker extends Thread {
	/**
	 * Messages for the next request. It is shared between callers of addMessage and the run loop,
	 * and always accessed under _queueLock.
	 */
	private ArrayList<String> _queue;
    private Object _queueLock;
	private Context _ctx;
	/**
	 * _queueUpdated is set by processIncomingMessage when an acknowledgement changes a row, and
	 * read once per reply.
	 */
	private boolean _queueUpdated, _isRunning = true;
	
	 public CommunicationWorker(Context ctx)
	 {
		 _ctx = ctx;
		 _queue = new ArrayList<String>();
         _queueLock = new Object();
		 this.setName("CommunicationWorker");
	 }
	
	 @Override
	 public void run()
	 {
		 if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "run() Starts...");
		 
		 String[] messages;
		 // couNoInternet counts consecutive rounds without connectivity, and couFails counts
		 // socket timeouts since the last successful request.
		 int couNoInternet = 0;
		 int couFails = 0;
		 
		 try
		 {
			 while(true)
			 {
				 try
				 {
					 // Ten connectivity failures in a row, each followed by a 30 s wait, end the
					 // worker through the generic catch.
					 if(couNoInternet >= 10)
					 {
						 throw new Exception("Too many GSM fails. Stop communication.");
					 }
					 // Four timeouts without a successful request in between end the worker; the
					 // check runs at the top of the round after the fourth.
					 if(couFails < 4)
					 {
	                     //Internet vorhanden
	                     if (!HttpCommunication.getInstance().isGprsAvailable(_ctx))
	                     {
	                         throw new GsmFailException();
	                     }

						 // Connectivity is present, so the no-internet streak restarts from zero.
						 couNoInternet = 0;
						 //Alle YFC Nachrichten aus der Datenbank in die Queue schreiben
	     				 Cursor cur = _ctx.getContentResolver().query(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.ACTION_MESSAGEQUEUE_NEXT), 
	                                                                  null, 
	                                                                  "state = ? ", 
	                                                                  new String[]{String.valueOf(MessagequeueTable.STATE_READY_TO_SEND)}, 
	                                                                  null);
	     				 if (cur.moveToFirst()) {
	         				 do {
	     						int MsgId = cur.getInt(cur.getColumnIndex("msgid"));
	     						long CreatedOn = cur.getLong(cur.getColumnIndex("createdon"));
	     						String Message = cur.getString(cur.getColumnIndex("content"));
	     						String Gps = cur.getString(cur.getColumnIndex("gps"));
	                             //Die alten PNA Nachrichten müssen konvertiert werden
	                             if(!(Message.startsWith("PNA")) || !(Message = PortalMessage.translateOldMessages(MsgId, Message, CreatedOn).trim()).equals(""))
	                             {
	                                 // Reached for messages that do not start with PNA, and for
	                                 // PNA messages whose translation is not blank after trimming;
	                                 // a PNA message that translates to blank is never sent.
	                                 Message = PortalMessage.completePortalMessage(MsgId, Message, Gps);
	                                 addMessage(Message);
	                             }
	         				 } while (cur.moveToNext());
	      				 }
	      				 // Rows read here stay in the database until an acknowledgement or the
	      				 // pruning step handles them.
	      				 cur.close();
	      				 
	      				 int queueSize;
	      				 synchronized (_queueLock)
	                     {
	                         queueSize = _queue.size();
	                     }
	                     //Wenn keine Daten vorliegen die an das Portal zu versenden sind
	                     if(queueSize == 0)
	                     {
	                         // With no rows ready and no pending acknowledgements the worker ends,
	                         // and a later startCommunicationWorker call builds a new one.
	                         _isRunning = false; //Dann wird der Worker beendet
	                         break;
	                     }
	                    
	                     // The init message goes first as msg[0]; the server's reply must echo its
	                     // ident, or the round counts as unauthorized.
	                     String initString = PortalMessage.prepare((short) 0, "", false, false, null);

	     				 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	     			 	
	                     nameValuePairs.add(new BasicNameValuePair("a", "gw"));
	                     nameValuePairs.add(new BasicNameValuePair("msg[" + 0 + "]", initString));

	     				 int i = 0;
	     				 synchronized (_queueLock)
	     				 {
	         				 for(String msg : _queue)
	         				 {
	         					 if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "run() Send message " + msg);
	         					 // The pre-increment numbers the queued messages from msg[1]
	         					 // upward, after the init entry at index 0, e.g. two queued
	         					 // messages become msg[1] and msg[2].
	         					 nameValuePairs.add(new BasicNameValuePair("msg[" + ++i + "]", msg));
	         				 }
	     				 }
	     				
	     				 String Answer = HttpCommunication.getInstance().sendRequestAndReceiveResponse("https://portal.example/mobileapps/timerecording/v1/index.php", nameValuePairs).trim();
	     				
	                     // A request that returned without a socket timeout clears the timeout
	                     // streak.
	                     couFails = 0; //Wieder zurücksetzen
	                     Answer = Answer.replace("<br/>", "\n");
	                     // A reply using <br/> separators is turned into newlines first, so both
	                     // forms split into the same lines.
	                     messages = Answer.split("\n");
	                     if(Logger.get().isEnabled()) Logger.get().i("CommunicationWorker", "run() Answer from Server: " + Answer + " Msg-Count: " + messages.length);
	     				 
	     				 boolean ok = false;
	     				 // Characters 22 to 26 of the init string are parsed as a number and
	     				 // padded again to five digits, so a field of 00042 gives &YFM00042&YFE.
	     				 String initAcknowledgement = "&YFM" + String.format("%05d", Integer.valueOf(initString.substring(22, 27))) + "&YFE";
	                     for(i = 0; i < messages.length; i++)
	                     {
	                    	 if(messages[i].equals(initAcknowledgement))
	                    	 {
	                    		 // Blanked so processIncomingMessages skips it; only the first
	                    		 // matching line is consumed.
	                    		 messages[i] = "";
	                    		 ok = true;
	                    		 break;
	                    	 }
	                     }
	                     
	                     if(ok)
	                     {
	                    	 //Wenn sich ord registriert hat dann kann die einkommende nachricht verwertet werden
	         				 YellowTimeManagerApplication.registerState = true;
	         				 // Clears the queue and fills it only with acknowledgements for portal
	         				 // messages, which go out in the next round together with any new
	         				 // ready rows.
	         				 processIncomingMessages(messages);
	                         // A pause between successful rounds; an interrupt only shortens it.
	                         try {TimeUnit.SECONDS.sleep(10);} catch (InterruptedException ex) {}
	                     }
	                     else
	                    	 throw new NoAuthorizationException();
					 }
					 else 
					 {
						 // Thrown inside the inner try but not matched by its catches, so it
						 // reaches the outer generic catch and stops the loop.
						 throw new Exception("Too many Socket fails. Stop communication.");
					 }
				 }
				 catch(GsmFailException e)//Kein GSM Empfang
				 {
		            // No request was sent in this round, so couFails and the queue stay as they
		            // were.
		            couNoInternet++;
		            if (Logger.get().isEnabled())
		                Logger.get().e("CommunicationWorker", "run() Wait30Seconds because no internet (" + couNoInternet + ")");
					 
					 try {TimeUnit.SECONDS.sleep(30);} catch (Exception ex){}
				 }
				 catch(SocketTimeoutException e) //Socket time out
				 {
					 // The request went out but no reply arrived, so whether the server took the
					 // messages is not known here.
					 couFails++;
					 if(Logger.get().isEnabled()) Logger.get().e("CommunicationWorker", "run() SocketTimeoutException (" + couFails + ")");
					 // The next round reads the pending rows again.
					 synchronized (_queueLock)
					 {
						 // Emptied because the next round loads the same ready rows from the
						 // database again; keeping them would send duplicates.
						 _queue.clear();
					 }
					 
					 try {TimeUnit.SECONDS.sleep(20);} catch (Exception ex){}
				 }
			 }
		 }
         catch (NoAuthorizationException ex)
         {
             if (Logger.get().isEnabled()) Logger.get().e("CommunicationWorker", "run() NoAuthorizationException");
             // A missing init acknowledgement marks the app as unregistered and ends the worker
             // without retrying.
             YellowTimeManagerApplication.registerState = false;
         }
         catch (Exception e)
         {
             if (Logger.get().isEnabled()) Logger.get().a("CommunicationWorker", "run()", e);
         }
		 
		 // Reached on every exit path, including the empty-queue break, so isRunning reports false
		 // after run() ends.
		 _isRunning = false;
		 if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "run() Stoped");
	 }
	
	 /**
	  * True from construction (the service starts each worker right after building it) until run()
	  * ends, so no second worker starts before this one's run() has begun.
	  */
	 protected boolean isRunning()
	 {
		 return _isRunning;
	 }
	 
	 public void addMessage(String YFC)
	 {
        // Empty strings are dropped, which lets startCommunicationWorker("") start a worker
        // without queuing anything.
        if(!YFC.equals(""))
        {
         	synchronized (_queueLock)
             {
                 _queue.add(YFC);
             }
        }
	 }
	 
	 /*****************************************************************************
	  * Verarbeitet die Antwortzeilen des Servers und räumt die Nachrichtenliste auf
	  *****************************************************************************/
	 private void processIncomingMessages(String[] arrayMsgs)
	 {
         //liste Leeren
         synchronized (_queueLock)
         {
             // Everything just sent is dropped; acknowledgements added by processIncomingMessage
             // during this pass fill the emptied queue.
             _queue.clear();
         }
		 
		 // Reset per reply so the change notification fires at most once, and only if some
		 // acknowledgement updated a row.
		 _queueUpdated = false;
		 for(int i = 0; i < arrayMsgs.length; i++)
	     {
	         try
	         {
	        	 // Skips blank lines, including the consumed init acknowledgement; a failing line
	        	 // is logged and the remaining lines are still processed.
	        	 if(arrayMsgs[i].trim().length() >= 1)
    	         {
	        		 processIncomingMessage(arrayMsgs[i]);
    	         }
	         }
	         catch(Exception e)
	         {
                 if(Logger.get().isEnabled()) Logger.get().a("CommunicationWorker", "processIncomingMessages() " + arrayMsgs[i], e);
	         }
	     }
		 //Wenn die Daten im CRI geändert wurden
		 if(_queueUpdated)
		 {
		 	// One notification for all acknowledged rows, because each update went through the
		 	// no-notify action.
		 	YellowTimeManagerApplication.getAppContext().getContentResolver().notifyChange(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), null);
		 }
		 
		 /*****************************************************
		  * Nachrichten, die 100 mal oder öfter gefailt sind,
		  * als ungültig markieren
		  *****************************************************/
		 ContentValues cv = new ContentValues();
		 cv.put("state", MessagequeueTable.STATE_ERROR);
		 // Rows whose trycounter is at least 100 get the error state, so they are no longer picked
		 // up as ready to send.
		 int affectedRows = YellowTimeManagerApplication.getAppContext().getContentResolver().update(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), 
                                                                                                      cv, 
                                                                                                      "trycounter >= ? ", 
                                                                                                      new String[]{"100"});

		 if(affectedRows > 0 && Logger.get().isEnabled()) Logger.get().a("CommunicationWorker", 
				 												 			 "processIncomingMessages() " + affectedRows + " Message(s) invalid.");
		 
		 /**************************************************
		  * Nachrichten aus dem CRI löschen
		  **************************************************/
		 clearSynchronizedMessages();
	 }
	 
	/***********************************************
	 * Empfangene Nachricht verarbeiten
	 * Receive-Acknowledge:
	 * &YFMxxxxx...
	 * Neue Nachricht vom Portal, wird bestätigt mit
	 * &YFIxxxxxxxxxx&YFE:
	 * &YFC...
	 ***********************************************/
	 private void processIncomingMessage(String msg)
	 {
         if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "processIncomingMessage() " + msg);
		 //Wenn es eine Receive-Acknowldge nachricht ist
		 if(msg.startsWith("&YFM"))
		 {
			 // Characters 4 to 8 are the message id, e.g. &YFM00042&YFE gives 42; a non-numeric or
			 // short line throws and is logged by the caller.
			 int Identcode = Integer.valueOf(msg.substring(4, 9));
            if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "processIncomingMessage() RecAck:" + Identcode);
			 // Ids below 1 are ignored and update no row.
			 if(Identcode >= 1)
			 {
	 		 	ContentValues cv = new ContentValues();
                cv.put("state", MessagequeueTable.STATE_COMPLETE);
	 		 	
	 		 	// Marks only the row with this msgid complete, and counts it toward the single
	 		 	// notification sent later.
	 		 	int affectedRows = YellowTimeManagerApplication.getAppContext().getContentResolver().update(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.ACTION_MESSAGEQUEUE_NO_NOTIFY), 
                                                                                                            cv, 
                                                                                                            "msgid = ? ", 
                                                                                                            new String[]{String.valueOf(Identcode)});
	 		 	if(affectedRows > 0)
                {
                    //Wenn etwas Sucessfull gebucht wurde
                    _queueUpdated = true;
                }
			 }
		 }
		 //Wenn es eine neue Nachricht vom Portal ist
		 else if(msg.startsWith("&YFC"))
		 {
            if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "processIncomingMessage() Id:" + msg.substring(4, 9));
			 // The portal message is processed before its acknowledgement is queued, so an
			 // exception here means no acknowledgement for it.
			 PortalMessage.processYFC(msg);
			 
			//Dies ist Message-ident
			String Id = msg.substring(9, 19);
			// Built as &YFI, the ident, then &YFE, and sent in the next round.
			msg = "&YFI" + Id + "&YFE";
            if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "processIncomingMessage() SendAck: " + msg);
			//Dises dann für den Send-Aknowldge vorbereiten
			addMessage(msg);
		 }
	 }
	 
	 /**
	 * Löscht alle Synchroniesierten Nachrichten aus der Nachrichtenliste
	 */
	 private void clearSynchronizedMessages()
	 {
        if(Logger.get().isEnabled()) Logger.get().d("CommunicationWorker", "clearSynchronizedMessages()" );
		 try
 		 {
 		 	//Lösche alle Nachrichten ausser denen mit messageident 704
 		 	YellowTimeManagerApplication.getAppContext().getContentResolver().delete(Uri.parse(WorktTimeContentProvider.CONTENT_URI + "/" + WorktTimeContentProvider.TABLE_MESSAGEQUEUE), 
                                                                                     "messageident <> ? ", 
                                                                                     new String[]{String.valueOf(704)});
 		 }
         catch(Exception e)
         {
             if(Logger.get().isEnabled()) Logger.get().a("CommunicationWorker", "clearSynchronizedMessages()", e);
         }
	 }
}
