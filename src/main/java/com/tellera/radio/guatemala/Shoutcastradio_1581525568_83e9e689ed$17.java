/*
 * Shows dialog 2 for the item with only its title and description, clears the other info fields,
 * and removes dialog 3 first.
 */
package com.tellera.radio.guatemala;

final class Shoutcastradio_1581525568_83e9e689ed$17
	implements Runnable
{

	final Shoutcastradio_1581525568_83e9e689ed activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Same result as a null trackinfo in $16.
		activity.removeDialog(3);
		Shoutcastradio_1581525568_83e9e689ed.access$5200(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Shoutcastradio_1581525568_83e9e689ed.access$5000(activity);
		// The flag is set before access$5400 and showDialog(2) run, in the same order as the
		// callback path.
		activity.showingTrackInfo = true;
		Shoutcastradio_1581525568_83e9e689ed.access$5400(activity);
		activity.showDialog(2);
	}

	Shoutcastradio_1581525568_83e9e689ed$17(Shoutcastradio_1581525568_83e9e689ed activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
