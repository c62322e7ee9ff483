/*
 * Callback that passes stream info with the captured item to the radio's showTrackInfo, and on
 * error keeps the message only for some codes.
 */
package com.fenvetor.newjersey;

final class Radio131537$15 implements StreamInfoTask.Callback
  {
    final Radio131537 radio;
    final AudioItem item;

    Radio131537$15(Radio131537 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
      this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
      // Codes -3 and -1 fall out of the switch to store the message; -2 and any other code return
      // without changing it.
      switch (code)
      {
      case -2:
      default:
        return;
      case -3:
      case -1:
      }
      this.radio.streamErrorMessage = message;
    }
  }
