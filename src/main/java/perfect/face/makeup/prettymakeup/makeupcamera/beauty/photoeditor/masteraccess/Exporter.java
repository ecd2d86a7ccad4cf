package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.reactivex.functions.Function;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;

/**
 * Saves the edited pictures as image files: the options of an export, what it gives back, its
 * errors, and the media store bookkeeping of the files it writes.
 */
public final class Exporter
{
	private static final String TAG = "Exporter";

	private static final Exporter INSTANCE = new Exporter();

	/**
	 * Writes a picture, encoded as the options say, into a new temporary JPEG file of the app's
	 * cache (the caller deletes it when done with it, e.g. after an upload).
	 */
	public final Function<Pair<Bitmap, ExportOptions>, File> exportToFile = new Function<Pair<Bitmap, ExportOptions>, File>()
	{
		@Override
		public File apply(Pair<Bitmap, ExportOptions> picture) throws IOException
		{
			final File folder = new File(Globals.getCacheFolder());
			if (!folder.isDirectory() && !folder.mkdirs())
			{
				throw new IOException("cannot make " + folder);
			}
			// createTempFile picks a name not yet used in the folder, so parallel exports don't
			// overwrite each other.
			final File file = File.createTempFile("export_", ".jpg", folder);
			try (OutputStream out = openOutputStream(file))
			{
				if (!picture.first.compress(Bitmap.CompressFormat.JPEG, picture.second.getJpegQuality(), out))
				{
					throw new IOException("cannot encode " + file);
				}
			} catch (IOException e)
			{
				// A failed encode removes the partial file before the exception goes on, so no
				// unusable temp file stays behind.
				file.delete();
				throw e;
			}
			return file;
		}
	};

	private Exporter()
	{
	}

	/** The exporter of the app. */
	public static Exporter getInstance()
	{
		return INSTANCE;
	}

	/** What an image is exported with: its encode options and the original photo whose EXIF tags carry over. */
	public static final class ExportParams
	{
		private final ExportOptions options;
		private final String originalFilePath;

		public ExportParams(ExportOptions options, String originalFilePath)
		{
			this.options = options != null ? options : ExportOptions.DEFAULT;
			this.originalFilePath = originalFilePath;
		}

		public ExportOptions getOptions()
		{
			return options;
		}

		/** The original photo file, or null when there is none to take EXIF tags from. */
		public String getOriginalFilePath()
		{
			return originalFilePath;
		}
	}

	/**
	 * Saves the document's picture as a new photo (see {@link #exportToFile}); the result carries
	 * the photo's id in the app's image list. With releaseDocument the document is released once saved.
	 */
	public ListenableFuture<Result> export(final UIImageOrientation orientation, final EditDocument document, final boolean releaseDocument, final ExportParams params)
	{
		// The picture is read later on the export thread. The document must therefore stay held
		// until the save ends.
		final ListenableFuture<ExportResult> saved = exportToFile(orientation, document, params.getOriginalFilePath(), params.getOptions());
		if (releaseDocument)
		{
			// The listener runs when the save ends, whether it succeeded or failed, on the thread
			// that completes it.
			saved.addListener(document::release, com.google.common.util.concurrent.MoreExecutors.directExecutor());
		}
		return Futures.transform(saved, new com.google.common.base.Function<ExportResult, Result>()
		{
			@Override
			public Result apply(ExportResult input)
			{
				return new Result(input.getFileId());
			}
		}, com.google.common.util.concurrent.MoreExecutors.directExecutor());
	}

	/**
	 * Saves the image's current picture (as the view engine holds it) as a new photo, encoded and
	 * sized as the options say, carrying over the EXIF tags of the original photo file when one
	 * is given. Fails when the engine holds no picture for the image.
	 */
	public static ListenableFuture<ExportResult> exportImage(long imageId, String originalFilePath, ExportOptions options)
	{
		final EditDocument current = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine.getInstance().getDocument(imageId);
		if (current == null || current.getBitmap() == null)
		{
			// Gives back the reference getDocument took before failing.
			if (current != null)
			{
				current.release();
			}
			return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
		}
		final ExportOptions actual = options != null ? options : ExportOptions.DEFAULT;
		final Bitmap picture = current.getBitmap();
		final int longer = Math.max(picture.getWidth(), picture.getHeight());
		final EditDocument document;
		// A maxSize of 0 means no limit.
		if (actual.getMaxSize() > 0 && longer > actual.getMaxSize())
		{
			// Example: a 4000x3000 picture with maxSize 2048 has scale 0.512, giving 2048x1536.
			final float scale = (float) actual.getMaxSize() / longer;
			document = new EditDocument(Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
					Math.max(1, Math.round(picture.getHeight() * scale)), true));
			// The scaled document holds its own copy of the pixels, so the engine's document is
			// not needed any more.
			current.release();
		}
		else
		{
			document = current;
		}
		final ListenableFuture<ExportResult> saved = getInstance().exportToFile(UIImageOrientation.ImageRotate0, document, originalFilePath, actual);
		// Releases either the reference getDocument gave or the scaled document's first one, once
		// the write has ended either way.
		saved.addListener(document::release, com.google.common.util.concurrent.MoreExecutors.directExecutor());
		return saved;
	}

	/** How a picture is encoded when it is exported. */
	public static final class ExportOptions
	{
		/** Full JPEG quality, as the app saves its pictures. */
		public static final ExportOptions DEFAULT = new ExportOptions(100);

		private final int jpegQuality;
		private final int maxSize;

		public ExportOptions(int jpegQuality)
		{
			this(jpegQuality, 0);
		}

		/** Options that also shrink a picture whose longer side is over maxSize (0: no limit). */
		public ExportOptions(int jpegQuality, int maxSize)
		{
			this.jpegQuality = jpegQuality;
			this.maxSize = maxSize;
		}

		/** The longest side a picture is saved with, in pixels; 0 when it is not limited. */
		public int getMaxSize()
		{
			return maxSize;
		}

		/** The JPEG quality, 0 to 100. */
		public int getJpegQuality()
		{
			return jpegQuality;
		}
	}

	/** Where a picture was taken, written into the file's EXIF when known. */
	public static final class GeoTag
	{
		public boolean hasLocation;
		public double latitude;
		public double longitude;
	}

	/** A saved picture file, with its id in the app's file list. */
	public static final class ExportResult
	{
		private final File file;
		private final long fileId;

		public ExportResult(File file, long fileId)
		{
			this.file = file;
			this.fileId = fileId;
		}

		public File getFile()
		{
			return file;
		}

		public long getFileId()
		{
			return fileId;
		}
	}

	/** A picture saved into the app's image list, by its image id. */
	public static final class Result
	{
		private final long imageId;

		public Result(long imageId)
		{
			this.imageId = imageId;
		}

		public long getImageId()
		{
			return imageId;
		}
	}

	/** Why an export failed: a failure of the app's own steps, or the codec's error code. */
	public static final class Error
	{
		/** The failures of the app's own steps. */
		public enum JavaError
		{
			MakeDirs,
			OutOfMemory,
			InvalidBuffer,
			FileNotFound,
			UnsupportExportFormat
		}

		private final JavaError javaError;
		private final UIImageCodecErrorCode codecError;

		public Error(JavaError javaError)
		{
			this.javaError = javaError;
			this.codecError = null;
		}

		public Error(UIImageCodecErrorCode codecError)
		{
			this.javaError = null;
			this.codecError = codecError;
		}

		public JavaError getJavaError()
		{
			return javaError;
		}

		public UIImageCodecErrorCode getCodecError()
		{
			return codecError;
		}

		/** The failure's name (the codec error code's name for a codec failure). */
		@Override
		public String toString()
		{
			return javaError != null ? javaError.name() : String.valueOf(codecError);
		}
	}

	/** An export's failure as an exception, whose message names the failure. */
	public static final class ExportException extends Exception
	{
		private final Error error;

		ExportException(Error error)
		{
			super("Export failed: " + error);
			this.error = error;
		}

		public Error getError()
		{
			return error;
		}
	}

	/** Whether the camera folder was found or made in this run (so it need not be checked again). */
	private static volatile boolean sFolderVerified;

	/** The folder the app saves its pictures into: the app's folder of the shared camera pictures. */
	public static String getCameraFolderPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator
				+ Globals.getContext().getString(R.string.app_name);
	}

	/**
	 * The folder the pictures of the consultation (quick launch) mode are saved into: kept in the
	 * app's own storage, out of the shared gallery.
	 */
	public static String getQuickLaunchFolderPath()
	{
		return Globals.getExternalDataFolder() + File.separator + "QuickLaunch";
	}

	/** The folder debug pictures are written into. */
	public static String getDebugFolder()
	{
		return Globals.getExternalDataFolder() + File.separator + "debug";
	}

	/** Whether the camera folder was found or made in this run. */
	public static boolean isFolderVerified()
	{
		return sFolderVerified;
	}

	/**
	 * Makes sure the folder exists, making it when needed; when that fails the result (may be null)
	 * fails with {@link Error.JavaError#MakeDirs}.
	 *
	 * @return whether the folder exists now
	 */
	public static boolean checkFolder(SettableFuture<?> result, File folder)
	{
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (folder.isDirectory() || folder.mkdirs())
		{
			// Only the camera folder sets the flag. Other folders are checked on every call.
			if (folder.getAbsolutePath().equals(new File(getCameraFolderPath()).getAbsolutePath()))
			{
				sFolderVerified = true;
			}
			return true;
		}
		Log.e(TAG, "cannot make " + folder);
		if (result != null)
		{
			result.setException(toException(new Error(Error.JavaError.MakeDirs)));
		}
		return false;
	}

	/** A new picture file path in the camera folder, named by the time. */
	public static String newFilePath()
	{
		return newFilePath(getCameraFolderPath());
	}

	/** A new picture file path in the consultation (quick launch) folder, named by the time. */
	public static String newQuickLaunchFilePath()
	{
		return newFilePath(getQuickLaunchFolderPath());
	}

	/** A new ".jpg" path in the folder, named by the time; a number is added when the name is taken. */
	private static synchronized String newFilePath(String folder)
	{
		// The name has millisecond precision. A name already taken gets "_1", "_2" and so on.
		final String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(folder, name + ".jpg");
		for (int i = 1; file.exists(); i++)
		{
			file = new File(folder, name + "_" + i + ".jpg");
		}
		return file.getAbsolutePath();
	}

	/**
	 * Puts a copy of the encoded picture at the output path and lets the media store list it (the
	 * encoded file stays where it is, e.g. for the cloud album).
	 *
	 * @return whether the copy was written
	 */
	public static Boolean moveToOutput(String encodedPath, String outputPath, String mimeType)
	{
		final File output = new File(outputPath);
		final File parent = output.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			Log.e(TAG, "cannot make " + parent);
			return false;
		}
		try (InputStream in = new FileInputStream(encodedPath); OutputStream out = openOutputStream(output))
		{
			final byte[] buffer = new byte[64 * 1024];
			// read returns -1 at the end of the file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
		} catch (IOException e)
		{
			Log.e(TAG, "moveToOutput " + encodedPath + " -> " + outputPath, e);
			return false;
		}
		// The streams are closed by now, so the scanner sees the whole file.
		MediaScannerConnection.scanFile(Globals.getContext(), new String[]{output.getAbsolutePath()}, new String[]{mimeType}, null);
		return true;
	}

	/** Where the user chose to save pictures ("Local" or "SD Card"). */
	private static final String KEY_SAVE_PATH = "PHOTO_SAVE_PATH";

	/**
	 * Puts the save place back to "Local" when it is the SD card and no shared storage is
	 * mounted, so that saving and the space checks use a place that is there.
	 */
	public static void checkSavePath()
	{
		// "Local" is assumed when no place was saved.
		if ("SD Card".equals(PreferenceHelper.getString(KEY_SAVE_PATH, "Local"))
				&& !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Log.w(TAG, "no shared storage mounted: saving locally");
			PreferenceHelper.putString(KEY_SAVE_PATH, "Local");
		}
	}

	/**
	 * Saves the picture, encoded as the options say, as a new file of the camera folder and lets
	 * the media store list it, off the calling thread; the result's id is the file's media store
	 * id (-1 when the media store did not list it).
	 */
	public static ListenableFuture<ExportResult> export(final Bitmap picture, final ExportOptions options)
	{
		final SettableFuture<ExportResult> result = SettableFuture.create();
		EXPORT_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// checkFolder has already failed the result when the folder can't be made.
				if (!checkFolder(result, new File(getCameraFolderPath())))
				{
					return;
				}
				final File file = new File(newFilePath());
				try (OutputStream out = openOutputStream(file))
				{
					if (!picture.compress(Bitmap.CompressFormat.JPEG, (options != null ? options : ExportOptions.DEFAULT).getJpegQuality(), out))
					{
						throw new IOException("cannot encode " + file);
					}
				} catch (FileNotFoundException e)
				{
					Log.e(TAG, "export " + file, e);
					result.setException(toException(new Error(Error.JavaError.FileNotFound)));
					return;
				} catch (IOException e)
				{
					// Any other write or encode failure removes the partial file.
					file.delete();
					Log.e(TAG, "export " + file, e);
					result.setException(e);
					return;
				}
				// The result completes as the media store listing does.
				result.setFuture(scan(file));
			}
		});
		return result;
	}

	/** Where pictures are encoded and written, one at a time. */
	private static final Executor EXPORT_EXECUTOR = Executors.newSingleThreadExecutor();

	/** The failure as an exception to fail a future with. */
	public static Exception toException(Error error)
	{
		return new ExportException(error);
	}

	/** Opens the file for writing an encoded picture into. */
	public static OutputStream openOutputStream(File file) throws FileNotFoundException
	{
		return new FileOutputStream(file);
	}

	/** Opens the file at the path for writing an encoded picture into. */
	public static OutputStream openOutputStream(String path) throws FileNotFoundException
	{
		return openOutputStream(new File(path));
	}

	/** The EXIF tags every saved photo starts with: the device that took it. */
	public static final Map<String, String> EXIF_DEFAULTS = ImmutableMap.of(
			android.media.ExifInterface.TAG_MAKE, android.os.Build.MANUFACTURER,
			android.media.ExifInterface.TAG_MODEL, android.os.Build.MODEL);

	/**
	 * The beautifier task whose result the session shows (the last one built), for exporting its
	 * result buffer; defaultInfo when no task was built yet.
	 */
	public static ListenableFuture<BeautifierTaskInfo> getTaskInfo(long sessionId, BeautifierTaskInfo defaultInfo)
	{
		final BeautifierTaskInfo current = BeautifierTaskInfo.current();
		// Falls back to defaultInfo when no task was built yet.
		return Futures.immediateFuture(current != null ? current : defaultInfo);
	}

	/**
	 * The tags of a source photo that may go into the saved one: the orientation is dropped, as
	 * the saved pixels are already upright.
	 */
	public static ExifInterface filterExif(ExifInterface exif)
	{
		final ExifInterface filtered = new ExifInterface();
		final Map<String, String> kept = new HashMap<>();
		for (String name : exif.getTagNames())
		{
			// The orientation tag is dropped because the saved pixels are already upright.
			if (!android.media.ExifInterface.TAG_ORIENTATION.equals(name))
			{
				kept.put(name, exif.getTag(name));
			}
		}
		filtered.setTags(kept);
		return filtered;
	}

	/** The GPS position of the tags as a geotag (hasLocation false when they hold none). */
	public static GeoTag toGeoTag(ExifInterface exif)
	{
		final GeoTag tag = new GeoTag();
		if (exif == null)
		{
			return tag;
		}
		// An "S" or "W" reference gives negative degrees.
		final double[] latitude = toDegrees(exif.getTag(android.media.ExifInterface.TAG_GPS_LATITUDE), exif.getTag(android.media.ExifInterface.TAG_GPS_LATITUDE_REF), "S");
		final double[] longitude = toDegrees(exif.getTag(android.media.ExifInterface.TAG_GPS_LONGITUDE), exif.getTag(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF), "W");
		if (latitude != null && longitude != null)
		{
			tag.hasLocation = true;
			tag.latitude = latitude[0];
			tag.longitude = longitude[0];
		}
		return tag;
	}

	/** EXIF "d/1,m/1,s/1000" with its reference as signed degrees; null when absent or malformed. */
	private static double[] toDegrees(String rational, String ref, String negativeRef)
	{
		if (rational == null)
		{
			return null;
		}
		final String[] parts = rational.split(",");
		// Degrees, minutes and seconds are all required. Any other count of parts is treated as
		// malformed.
		if (parts.length != 3)
		{
			return null;
		}
		double degrees = 0;
		double unit = 1;
		for (String part : parts)
		{
			final String[] fraction = part.trim().split("/");
			try
			{
				// Example: "37/1,46/1,30000/1000" gives 37 + 46/60 + 30/3600 = 37.775. The divisor
				// unit goes 1, 60, 3600. A part without "/" is read as a plain number.
				final double value = fraction.length == 2 ? Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) : Double.parseDouble(fraction[0]);
				degrees += value / unit;
			} catch (NumberFormatException e)
			{
				return null;
			}
			unit *= 60;
		}
		// The value is wrapped in an array so that null can mean no value.
		return new double[]{negativeRef.equals(ref) ? -degrees : degrees};
	}

	/**
	 * Ends an export whose encode wrote the file: releases the document, fails on an encode error
	 * (removing the file), else writes the geotag into the file and lets the media store list it.
	 * The result's id is the file's id in the app's image list.
	 */
	public static ListenableFuture<ExportResult> finishExport(final long sessionId, final File file, final UIImageCodecErrorCode code,
			final EditDocument document, final UIImageOrientation orientation, final GeoTag geoTag)
	{
		// The document is released first, so every path, failures included, gives up the
		// reference.
		if (document != null)
		{
			document.release();
		}
		if (code != UIImageCodecErrorCode.UIIMGCODEC_NOERROR)
		{
			file.delete();
			return Futures.immediateFailedFuture(toException(new Error(code)));
		}
		// A geotag that can't be written is only logged. The photo is still saved and listed.
		if (geoTag != null && geoTag.hasLocation)
		{
			try
			{
				final ExifInterface exif = new ExifInterface();
				exif.addGpsTags(geoTag.latitude, geoTag.longitude);
				exif.writeExif(file.getPath());
			} catch (IOException e)
			{
				Log.e(TAG, "geotag " + file, e);
			}
		}
		return scan(file);
	}

	/**
	 * Lists the file in the media store (the phone's gallery) and keeps it in the app's own image
	 * list; the result carries the app's id of it (its project, see DataAccessor#addProject).
	 */
	private static ListenableFuture<ExportResult> scan(final File file)
	{
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
		final Uri uri = Globals.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// A null uri from the media store becomes id -1, and the file is still added to the app's
		// list.
		final long mediaId = uri != null ? ContentUris.parseId(uri) : -1L;
		return Futures.immediateFuture(new ExportResult(file, DatabaseManager.getDataAccessor().addProject(mediaId, -1L, file.getAbsolutePath())));
	}

	/**
	 * Saves the document's picture as a new photo of the camera folder, encoded as the options
	 * say, carrying over the EXIF tags of the original photo file (when it has any).
	 */
	public ListenableFuture<ExportResult> exportToFile(final UIImageOrientation orientation, final EditDocument document, final String originalFilePath, final ExportOptions options)
	{
		final SettableFuture<ExportResult> result = SettableFuture.create();
		EXPORT_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (!checkFolder(result, new File(getCameraFolderPath())))
				{
					return;
				}
				final File file = new File(newFilePath());
				// The document is read on the export thread. The caller releases it only after the
				// result completes.
				final Bitmap picture = document.getBitmap();
				try (OutputStream out = openOutputStream(file))
				{
					// A document emptied before the write gets here fails the same way as an
					// encode error.
					if (picture == null || !picture.compress(Bitmap.CompressFormat.JPEG, (options != null ? options : ExportOptions.DEFAULT).getJpegQuality(), out))
					{
						throw new IOException("cannot encode " + file);
					}
				} catch (IOException e)
				{
					file.delete();
					Log.e(TAG, "exportToFile " + file, e);
					result.setException(toException(new Error(Error.JavaError.FileNotFound)));
					return;
				}
				// The EXIF is written into the finished, closed JPEG. If that fails, the error is
				// only logged and the photo is kept without the tags.
				if (originalFilePath != null && new File(originalFilePath).isFile())
				{
					try
					{
						final ExifInterface exif = new ExifInterface();
						exif.readExif(originalFilePath);
						filterExif(exif).writeExif(file.getPath());
					} catch (IOException e)
					{
						Log.e(TAG, "exif of " + originalFilePath, e);
					}
				}
				result.setFuture(scan(file));
			}
		});
		return result;
	}

	/** The root of the shared storage. */
	public static String getExternalStoragePath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Takes the file off the media store (so the gallery no longer lists it). */
	public static void removeFromMediaStore(ContentResolver resolver, File file)
	{
		try
		{
			// Rows are matched on the absolute path stored in the DATA column.
			resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
					new String[]{file.getAbsolutePath()});
		} catch (RuntimeException e)
		{
			Log.e(TAG, "removeFromMediaStore " + file, e);
		}
	}

	/** Tells the media store that the picture file at the path was deleted. */
	public static void notifyFileDeleted(String path)
	{
		if (path != null)
		{
			removeFromMediaStore(Globals.getInstance().getContentResolver(), new File(path));
		}
	}
}
