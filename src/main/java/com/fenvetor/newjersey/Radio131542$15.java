/*
 * Handles the stream-info result for one AudioItem. On success it passes the item and info to
 * outer.showTrackInfo. On error it keeps the HTML in outer.lastBadHtml only for result -3 or -1
 * and ignores other codes.
 */
package com.fenvetor.newjersey;

final class Radio131542$15 implements StreamInfoTask.Callback {

	private final Radio131542 outer;
	private final AudioItem item;

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {

		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int result) {

		if (result == -3 || result == -1) {
			outer.lastBadHtml = html;
		}
	}

	Radio131542$15(final Radio131542 outer, final AudioItem item) {

		this.outer = outer;
		this.item = item;
	}
}
