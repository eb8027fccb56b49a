/*
 * Relays stream resolution results for the captured AudioItem back to the RadioActivity it holds.
 */
package com.tellera.radio.guatemala;

final class RadioActivity$15 implements StreamResolver.ResolveListener {
  final RadioActivity this$0;
  final AudioItem val$item;

  RadioActivity$15(RadioActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(StreamInfo streamInfo)
  {
    RadioActivity.access$3100(this.this$0, this.val$item, streamInfo);
  }

  @Override
  public final void onResult(String message, int code)
  {
    // Only result codes -3 and -1 store the message in resolverMessage; any other code leaves it
    // unchanged.
    if ((-3 != code) && (-1 != code))
      return;
    this.this$0.resolverMessage = message;
  }
}
