/*
 * Wraps a locally bound TelrodorService and mirrors its initialisation and server-search state in
 * flags that onEvent updates from named events. start() binds when sync is neither initializing
 * nor ready, and stores the event callback. onServiceConnected then keeps the service, schedules a
 * sync and forwards any pending email. sendMail needs that stored callback: it runs SendMailTask
 * in the background, which reports the EmailSendResult as "SendMailFinished".
 */
package com.galtalor.Tiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Patterns;

import com.galtalor.Tiles.MobileSync.SyncStatus;
import com.galtalor.Tiles.MobileSync.TelrodorService;
import com.galtalor.Tiles.MobileSync.SyncOptions;
import com.nero.tuneitup.R;

import java.util.Locale;
import java.util.Set;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.DeviceUtils;
import telrodor.com.dispatch.EventDispatcher;

/**
 * Binds to TelrodorService and mirrors its state through the flags below. The service-backed
 * getters return false, 0 or null until onServiceConnected has set the service.
 */
public class MobileSyncManager 
{
    /**
     * SEND means an HTTP status from 200 to 399. NOTSEND covers a null address, an unresolved mail
     * URL or any other status. WRONGEMAIL means the trimmed address failed the pattern.
     */
    public enum EmailSendResult
    {
        SEND,
        NOTSEND,
        WRONGEMAIL,
    }
    
	/**
	 * The ordinal serves as the BackgroundTask group and is mapped back through
	 * values()[getGroup()], so reordering constants changes which type a task decodes to.
	 */
	private enum SendMailType
	{
		SENDMAIL,								
	};

	private boolean syncInitializing = false;
	private boolean syncReady = false;
	private Activity activity = null;
	private EventDispatcher callback = null;
	private TelrodorService service = null;
	private ServiceConnection connection = null;
	private boolean bound = false;
	/**
	 * Starts true and is cleared only by a "ServersFound" event or by initSync finding servers.
	 */
	private boolean searchingServers = true;
	private boolean serversFound = false;
	private boolean confirmed = false;
	private boolean pendingRequest = false;
	/**
	 * Forwarded to the service once one is connected, then reset to "", so each value set here is
	 * forwarded at most once.
	 */
	private String pendingEmail = "";
	private SendMailTask sendMailTask = null;

	private class SendMailTask extends BackgroundTask
	{
		private String email = "";

		public SendMailTask( SendMailType type, String mail )
		{
			super( type.ordinal() );
			email = mail;
		} 

		@Override
		public void onTaskDone()
		{
			if ( isStopped() )
				return;
			
			SendMailType type = SendMailType.values()[ getGroup() ];
			switch ( type )
			{
				case SENDMAIL:
				{
					if ( isStopped() )
						return;
					// sendEmailRequest makes blocking network calls with 3000 ms timeouts, which
					// is why it runs inside the background task.
					report( "SendMailFinished", sendEmailRequest( email ) );
					waitFor( 1000, 50 );
					break;
				}
			}
		}
	}
	
	/**
	 * "ServersFound" with null data changes nothing. Any non-Boolean payload fails the (boolean)
	 * cast with ClassCastException.
	 */
	public void onEvent( String eventName, Object data )
	{
		if ( eventName.equals( "MobileSyncInit" ) == true )
		{
			syncReady = true;
			syncInitializing = false;
		}
		else 
		if ( eventName.equals( "MobileSyncInitFailed" ) == true )
		{
			syncReady = false;
			syncInitializing = false;
		}
		else
		if ( eventName.equals( "ServersFound" ) == true && data != null )
		{
			searchingServers = false;
			serversFound = (boolean)data;
		}
	}

	public boolean isInitializing()
	{
		return syncInitializing;
	}

	public boolean isReady()
	{
		return syncReady;
	}
	
	/**
	 * Example: on the first call both flags are false, so the callback is stored and binding
	 * starts. A second call during binding sees initializing true, and with no service yet it does
	 * nothing. After the service connects, the call forwards pendingEmail instead.
	 */
	public void start( Activity activityRef, EventDispatcher eventCallback )
	{
		boolean bind = false;
		if ( isInitializing() == false )
		{
			if ( isReady() == false )
				bind = true;
			else
			// Flavor switch; always false in this build
			if ( "acme".equals( "globex" ) == true )
				initSync();
		}
		
		if ( bind == true )
		{
			callback = eventCallback;
			bindService( activityRef );
		}
		else
		if ( service != null && pendingEmail != null && pendingEmail.isEmpty() == false )
		{
			service.forwardMessage( activityRef, pendingEmail );
			pendingEmail = "";
		}
	}
	
	public void pause()
	{
		if ( service != null )
		{
			service.enableSync();
			service.runSyncCheck();
		}
	}
	
	public void resume()
	{
		if ( service != null )
			service.stopSync();
	}
	
	/**
	 * Does nothing until start has stored a callback. Each call replaces the sendMailTask
	 * reference with a new task.
	 */
	public void sendMail( String mail )
	{
		if ( callback != null )
		{
			sendMailTask = new SendMailTask( SendMailType.SENDMAIL, mail );
			sendMailTask.startWith( callback );
		}
	}
	
	public void halt()
	{
		if ( service != null )
			service.resumeSync();
	}
	
	public void flush()
	{
		if ( service != null )
			service.pushSettings();
	}

	public boolean isConnected()
	{
		return service != null ? service.isSyncActive() : false;
	}
	
	public SyncOptions getStatus()
	{
		return service != null ? service.getSettings() : null;
	}
	
	/**
	 * Returns false when no service is bound, since getStatus then returns null.
	 */
	public boolean isSyncComplete()
	{
		SyncOptions settings = getStatus();
		return settings != null ? settings.isEnabled() : false;
	}
	
	public long getSyncTimestamp()
	{
		return service != null ? service.getTransferredCount() : 0;
	}
	
	public SyncStatus getPrimaryServer()
	{
		return service != null ? service.getStatus() : null;
	}

	public SyncStatus getSecondaryServer()
	{
		return service != null ? service.getStatusCopy() : null;
	}
	
	public Set<String> getServerNames()
	{
		return service != null ? service.getConnectedDevices() : null;
	}
	
	public boolean isSearchingServers()
	{
		return searchingServers;
	}
	
	public boolean isServersFound()
	{
		return serversFound;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}
	
	public boolean isMobileSyncRunning()
	{
		return service != null ? service.isSyncActive() : false;
	}
	
	public void setConfirmed( boolean flag )
	{
		confirmed = flag;
	}
	
	public void setUserName( String name )
	{
		if ( service != null )
			service.setDeviceName( name );
	}
	
	public void setAutoSync( boolean flag )
	{
		if ( service != null )
			service.setVideoSync( flag );
	}
	
	public void setBackgroundMode( boolean flag )
	{
		if ( service != null )
			service.setMusicSync( flag );
	}
	
	public void setWifiOnly( boolean flag )
	{
		if ( service != null )
			service.setPhotoSync( flag );
	}
	
	public void setVerbose( boolean flag )
	{
		if ( service != null )
			service.setDocumentSync( flag );
	}
	
	/**
	 * Null or empty input returns false before the regex matcher is reached.
	 */
	public static boolean isValidEmail( CharSequence target ) 
	{
	    return ( TextUtils.isEmpty( target ) == false && Patterns.EMAIL_ADDRESS.matcher( target ).matches() );
	}

	/**
	 * Unbinds only when the earlier bindService call returned true.
	 */
	public void unbindSyncService()
	{
		if ( connection != null && bound == true )
			activity.unbindService( connection );
	}
	
	public void setPendingEmail( String email )
	{
		pendingEmail = email;
	}

	public void setPendingRequest( boolean flag )
	{
		pendingRequest = flag;
	}
	
	public boolean isPendingRequest()
	{
		return pendingRequest;
	}

	/**
	 * A null activity leaves every flag unchanged. Otherwise initializing is set true and ready
	 * false before the asynchronous bind, so start() will not bind twice.
	 */
	private void bindService( final Activity activityRef )
	{
		if ( activityRef == null )
			return;
		
		activity = activityRef;
		
		if ( service == null )
		{
			syncReady = false;
			syncInitializing = true;
			
			connection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected( ComponentName name, IBinder service )
				{
					// The cast works only because the service runs in-process and hands back its
					// LocalBinder.
					TelrodorService.LocalBinder binder = (TelrodorService.LocalBinder)service;
					MobileSyncManager.this.service = binder.getService();
					MobileSyncManager.this.service.scheduleSync( 5000 );
		
					if ( pendingEmail != null && pendingEmail.isEmpty() == false )
					{
						MobileSyncManager.this.service.forwardMessage( activityRef, pendingEmail );
						pendingEmail = "";
					}
					
					// Flavor switch; always false in this build
					if ( "acme".equals( "globex" ) == true )
						initSync();
				}
	
				// Posts "MobileSyncInitFailed", which onEvent handles by clearing both the ready
				// and initializing flags.
				@Override
				public void onServiceDisconnected( ComponentName name )
				{
					if ( callback != null )
					{
						MobileSyncManager.this.service.setListener( callback );
						callback.post( "MobileSyncInitFailed" );
					}
				}
			};
			
			Intent intent = new Intent( activity, TelrodorService.class );
			bound = activity.bindService( intent, connection, Context.BIND_AUTO_CREATE );
		}
	}

	private EmailSendResult sendEmailRequest( String address )
	{
		EmailSendResult result = EmailSendResult.NOTSEND;
		if ( address == null )
			return result;
		
		address = address.trim();
		if ( isValidEmail( address ) == true )
		{
			String email = address;
			String page = activity.getResources().getString( R.string.mobilesync_mail_service );
			String url = DeviceUtils.resolveRedirect( page, 3000 );
			if ( url != null && url.isEmpty() == false )
			{
				Locale current = Locale.getDefault();
				String mail = "email=" + Uri.encode( email );
				String language = "&lang=" + current;
				String actionUrl = String.format( url, mail, language );
				int code = DeviceUtils.getHttpStatus( actionUrl, 3000 );
				if ( code >= 200 && code <= 399 )
					result = EmailSendResult.SEND;
				else
					result = EmailSendResult.NOTSEND;
			}
		}
		else
			result = EmailSendResult.WRONGEMAIL;
		
		return result;
	}

	/**
	 * Needs both a callback and a service. If servers are found it ends the search and posts
	 * "ServersFound"; otherwise it pauses sync. It posts "MobileSyncInit" in both cases.
	 */
	private void initSync()
	{
		if ( callback == null || service == null )
			return;
		
		service.setListener( callback );
		service.pushSettings();

		serversFound = hasServers();
		if ( serversFound == true )
		{
			searchingServers = false;
			callback.postWithPayload( "ServersFound", null );
		}
		else
			service.pauseSync();
		
		callback.post( "MobileSyncInit" );
	}

	private boolean hasServers()
	{
		if ( service == null )
			return false;
		
		SyncOptions settings = service.getSettings();
		// Example: deleteAfter false with timestamp 0 gives false; either deleteAfter true or a
		// positive timestamp counts as having servers.
		if ( settings == null || ( settings.isDeleteAfter() == false && settings.getTimestamp() <= 0 ) )
			return false;

		return true;
	}
}
