package cn.valrara.tangbang.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

public class ImageUtils {

	/**
	 * @param options
	 *            Constructed in the standard way.
	 * @param minSideLength
	 *            The minimum size of the final image's smaller side.
	 * @param maxNumOfPixels
	 *            The maximum size of the final bitmap, in pixels.
	 */
	private static int calculateInSampleSize(final BitmapFactory.Options options,
			final int minSideLength, final int maxNumOfPixels) {
		final int initialSize = computeInitialSampleSize(options,
				minSideLength, maxNumOfPixels);

		int roundedSize;
		// Small sizes round up to a power of two, e.g. 3 becomes 4 and 5 becomes 8. Larger ones
		// round up to a multiple of 8, e.g. 13 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Rotate bitmap
	 * 
	 * @param source
	 *            The bitmap to rotate
	 * @param angle
	 *            Rotation angle in degrees
	 */
	public static Bitmap rotate(Bitmap source, int angle) {

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);

		} catch (OutOfMemoryError e) {

		}

		// On OutOfMemoryError the unrotated source is returned.
		if (result == null) {
			result = source;
		}

		// The source is recycled only when a new bitmap was made, so callers must use only the
		// returned bitmap.
		if (source != result) {
			source.recycle();
		}

		return result;
	}

	public static Bitmap decodeFile(final String path) {
    	// 读取Orientation
		int rotate = 0;
		rotate = readRotation(path);

		Bitmap result = null;
		final File file = new File(path);

		if (file.exists()) {

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, this call only fills outWidth and outHeight and
			// allocates no pixels.
			BitmapFactory.decodeFile(file.getPath(), options);

			// Example: a 4000x3000 photo gets sample size 4 and decodes at 1000x750.
			options.inSampleSize = calculateInSampleSize(options, Math.min(
					800, 1000),
					800000);

			options.inJustDecodeBounds = false;
			
			options.inInputShareable = true;
			options.inPurgeable = true;
			
			result = BitmapFactory.decodeFile(file.getPath(),
					options);
			if (rotate != 0 && result != null) {
				result = rotate(result, rotate);
			}
		}
		return result;
	}
	
	/**
	 * 获取图片的压缩比例
	 * 
	 * @param options
	 *            Constructed in the standard way.
	 * @param minSideLength
	 *            The minimum size of the final image's smaller side.
	 * @param maxNumOfPixels
	 *            The maximum size of the final bitmap, in pixels.
	 */
	private static int computeInitialSampleSize(final BitmapFactory.Options options,
			final int minSideLength, final int maxNumOfPixels) {
		final double w = options.outWidth;
		final double h = options.outHeight;

		// lowerBound is the smallest factor that keeps the pixel count within the limit. For
		// 4000x3000 over 800000 it is ceil(sqrt(15)) = 4. A value of -1 disables either limit.
		final int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));

		int upperBound;
		if (minSideLength == -1) {
			upperBound = 128;
		} else {
			upperBound = (int) Math.min(Math.floor(w / minSideLength),
					Math.floor(h / minSideLength));
		}

		// If the side limit allows less shrinking than the pixel limit needs, the pixel limit
		// wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		}

		return upperBound;
	}
	
	private static int readRotation(final String source) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(source);

			final int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to degrees. Mirrored orientations and any read
			// failure give 0.
			switch (rotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			default:
				rotate = 0;
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			rotate = 0;
		}
		return rotate;
	}

}
