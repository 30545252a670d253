package nz.co.aldazo.hms2;

import java.util.EventListener;

/**
 * Maintains a list of EventListeners.
 */
public class EventListenerList
{
	private EventListener[] listeners = new EventListener[0];

	/**
	 * Add a listener to the list - if it doesn't already exist.
	 */
	public synchronized void addListener( EventListener in_listener )
	{
		if( in_listener == null ) return;

		EventListener[] e = listeners.clone();

		for( EventListener listener : e )
		{
			if( in_listener == listener ) return;
		}

		// only if *not* returned by now create the new array

		EventListener[] m = new EventListener[e.length + 1];

		System.arraycopy( e, 0, m, 0, e.length );

		m[m.length - 1] = in_listener;

		// assign updated array list:
		listeners = m;
	}

	/**
	 * Remove a listener from the list if in there.
	 */
	public synchronized void removeListener( EventListener in_listener )
	{
		if( in_listener == null ) return;

		EventListener[] e = listeners.clone();

		int index = -1;

		for( int i = 0 ; i < e.length ; i++ )
		{
			if( in_listener == e[i] )
			{
				index = i;
				break;
			}
		}

		if( index == -1 ) return;	// Not in list

		EventListener[] m = new EventListener[e.length - 1];

		if( index != 0 )
		{
			System.arraycopy( e, 0, m, 0, index );
		}

		if( index != (e.length - 1) )
		{
			System.arraycopy( e, index + 1, m, index, e.length - (index + 1) );
		}

		listeners = m;
	}

	/**
	 * Get the list of event listeners.
	 */
	public EventListener[] getEventListeners()
	{
		return this.listeners;
	}

	public void clear()
	{
		listeners = new EventListener[0];
	}
}
