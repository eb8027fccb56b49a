/*
 * Receives the resolution result for one audio item: a resolved track goes, together with the
 * item, to TunerService.access$3100, and a failure with code -3 or -1 stores its message in
 * errorMessage.
 */
package com.tellera.radio.guatemala;

final class TunerService$15 implements TrackResolver.ResolveListener {
  final TunerService this$0;
  final AudioItem val$item;

  TunerService$15(TunerService tunerService, AudioItem item)
  {
    this$0 = tunerService;
    val$item = item;
  }

  @Override
  public final void onResolvedTrackInfo(TrackInfo2 trackInfo)
  {
    TunerService.access$3100(this$0, val$item, trackInfo);
  }

  @Override
  public final void onResolutionFailed(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this$0.errorMessage = message;
  }
}
