/*
 * Callback for a StreamInfoTask that passes the stream info for one AudioItem to showTrackInfo on
 * the outer Radio131550.
 */
package com.fenvetor.newjersey;

final class Radio131550$15
    implements StreamInfoTask.Callback
{
  
  Radio131550$15(Radio131550 radio131550, AudioItem audioitem)
  {
    outer = radio131550;
    item = audioitem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streaminfo)
  {
    outer.showTrackInfo(item, streaminfo);
  }
  
  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
    switch(i)
    {
    case -3:  
    case -1:  
      outer.lastBadHtml = s;
      break;
    }
  }
  
  final Radio131550 outer;
  final AudioItem item;
}
