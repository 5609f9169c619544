package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the phone's media library, MediaStore's provider under the authority "media", which
 * Robolectric lacks. Songs go in through insert on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
 * the albums and artists URIs read views derived from the songs. Each URI's last segment names
 * its table or view.
 */
public class MediaLibrary extends ContentProvider {

	private SQLiteDatabase db;

	/**
	 * Registers a new, empty library with the content resolver.
	 */
	public static MediaLibrary install() {
		return Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
	}

	/**
	 * Adds the songs of a tab-separated file: path, title, artist, album, duration in ms.
	 */
	public static void load(Context context, String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] f = line.split("\t");
			add(context, f[0], f[1], f[2], f[3], Integer.parseInt(f[4]));
		}
		in.close();
	}

	public static void add(Context context, String path, String title, String artist, String album, int duration) {
		ContentValues song = new ContentValues();
		song.put(MediaStore.Audio.Media.DATA, path);
		song.put(MediaStore.Audio.Media.TITLE, title);
		song.put(MediaStore.Audio.Media.ARTIST, artist);
		song.put(MediaStore.Audio.Media.ALBUM, album);
		song.put(MediaStore.Audio.Media.DURATION, duration);
		context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER)");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, NULL AS album_art FROM media GROUP BY album_id");
		db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist FROM media GROUP BY artist");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A song of an album already held gets that album's id; a new album gets the next one.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Cursor c = db.rawQuery("SELECT COALESCE((SELECT album_id FROM media WHERE album = ?), (SELECT COUNT(DISTINCT album) + 1 FROM media))", new String[] { values.getAsString(MediaStore.Audio.Media.ALBUM) });
		c.moveToFirst();
		values.put(MediaStore.Audio.Media.ALBUM_ID, c.getLong(0));
		c.close();
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("media", null, values)));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
