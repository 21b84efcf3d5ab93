/*
 * Keeps the battle characters in one SQLite table and writes their face pictures as PNG files in
 * app-private storage. Every public method opens the database, does one query or write, and closes
 * it again, so no connection stays open between calls. addCharacter keeps the new row id in an
 * instance field, so getMostRecentAdditionID only reports additions made through the same helper
 * object. addInitialCharacters draws three faces per default character from layered drawables,
 * saves each as a file, and stores the character with the three file names. toPlayer turns a
 * cursor row back into a BattlePlayer for getCharacter and getAllPlayablePlayers.
 */
package com.velratix.pocketbattles;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stores the characters in one SQLite table. A character's row id is the id its BattlePlayer
 * carries, and its three images are PNG files in app-private storage, kept here by file name.
 */
public class BattleCharacterSQLHelper extends SQLiteOpenHelper
{
	/**
	 * Message tag for error and logging.
	 */
	private static final String TAG = "BattleCharacterSQLHelper";

	/**
	 * Raising DATABASE_VERSION makes onUpgrade drop the table, so every stored character is lost.
	 */
	private static final String DATABASE_NAME = "battleCharacters.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column names shared by onCreate, addCharacter and toPlayer; changing one means changing the
	 * table, so DATABASE_VERSION must rise with it.
	 */
	private static final String TABLE_CHARACTERS = "characters";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_INITIAL_HEALTH = "initial_health";
	private static final String KEY_ATTACK = "attack";
	private static final String KEY_DEFENSE = "defense";
	private static final String KEY_PLAYABLE = "playable";
	private static final String KEY_LUCK = "luck";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_IMAGE_HURT = "image_hurt";
	private static final String KEY_IMAGE_HEAL = "image_heal";

	/**
	 * Names of the characters stored by addInitialCharacters.
	 */
	private static final String[] DEFAULT_NAMES = { "Bruno", "Kira", "Otto" };

	/**
	 * Face parts of each default character, in drawing order: face, mouth, nose, eyes, hair.
	 */
	private static final int[][] DEFAULT_FACES = {
		{ R.drawable.face00, R.drawable.mouth00, R.drawable.nose00, R.drawable.eyes00, R.drawable.hair00 },
		{ R.drawable.face05, R.drawable.mouth07, R.drawable.nose03, R.drawable.eyes09, R.drawable.hair06 },
		{ R.drawable.face11, R.drawable.mouth12, R.drawable.nose08, R.drawable.eyes04, R.drawable.hair13 } };

	/**
	 * Row id of the character stored last by addCharacter, or -1 if none was stored.
	 */
	private int mostRecentAdditionID = -1;

	/**
	 * The database is only opened by the later calls to getReadableDatabase or
	 * getWritableDatabase, not here.
	 */
	public BattleCharacterSQLHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// AUTOINCREMENT keeps the ids of deleted characters from being given out again.
		db.execSQL("CREATE TABLE " + TABLE_CHARACTERS + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NAME + " TEXT NOT NULL, "
			+ KEY_INITIAL_HEALTH + " INTEGER, " + KEY_ATTACK + " REAL, " + KEY_DEFENSE + " REAL, "
			+ KEY_PLAYABLE + " INTEGER, " + KEY_LUCK + " INTEGER, " + KEY_IMAGE + " TEXT, "
			+ KEY_IMAGE_HURT + " TEXT, " + KEY_IMAGE_HEAL + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
			+ ", which removes all characters.");
		// Only the rows go; the PNG files named in them stay in storage.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHARACTERS);
		onCreate(db);
	}

	/**
	 * Returns the number of stored characters, playable or not.
	 */
	public int getCharactersCount()
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_CHARACTERS, null);
		// COUNT(*) always yields one row, so moveToFirst succeeds on an empty table too and count
		// is 0.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * Stores the player as a new row. Its own id is ignored; the new row id is kept for
	 * getMostRecentAdditionID.
	 */
	public void addCharacter(BattlePlayer player)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, player.getName());
		values.put(KEY_INITIAL_HEALTH, player.getInitialHealth());
		values.put(KEY_ATTACK, player.getAttack());
		values.put(KEY_DEFENSE, player.getDefense());
		// Stored as 1 or 0; getAllPlayablePlayers matches "1" and toPlayer tests == 1, so any
		// other value reads as not playable.
		values.put(KEY_PLAYABLE, player.isPlayable() ? 1 : 0);
		values.put(KEY_LUCK, player.getLuck());
		values.put(KEY_IMAGE, player.getImageLocation());
		values.put(KEY_IMAGE_HURT, player.getHurtImageLocation());
		values.put(KEY_IMAGE_HEAL, player.getHealImageLocation());

		SQLiteDatabase db = getWritableDatabase();
		// insert returns -1 when the row could not be stored.
		mostRecentAdditionID = (int) db.insert(TABLE_CHARACTERS, null, values);
		db.close();

		// A failed insert still overwrites the previous id with -1.
		if (mostRecentAdditionID == -1)
		{
			Log.e(TAG, "Unable to store character " + player.getName() + '.');
		}
	}

	/**
	 * Returns the row id of the character stored last by addCharacter on this helper, or -1 if
	 * none was stored.
	 */
	public int getMostRecentAdditionID()
	{
		return mostRecentAdditionID;
	}

	/**
	 * Returns the stored character with the given id, or null if there is none.
	 */
	public BattlePlayer getCharacter(int id)
	{
		SQLiteDatabase db = getReadableDatabase();
		// A null column list selects every column; toPlayer finds each one by name.
		Cursor cursor = db.query(TABLE_CHARACTERS, null, KEY_ID + " = ?",
			new String[] { String.valueOf(id) }, null, null, null);
		BattlePlayer player = null;
		if (cursor.moveToFirst())
		{
			player = toPlayer(cursor);
		}
		else
		{
			Log.e(TAG, "No character with id " + id + '.');
		}
		cursor.close();
		db.close();
		return player;
	}

	/**
	 * Returns the playable characters in the order they were added.
	 */
	public ArrayList<BattlePlayer> getAllPlayablePlayers()
	{
		ArrayList<BattlePlayer> list = new ArrayList<BattlePlayer>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_CHARACTERS, null, KEY_PLAYABLE + " = ?",
			new String[] { "1" }, null, null, KEY_ID + " ASC");
		while (cursor.moveToNext())
		{
			list.add(toPlayer(cursor));
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * Removes the character's row. Its image files are left to the caller.
	 */
	public void deleteCharacter(int id)
	{
		SQLiteDatabase db = getWritableDatabase();
		// An id with no row deletes nothing and raises no error.
		db.delete(TABLE_CHARACTERS, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	/**
	 * Draws and stores the default characters. Returns false as soon as an image cannot be
	 * written; characters stored before that stay stored.
	 */
	public boolean addInitialCharacters(Context context)
	{
		// DEFAULT_NAMES and DEFAULT_FACES are read in parallel, so both arrays need the same
		// length.
		for (int i = 0; i < DEFAULT_NAMES.length; i++)
		{
			int[] parts = DEFAULT_FACES[i];
			// The hurt and heal looks swap the eyes and mouth, as the creator does.
			String image = saveFaceImage(context, parts);
			// parts[0], parts[2] and parts[4] are the face, nose and hair; only the mouth and eyes
			// change.
			String imageHurt = saveFaceImage(context, parts[0], R.drawable.mouth_hurt, parts[2],
				R.drawable.eyes_hurt, parts[4]);
			String imageHeal = saveFaceImage(context, parts[0], R.drawable.mouth_healed, parts[2],
				R.drawable.eyes_healed, parts[4]);

			// Images already written for this character stay in storage when it is not stored.
			if (image == null || imageHurt == null || imageHeal == null)
			{
				Log.e(TAG, "Unable to write the images of " + DEFAULT_NAMES[i] + '.');
				return false;
			}

			// The other stats are whatever this four-argument BattlePlayer constructor sets.
			addCharacter(new BattlePlayer(DEFAULT_NAMES[i], image, imageHurt, imageHeal));
		}
		return true;
	}

	/**
	 * Builds a player from the cursor's current row with the ten-argument constructor.
	 */
	private BattlePlayer toPlayer(Cursor cursor)
	{
		// The arguments follow the constructor's parameter order, so a new column must be read
		// here in its matching position.
		return new BattlePlayer(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ID)),
			cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
			cursor.getInt(cursor.getColumnIndexOrThrow(KEY_INITIAL_HEALTH)),
			cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_ATTACK)),
			cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_DEFENSE)),
			cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PLAYABLE)) == 1,
			cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LUCK)),
			cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE)),
			cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE_HURT)),
			cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE_HEAL)));
	}

	/**
	 * Draws the drawables over each other in the given order, at the size of the first, and
	 * writes the result as a PNG to app-private storage under a random name like the creator's.
	 * Returns that name, or null if anything fails.
	 */
	private static String saveFaceImage(Context context, int... layers)
	{
		// A fresh random name on every call keeps later pictures from overwriting earlier ones.
		String filename = "character_" + UUID.randomUUID().toString() + ".png";
		Resources res = context.getResources();
		FileOutputStream file = null;
		try
		{
			Bitmap image = null;
			Canvas canvas = null;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// Each layer is drawn at the top left, so a layer larger than the first is clipped at
			// its right and bottom edges.
			for (int layer : layers)
			{
				Bitmap part = BitmapFactory.decodeResource(res, layer);
				// With no layers, image stays null and the compress call below throws into the
				// catch, returning null.
				if (image == null)
				{
					image = Bitmap.createBitmap(part.getWidth(), part.getHeight(),
						Bitmap.Config.ARGB_8888);
					canvas = new Canvas(image);
				}
				canvas.drawBitmap(part, 0, 0, paint);
				// Each part's pixels are freed once it has been drawn.
				part.recycle();
			}

			file = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// Quality 100 is ignored for PNG, which is lossless.
			boolean written = image.compress(Bitmap.CompressFormat.PNG, 100, file);
			image.recycle();
			if (!written)
			{
				return null;
			}
		}
		catch (Exception e)
		{
			// This also catches a drawable that fails to decode, since part is then null.
			e.printStackTrace();
			return null;
		}
		finally
		{
			// The stream is closed on every path, including the early return for a failed
			// compress.
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Unable to close file");
					e.printStackTrace();
				}
			}
		}
		// Only the bare name is returned; it is opened again through the same Context's private
		// files.
		return filename;
	}
}
