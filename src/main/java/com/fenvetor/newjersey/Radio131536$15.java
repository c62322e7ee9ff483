package com.fenvetor.newjersey;

/**
 * Callback for stream info retrieved.
 */
final class Radio131536$15 implements StreamInfoTask.Callback
{
	final Radio131536 radio;
	final AudioItem item;
    
	Radio131536$15(
		final Radio131536 radio,
		final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo)
    {
    	radio.showTrackInfoDialog(item, streamInfo);
    }
    
	/**
	 * Only response codes -3 and -1 keep the page. For any other code, lastBadHtml keeps its
	 * previous value.
	 */
	@Override
	public final void onError(final String html, final int responseCode)
	{
		// Only these response codes keep the returned page
		if ((responseCode != -3) && (responseCode != -1))
		{
			return;
		}
		radio.lastBadHtml = html;
	}
}
