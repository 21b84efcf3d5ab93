/*
 * Holds a character's look as five layers (face, eyes, nose, mouth, hair), each picked by an index
 * 0 to 13 that maps through a SparseIntArray to a drawable id. The constructor fills the tables
 * and decodes index 0 of each, so every getter returns a bitmap from the start. Each setter stores
 * a range-checked index and decodes the new bitmap at once; callers draw the layers themselves
 * from the getters. faceHurt and faceHealed swap only the eyes and mouth bitmaps for fixed images
 * without touching the stored indexes, and removeFaceHurt rebuilds them from those indexes.
 */
package com.velratix.pocketbattles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseIntArray;

//this handles all the functionality of the faces by managing the individual parts and combining them to create final look so user just has to directly reference getFace()
public class FaceFeatureSet {

		
	//THIS MUST STAY DEFAULT VALUE AS BASE PHOTO
	protected static final int DEFAULT_VALUE = 0; //first image and base photo to return to on an invalid selection
	
	/**
	 * Current index of each layer, always within 0 to the matching NUMBER_ constant minus 1
	 * because the setters reset anything outside that to 0.
	 */
	private int face;
	private int eyes;
	private int nose;
	private int mouth;
	private int hair;
	
	//number of available images for each feature
	protected static final int NUMBER_FACES = 14;
	protected static final int NUMBER_EYES = 14;
	protected static final int NUMBER_MOUTHS = 14;
	protected static final int NUMBER_NOSES = 14;
	protected static final int NUMBER_HAIRS = 14;
	
	/**
	 * Index-to-drawable tables; the constructor puts keys 0 to 13, matching the NUMBER_ constants,
	 * so adding an image means adding a put line and raising the constant together.
	 */
	private SparseIntArray faceMap;
	private SparseIntArray eyesMap;
	private SparseIntArray mouthMap;
	private SparseIntArray noseMap;
	private SparseIntArray hairMap;
	
	/**
	 * Resources of the creating activity, kept so the setters and the hurt and healed methods can
	 * decode later.
	 */
	Resources res;
	
	//hard references to bitmap resources to save constant copying and redrawing of resources
	protected Bitmap faceBitmap;
	protected Bitmap eyesBitmap;
	protected Bitmap mouthBitmap;
	protected Bitmap noseBitmap;
	protected Bitmap hairBitmap;
	
	//constructor builds the end face by decoding the individual pieces and setting the default image
	public FaceFeatureSet(CharacterCreatorActivity activity) {
		
		//resources used to decode the bitmaps
		this.res = activity.getResources();
		
		//initialize all our tables
		faceMap = new SparseIntArray(NUMBER_FACES);
		// Initial capacities equal the image counts, so the puts below fit without the arrays
		// growing.
		eyesMap = new SparseIntArray(NUMBER_EYES);
		noseMap = new SparseIntArray(NUMBER_NOSES);
		mouthMap = new SparseIntArray(NUMBER_MOUTHS);
		hairMap = new SparseIntArray(NUMBER_HAIRS);
		
		//set our defaults
		face=DEFAULT_VALUE;
		eyes = DEFAULT_VALUE;
		nose = DEFAULT_VALUE;
		mouth = DEFAULT_VALUE;
		hair = DEFAULT_VALUE;
		
		//populate our arrays
		faceMap.put(0, R.drawable.face00);
		faceMap.put(1, R.drawable.face01);
		faceMap.put(2, R.drawable.face02);
		faceMap.put(3, R.drawable.face03);
		faceMap.put(4, R.drawable.face04);
		faceMap.put(5, R.drawable.face05);
		faceMap.put(6, R.drawable.face06);
		faceMap.put(7, R.drawable.face07);
		faceMap.put(8, R.drawable.face08);
		faceMap.put(9, R.drawable.face09);
		faceMap.put(10, R.drawable.face10);
		faceMap.put(11, R.drawable.face11);
		faceMap.put(12, R.drawable.face12);
		faceMap.put(13, R.drawable.face13);
		
		// Keys line up with the numbered drawables, e.g. key 5 gives eyes05.
		eyesMap.put(0, R.drawable.eyes00);
		eyesMap.put(1, R.drawable.eyes01);
		eyesMap.put(2, R.drawable.eyes02);
		eyesMap.put(3, R.drawable.eyes03);
		eyesMap.put(4, R.drawable.eyes04);
		eyesMap.put(5, R.drawable.eyes05);
		eyesMap.put(6, R.drawable.eyes06);
		eyesMap.put(7, R.drawable.eyes07);
		eyesMap.put(8, R.drawable.eyes08);
		eyesMap.put(9, R.drawable.eyes09);
		eyesMap.put(10, R.drawable.eyes10);
		eyesMap.put(11, R.drawable.eyes11);
		eyesMap.put(12, R.drawable.eyes12);
		eyesMap.put(13, R.drawable.eyes13);
		
		mouthMap.put(0, R.drawable.mouth00);
		mouthMap.put(1, R.drawable.mouth01);
		mouthMap.put(2, R.drawable.mouth02);
		mouthMap.put(3, R.drawable.mouth03);
		mouthMap.put(4, R.drawable.mouth04);
		mouthMap.put(5, R.drawable.mouth05);
		mouthMap.put(6, R.drawable.mouth06);
		mouthMap.put(7, R.drawable.mouth07);
		mouthMap.put(8, R.drawable.mouth08);
		mouthMap.put(9, R.drawable.mouth09);
		mouthMap.put(10, R.drawable.mouth10);
		mouthMap.put(11, R.drawable.mouth11);
		mouthMap.put(12, R.drawable.mouth12);
		mouthMap.put(13, R.drawable.mouth13);
		
		noseMap.put(0, R.drawable.nose00);
		noseMap.put(1, R.drawable.nose01);
		noseMap.put(2, R.drawable.nose02);
		noseMap.put(3, R.drawable.nose03);
		noseMap.put(4, R.drawable.nose04);
		noseMap.put(5, R.drawable.nose05);
		noseMap.put(6, R.drawable.nose06);
		noseMap.put(7, R.drawable.nose07);
		noseMap.put(8, R.drawable.nose08);
		noseMap.put(9, R.drawable.nose09);
		noseMap.put(10, R.drawable.nose10);
		noseMap.put(11, R.drawable.nose11);
		noseMap.put(12, R.drawable.nose12);
		noseMap.put(13, R.drawable.nose13);
		
		hairMap.put(0, R.drawable.hair00);
		hairMap.put(1, R.drawable.hair01);
		hairMap.put(2, R.drawable.hair02);
		hairMap.put(3, R.drawable.hair03);
		hairMap.put(4, R.drawable.hair04);
		hairMap.put(5, R.drawable.hair05);
		hairMap.put(6, R.drawable.hair06);
		hairMap.put(7, R.drawable.hair07);
		hairMap.put(8, R.drawable.hair08);
		hairMap.put(9, R.drawable.hair09);
		hairMap.put(10, R.drawable.hair10);
		hairMap.put(11, R.drawable.hair11);
		hairMap.put(12, R.drawable.hair12);
		hairMap.put(13, R.drawable.hair13);
		
		//decode the default images so the bitmaps are always set
		faceBitmap = BitmapFactory.decodeResource(res, faceMap.get(face));
		eyesBitmap = BitmapFactory.decodeResource(res, eyesMap.get(eyes));
		mouthBitmap = BitmapFactory.decodeResource(res, mouthMap.get(mouth));
		noseBitmap = BitmapFactory.decodeResource(res, noseMap.get(nose));
		hairBitmap = BitmapFactory.decodeResource(res, hairMap.get(hair));
		
	}
	
	protected Bitmap getFace() {
		return faceBitmap;
	}
	
	protected Bitmap getEyes() {
		return eyesBitmap;
	}
	
	protected Bitmap getMouth() {
		return mouthBitmap;
	}
	
	protected Bitmap getNose() {
		return noseBitmap;
	}
	
	protected Bitmap getHair() {
		return hairBitmap;
	}
	
	//the setters fall back to the default image when given an out-of-range number
	
	protected void setFace(int faceNumber) {
		
		// The range is inclusive at both ends: with 14 images, 13 is kept, while 14 or -1 falls
		// back to 0.
		if (faceNumber <=NUMBER_FACES-1 && faceNumber>=0) {
			face = faceNumber;
		}
		else {
			face=DEFAULT_VALUE;
		}
		// The bitmap is decoded again on every call, even when the index has not changed.
		faceBitmap = BitmapFactory.decodeResource(res, faceMap.get(face));
	}

	protected void setMouth(int mouthNumber) {
		
		if (mouthNumber <=NUMBER_MOUTHS-1 && mouthNumber>=0) {
			mouth = mouthNumber;
		}
		else {
			mouth=DEFAULT_VALUE;
		}
		mouthBitmap = BitmapFactory.decodeResource(res, mouthMap.get(mouth));
	}

	protected void setNose(int noseNumber) {
		
		if (noseNumber <=NUMBER_NOSES-1 && noseNumber>=0) {
			nose = noseNumber;
		}
		else {
			nose=DEFAULT_VALUE;
		}
		noseBitmap = BitmapFactory.decodeResource(res, noseMap.get(nose));
	}

	protected void setEyes(int eyesNumber) {
		
		if (eyesNumber <=NUMBER_EYES-1 && eyesNumber>=0) {
			eyes = eyesNumber;
		}
		else {
			eyes=DEFAULT_VALUE;
		}
		eyesBitmap = BitmapFactory.decodeResource(res, eyesMap.get(eyes));
	}

	protected void setHair(int hairNumber) {
		
		if (hairNumber <=NUMBER_HAIRS-1 && hairNumber>=0) {
			hair = hairNumber;
		}
		else {
			hair=DEFAULT_VALUE;
		}
		hairBitmap = BitmapFactory.decodeResource(res, hairMap.get(hair));
	}
	
	protected void faceHurt() {
		// The eyes and mouth indexes stay as they were, which is what lets removeFaceHurt restore
		// the normal look.
		eyesBitmap = BitmapFactory.decodeResource(res, R.drawable.eyes_hurt);
		mouthBitmap = BitmapFactory.decodeResource(res, R.drawable.mouth_hurt);
	}
	
	protected void removeFaceHurt() {
		// Rebuilds from the stored indexes, so it undoes faceHurt and faceHealed alike; face, nose
		// and hair are never touched by either.
		eyesBitmap = BitmapFactory.decodeResource(res, eyesMap.get(eyes));
		mouthBitmap = BitmapFactory.decodeResource(res, mouthMap.get(mouth));
	}
	
	protected void faceHealed() {
		eyesBitmap = BitmapFactory.decodeResource(res, R.drawable.eyes_healed);
		mouthBitmap = BitmapFactory.decodeResource(res, R.drawable.mouth_healed);
	}
	
	protected void removeFaceHealed() {
		// Healed and hurt replace the same two layers, so the same restore serves both.
		removeFaceHurt();
	}
	
	//highest valid index for each feature
	public static int getMaxFaceNumber() {
		// With 14 images this returns 13, the top index the setters accept.
		return NUMBER_FACES-1;
	}
	
	public static int getMaxEyesNumber() {
		return NUMBER_EYES-1;
	}
	
	public static int getMaxMouthsNumber() {
		return NUMBER_MOUTHS-1;
	}
	
	public static int getMaxNosesNumber() {
		return NUMBER_NOSES-1;
	}
	
	public static int getMaxHairsNumber() {
		return NUMBER_HAIRS-1;
	}
	
}
