/*
 * Binds a StreamInfoTask callback to one owner and AudioItem. On success it passes the item and
 * the StreamInfo to owner.showTrackInfo. On error it at most records the returned HTML.
 */
package com.fenvetor.newjersey;

final class Radio131555StreamInfoCallback implements StreamInfoTask.Callback
{
	final Radio131555 owner;
	final AudioItem item;

	Radio131555StreamInfoCallback( Radio131555 radio, AudioItem audioItem )
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo( StreamInfo streamInfo )
	{
		owner.showTrackInfo( item, streamInfo );
	}

	@Override
	public final void onError( String html, int type )
	{
		boolean clearHtml = false;
		switch ( type )
		{
			// Only error types -3 and -1 store the HTML in owner.lastBadHtml. Every other type is
			// ignored.
			case -3:
			case -1:
				clearHtml = true;
				break;
		}

		if ( clearHtml )
		{
			owner.lastBadHtml = html;
		}
	}

}
