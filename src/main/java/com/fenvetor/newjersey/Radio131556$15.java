package com.fenvetor.newjersey;

/**
 * Anonymous inner StreamInfoTask.Callback.
 * <p />
 * This listener class handles the asynchronous retrieval of stream information.
 */
final class Radio131556$15
implements StreamInfoTask.Callback
{
	final Radio131556 outer;
	final AudioItem item;

	Radio131556$15(Radio131556 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		outer.showTrackInfoDialog(item, info);
	}

	/**
	 * Only error codes -3 and -1 keep the html. Other errors are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3
			|| errorCode == -1)
		{
			// Keep the html that could not be handled.
			outer.lastBadHtml = html;
		}
	}
}
