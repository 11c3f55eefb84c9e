/*
 * Loads native libraries once when the class initializes, then serves the ActionScript
 * "contentData" call. That call reads content bytes through the native loadFile and copies them
 * into the caller's ByteArray. IconceptModel.context must be set before the class is first used,
 * because the static block reads assets and writes into the context's files directory. On x86
 * ABIs, crypto and ssl are loaded by name with System.loadLibrary; on other ABIs they are copied
 * out of assets and loaded by absolute path. In both cases liblzo comes from assets and FileLoader
 * is loaded last.
 */
package air.extensions;

import android.app.AlertDialog;
import android.os.Build;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zallatia.CustomLogger;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ContentDataFunction implements FREFunction {
	static {
		// Without a context there is no asset manager or files directory, so class initialization
		// fails at once with IllegalStateException, and later uses of the class then raise
		// NoClassDefFoundError.
		if (IconceptModel.context == null) {
			throw new IllegalStateException(
					"IconceptModel.context is not yet initialized, set application context to IconceptModel.context first.");
		}

		String str = Build.CPU_ABI;
		System.out.println("Device Architecture = " + str);

		if (str.startsWith("x86")) {
			System.loadLibrary("crypto");
			System.loadLibrary("ssl");
		} else {
			loadLibFromAssets("nativeLibs/libcrypto.so.1.0.0");
			loadLibFromAssets("nativeLibs/libssl.so.1.0.0");
		}

		loadLibFromAssets("nativeLibs/liblzo.so");

		// FileLoader is loaded last, after its dependencies above
		System.loadLibrary("FileLoader");
	}

	/**
	 * Copies the asset into the files directory under its last path segment, so
	 * "nativeLibs/liblzo.so" becomes "liblzo.so", and loads it by absolute path. An IOException
	 * from opening the asset is logged and that library is skipped.
	 */
	public static void loadLibFromAssets(String relativePath) {
		try {
			InputStream is = IconceptModel.context.getAssets().open(
					relativePath);

			String libName = relativePath.substring(relativePath
					.lastIndexOf("/") + 1);

			File libFile = createFileFromInputStream(is, libName);
			// A null file means copying failed and was already logged, so loading is skipped.
			if (libFile != null) {
				System.load(libFile.getAbsolutePath());
			}

		} catch (IOException ioe) {
			CustomLogger.e("ContentDataFunction",
					"exception occured while loading native libs", ioe);
		}
	}

	/**
	 * Writes the whole stream to getFilesDir()/outputFileName, replacing any file already there.
	 * Both streams are closed even when a write throws. Returns the file, or null after logging an
	 * IOException.
	 */
	public static File createFileFromInputStream(InputStream inputStream,
			String outputFileName) {

		try {
			File f = new File(IconceptModel.context.getFilesDir() + "/"
					+ outputFileName);
			try {
				OutputStream outputStream = new FileOutputStream(f);
				try {
					byte buffer[] = new byte[1024];
					int length = 0;

					while ((length = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, length);
					}
				} finally {
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}

			return f;
		} catch (IOException e) {
			CustomLogger.e("ContentDataFunction",
					"inside createFileFromInputStream()", e);
		}

		return null;
	}

	public native byte[] loadFile(String name);

	public native String getAppEncoding(String name);

	public native String getFormattedData(String token);

	public native int verifyAppEncoding(String token, String encoding);

	public native String getUnformattedData(String token);

	public native int isValidDocument(String path, String password);

	public native int isValidSignature(String input1, String input2);

	public native int getHashForString(String token, int i);

	public native String formRequestToken(int webCode, String arg1, String iidu);

	public native String getRequestToken(String conitid, String iidu);

	public void showAlert(FREContext ctx, String message) {
		// Shows a cancelable dialog titled "ANE" on the context's activity; nothing in this file
		// calls it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx.getActivity());
		builder.setTitle("ANE");
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Expects args[0] to be a numeric content id string and args[1] the ByteArray to fill. Returns
	 * "success" after filling, "failure" if loading or copying throws, and null when the content
	 * file is absent or an earlier step throws; for example, a non-numeric id makes Long.valueOf
	 * throw and yields null.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		CustomLogger.i("ContentDataFunction", "call");
		ContentExtensionContext extensionContext = (ContentExtensionContext) context;

		FREObject retFREObj = null;

		try {
			extensionContext.getActivity().getLocalClassName();

			FREObject cObj = args[0];
			FREObject dObj = args[1];
			String contentId = cObj.getAsString();

			// Existence is checked on the path IconceptUtil builds for this id under "/content/",
			// while loadFile is given the raw id string.
			File file = new File(IconceptUtil.getFilePath(
					Long.valueOf(contentId).longValue(), "/content/"));

			CustomLogger.i(getClass().toString(),
					"ENTER CONTENTDATAFUNCTION : APP FILE NAME" + contentId
							+ ".app");

			if (file.exists()) {
				try {

					byte[] data = loadFile(contentId);
					FREByteArray byteArray = (FREByteArray) dObj;

					// Setting length first sizes the ByteArray to hold all of data, since put
					// would otherwise overflow the buffer. getBytes is only valid between acquire
					// and release.
					byteArray.setProperty("length",
							FREObject.newObject(data.length));
					byteArray.acquire();

					ByteBuffer bytes = byteArray.getBytes();
					bytes.position(0);
					bytes.put(data);

					byteArray.release();

					context.setActionScriptData(byteArray);

					retFREObj = FREObject.newObject("success");

				} catch (Exception e) {
					CustomLogger.e(getClass().toString(),
							"Failure in decrypt the data", e);
					e.printStackTrace();
					retFREObj = FREObject.newObject("failure");
				}

			}
		} catch (Exception e) {
			CustomLogger.e("ContentDataFunction", null, e);
		}
		return retFREObj;
	}
}
