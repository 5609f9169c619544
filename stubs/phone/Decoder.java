package phone;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's audio decoder: Robolectric's MediaPlayer plays only sources it has
 * media info for. A song of the media library plays for its duration there; any other path (an
 * external source, a stream) plays for STREAM_LENGTH.
 */
public class Decoder {

	public static final int STREAM_LENGTH = 60000;

	public static void install(final Context context) {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				int duration = STREAM_LENGTH;
				Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION }, null, null, null);
				while (c.moveToNext()) {
					if (DataSource.toDataSource(c.getString(0)).equals(source)) {
						duration = c.getInt(1);
					}
				}
				c.close();
				return new ShadowMediaPlayer.MediaInfo(duration, 0);
			}
		});
	}
}
