/*
 * Uploads a list of cart photos to a server one at a time, then submits the cart and opens a
 * full-screen checkout dialog. newInstance stores the list, and onActivityCreated starts a loader
 * task. The loader copies the list into a queue, builds the grid adapter and starts a
 * PhotoUploader on the head of the queue. Each PhotoUploader sends its photo in chunks of 307,200
 * bytes, each as its own multipart POST. Its onPostExecute pops the queue and chains the next
 * upload, records refused photos, or stops with exit and retry dialogs, while one notification
 * tracks progress. When the queue empties, JsonUploader sends the cart and enables the calculate
 * button; the static position and totalPhotos fields are the queue state shared by all these
 * tasks.
 */
package com.quavavex.imagena.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.DrawerActivity;
import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.adapters.CartUploaderAdapter;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.ImagenaResponse;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.OnDrawerItemSelected;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.imagena.service.ChecksumGenerator;
import com.quavavex.imagena.service.JsonParser;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class CartUploaderFragment extends Fragment implements OnDrawerItemSelected, ImagenaDialog.OAuthImagenaDialogListener {

	/**
	 * The upload task for the photo at the head of the queue; each finished task replaces it with
	 * a new one for the next photo, so only the latest task is reachable for cancellation.
	 */
	private PhotoUploader photoUploadTask;
	private ArrayList<Photo> photoList;
	/**
	 * Upload queue built from photoList by the page loader. The head is popped only after a 200 or
	 * a 109/110/111 reply, so a retry after a connection failure resends the same head.
	 */
	private LinkedList<Photo> photoLinkedList;
	/**
	 * Created lazily on the first 109, 110 or 111 reply. Null at the end of the queue means no
	 * photo was refused; a non-null empty list follows a re-upload round.
	 */
	private LinkedList<Photo> errorUploadList;

	public static final String TAG = CartUploaderFragment.class.getName();
	private CartUploaderAdapter imageAdapter;
	/**
	 * Static, like app, mImageSpacing and btnCalculate, so it is shared by every instance of the
	 * fragment and overwritten each time a view is created.
	 */
	private static GridView gridview;
	private static ImagenaApplication app;
	private static int mImageSpacing;
	private Context mContext;
	private CartUploaderPhotosPageLoader cartUploaderTask;
	private static Button btnCalculate;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private int notifyID = 1;
	/**
	 * Queue size when upload starts, used as the calcPercent denominator and the total in the
	 * notification; a re-upload round sets it to the number of refused photos.
	 */
	public static int totalPhotos; 

	/**
	 * Index of the photo being uploaded, both in the adapter and in the notification count; being
	 * static, it is reset to 0 by onActivityCreated, onDetach and onBackPressed before a new run.
	 */
	public static int position = 0;
	
	ImagenaDialog mDialog;
	ImagenaDialog.OAuthImagenaDialogListener mListener;
	ImagenaDialog.OAuthImagenaDialogListener mActivityListener;
	private ImagenaDialog.OAuthImagenaDialogListener dialogListener;
	/**
	 * Created only when the calculate button is clicked; onComplete and getAccess use it, so they
	 * depend on that click having happened first.
	 */
	ProgressDialog mProgress;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		app = (ImagenaApplication) getActivity().getApplication();

		// Placeholder adapter so the layout listener has a target before the page loader replaces
		// imageAdapter; the listener reads the field on each layout pass, so it always sizes the
		// current adapter.
		imageAdapter = new CartUploaderAdapter();

		mImageSpacing = getResources().getDimensionPixelSize(R.dimen.image_spacing);

		gridview.setNumColumns(3);
		gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int numColumns = 3;
				// Square cells: each item's height is a third of the grid width less the spacing,
				// for example 1080 px wide with 8 px spacing gives 1080 / 3 - 8 = 352.
				int columnWidth = (gridview.getWidth() / numColumns) - mImageSpacing;
				imageAdapter.setItemHeight(columnWidth);
			}
		});

		// Reset because position is static and may still hold the index reached in an earlier run.
		CartUploaderFragment.position = 0;

		if (imageAdapter != null) {
			// Starts the chain: the loader fills the queue, and its onPostExecute launches the
			// first PhotoUploader.
			cartUploaderTask = new CartUploaderPhotosPageLoader();
			cartUploaderTask.execute();
		}

		dialogListener = this;

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView runs before onActivityCreated, so gridview and btnCalculate are assigned
		// here before onActivityCreated uses them.
		View v = inflater.inflate(R.layout.fragment_cart_uploader, container, false);
		gridview = (GridView) v.findViewById(R.id.gridview);
		btnCalculate = (Button) v.findViewById(R.id.btn_calculate);
		btnCalculate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// JsonUploader enables the button after a cart submission returns a non-zero
				// result other than 117; while the button is disabled the click does nothing.
				if (btnCalculate.isEnabled()) {
					// Removes the upload notification before the checkout dialog opens.
					mNotificationManager.cancelAll();

					// Listener that the fragment's own onComplete forwards to; it posts the access
					// request and shows the progress dialog, and its onFinish passes the event on
					// to the host activity.
					mListener = new ImagenaDialog.OAuthImagenaDialogListener() {

						@Override
						public void onComplete(String accessToken) {
							getAccess(accessToken);
							mDialog.setToken(accessToken);

							mProgress.setMessage("Obteniendo acceso...");
							mProgress.show();

						}

						@Override
						public void onError(String error) {
							Log.i(TAG, "No se pudo acceder a Imagena");

						}

						@Override
						public void onFinish() {
							Log.i(TAG, "Cerrando dialog con carrito de Rollpix y activity del carrito");
							mActivityListener.onFinish();
						}

						@Override
						public void onActivityFinish() {

						}

						@Override
						public void onGoHome() {

						}
					};

					// The checkout page gets the session access token as a query parameter;
					// getAccess builds the same URL.
					String urlWithToken = ApiMethods.getRedirectCart() + "?token=" + app.getSession().getAccessToken();
					Log.i(TAG, ApiMethods.getRedirectCart());

					// dialogListener is this fragment, set in onActivityCreated. The dialog's
					// callbacks therefore reach onComplete (which hands on to mListener),
					// onFinish, onActivityFinish and onGoHome below.
					mDialog = new ImagenaDialog(getActivity(), urlWithToken, dialogListener, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
					mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					Window window = mDialog.getWindow();

					WindowManager.LayoutParams wlp = window.getAttributes();
					wlp.gravity = Gravity.CENTER;
					// Assignment replaces every existing window flag with FLAG_FULLSCREEN alone
					// instead of adding it.
					wlp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

					window.setAttributes(wlp);

					mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

					mDialog.show();

					// Built after the dialog is shown, so it exists by the time the dialog reports
					// completion.
					mProgress = new ProgressDialog(getActivity());
					mProgress.setCancelable(false);

				}
			}
		});
		mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// One notification, reused under notifyID for progress, success and error, starts with an
		// empty determinate bar out of 100.
		mBuilder = new NotificationCompat.Builder(getActivity())
		    .setSmallIcon(R.drawable.icono2)
		    .setContentTitle(getActivity().getResources().getString(R.string.notif_start))
		    .setTicker(getActivity().getResources().getString(R.string.notif_start))
		    .setProgress(100, 0, false);
		// Creates an explicit intent for an Activity in your app
		Intent i = new Intent(getActivity(), CartPreviewActivity.class);

		// Tapping the notification brings an existing CartPreviewActivity to the front instead of
		// stacking a new copy, and passes the notification id along.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("notificationID", notifyID);
		// FLAG_UPDATE_CURRENT keeps the extras of an existing matching PendingIntent with request
		// code 0 up to date.
		PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(),0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);
		
		 // A screen view is reported to Google Analytics and comScore each time the view is
		 // created.
		 GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
	        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
	        tracker.setScreenName("PANTALLA SUBIDA DE FOTOS");
	        tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());
	        HashMap<String, String> labelDict = new HashMap<String, String>();
	        labelDict.put("Imagena", "PANTALLA SUBIDA DE FOTOS");
	        comScore.view(labelDict);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the dialog listener or this cast throws
		// ClassCastException; onFinish, onActivityFinish and onGoHome forward events to it.
		mActivityListener = (ImagenaDialog.OAuthImagenaDialogListener) activity;
	}
	
	public static Fragment newInstance(ArrayList<Photo> photoList) {

		CartUploaderFragment cartUploaderFragment = new CartUploaderFragment();

		cartUploaderFragment.setPhotoList(photoList);

		return cartUploaderFragment;
	}

	private void setPhotoList(ArrayList<Photo> photoList) {
		this.photoList = photoList;
	}

	private void updateNotif(int percent, int picNum, int total){
		Log.i("updateNotif=> ",""+percent);
		mBuilder.setProgress(100, percent, false);
		String updateText = getActivity().getResources().getString(R.string.notif_progress);
		updateText = updateText.replace("@actual", String.valueOf(picNum));
		updateText = updateText.replace("@total", String.valueOf(total));
		mBuilder.setContentText(updateText);
		mBuilder.setSmallIcon(R.drawable.icono2);
		mBuilder.setContentTitle(getActivity().getResources().getString(R.string.notif_start));
		mBuilder.setTicker(getActivity().getResources().getString(R.string.notif_start));
		// Displays the progress bar for the first time.
		mNotificationManager.notify(notifyID, mBuilder.build());
	}
	
	private void updateNotifLoadOk(){
		Log.i("updateNotifLoadOk=> "," OK");
		// A zero maximum removes the progress bar from the notification, and setOngoing(false)
		// lets the user dismiss it.
		mBuilder.setProgress(0, 0, false);
		mBuilder.setOngoing(false);
		// Skipped once the fragment has no activity, since the strings come from the activity's
		// resources.
		if (getActivity() != null){
			String updateText = getActivity().getResources().getString(R.string.notif_upload_ok);
			mBuilder.setTicker(updateText);
			mBuilder.setContentTitle(updateText);
			mBuilder.setContentText(
					getActivity().getResources().getString(R.string.notif_upload_ok_ctx));
			mBuilder.setSmallIcon(R.drawable.ok_upload);
			mNotificationManager.notify(notifyID, mBuilder.build());
		}
	}

	private void updateNotifLoadError(int errorPics){
		Log.i("updateNotifLoadError=> "," "+errorPics);
		mBuilder.setProgress(0, 0, false);
		mBuilder.setOngoing(false);
		if (getActivity() != null){
			String updateText = getActivity().getResources().getString(R.string.notif_upload_error_partial);
			// @picErr becomes the refused count, for example 2 when two photos came back with 109,
			// 110 or 111.
			String ctxText = getActivity().getResources().getString(R.string.notif_upload_error_pics_num).replace("@picErr", String.valueOf(errorPics));
			mBuilder.setTicker(updateText);
			mBuilder.setContentTitle(updateText);
			mBuilder.setContentText(ctxText);
			mBuilder.setSmallIcon(R.drawable.upload_error);
			mNotificationManager.notify(notifyID, mBuilder.build());
		}
	}
	private int calcPercent(int picActual, int picTotal){
		// Integer arithmetic truncates before Math.round sees the value: 2 of 3 gives 200 / 3 =
		// 66. picTotal must not be zero.
		return Math.round(((picActual*100)/picTotal));
	}
	
	/**
	 * Cancels the page loader only while it is running; its onCancelled then stops a running photo
	 * upload.
	 */
	public void cancelUploadTask(){
		if (cartUploaderTask != null){
			if (cartUploaderTask.getStatus() == AsyncTask.Status.RUNNING){
				cartUploaderTask.cancel(true);
			}
		}
	}
	
	

	@Override
	public String onItemSelected(boolean ifSession, int whoCalled) {
		// whoCalled 1 selects the open-session label, any other value the login label; an active
		// session gives the close-session label either way.
		if (whoCalled == 1) {
			return ifSession ? getResources().getString(R.string.imagena_close_session) : getResources().getString(R.string.imagena_open_session);
		} else {
			return ifSession ? getResources().getString(R.string.imagena_close_session) : getResources().getString(R.string.login);
		}
	}
	public boolean deletePhotoInDeviceFolder(Photo photo) {
		
		boolean response = false;

		String state = Environment.getExternalStorageState();

		// Deletes only when external storage is mounted writable; otherwise, or when File.delete
		// fails, it returns false, and resetCartTablesAndDeleteAllPhotos then keeps the cart
		// tables.
		if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File file = new File(photo.getPath());
			response = file.delete();
		}

		return response;
	}

	public void getAccess(String code) {

		mProgress.setMessage("Obteniendo acceso...");
		mProgress.show();

		// The POST runs on its own thread because Android refuses network calls on the main
		// thread; the progress dialog is dismissed back on the UI thread whether the request
		// succeeds or throws.
		new Thread() {

			@Override
			public void run() {

				Log.i(TAG, "Obteniendo acceso");

				try {

					// Posts to the same token URL the checkout dialog opened, writes no body, and
					// only logs the response.
					URL url = new URL(ApiMethods.getRedirectCart() + "?token=" + app.getSession().getAccessToken());
					Log.i(TAG, "Abriendo Token URL " + ApiMethods.getRedirectCart());
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.connect();

					OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());

					writer.flush();
					String response = ApiMethods.streamToString(urlConnection.getInputStream());
					Log.i(TAG, "response " + response);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgress.dismiss();
					}
				});
			}
		}.start();
	}
	
	 /*******************************************************************************************/
	 /******************************* ASYNC CLASS TO UPLOAD ONE PHOTO ***************************/
	 /*******************************************************************************************/
	
	public class PhotoUploader extends AsyncTask<Photo, Integer, Integer> {

		Photo photo;
		File mFile;
		ImagenaResponse iResponse;
		/**
		 * Kept across the chunk loop: a chunk with a non-OK status leaves the previous chunk's
		 * value, and 200 is set only when a reply carries a non-zero photo id.
		 */
		int result = 0;
		/**
		 * Bytes of the file not yet read into a chunk, set from the file length and reduced by
		 * each read.
		 */
		int bytesLeft;
		/**
		 * Running total of the byte shares of full chunks, pushed to the adapter and published as
		 * progress.
		 */
		double uploadedPercentage = 0;
		StringBuilder responseData;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Marks the adapter item at position as uploading with state 1; onPostExecute sets 2
			// on success and 3 on failure.
			if (!isCancelled()) {
				imageAdapter.setItem(position);
				imageAdapter.setProgressBarItem(position, 1);
				
				imageAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Integer doInBackground(Photo... params) {
			photo = params[0];
			// This local only receives the return value. connectAndUploadFileChunks sets and
			// returns the field result, which keeps its value across chunks.
			int result = 0;
			mFile = new File(photo.getPath());

			// A 700,000-byte file gives 700000 / 307200 = 2.28, rounded up to 3 chunks: two full
			// ones and a last one of 85,600 bytes.
			int maxBufferSize = 300*1024; 
			Log.i(TAG, "chunkSize: " + maxBufferSize + " bytes");
			double fileSize = mFile.length();
			Log.i(TAG, "File size: " + fileSize + " bytes");
			bytesLeft = (int) fileSize;
			double divFile = fileSize / maxBufferSize;
			Log.i(TAG, "chunks: " + divFile);
			int chunks = (int) Math.ceil(divFile);
			Log.i(TAG, "roundedChunks: " + chunks);

			imageAdapter.setChunks(chunks);

			BufferedInputStream buf;
			try {
				// The stream is read sequentially across all chunks and closed at the end of
				// connectAndUploadFileChunks; if opening it throws, the task returns 0 and
				// onPostExecute offers a retry.
				buf = new BufferedInputStream(new FileInputStream(mFile));
				Log.i(TAG, "Buffer size: " + buf.available() + " bytes");

				// intento subir el archivo
				result = connectAndUploadFileChunks(maxBufferSize, chunks, buf);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress values arrive on the UI thread; each is stored on the photo so the adapter
			// can redraw that item's bar.
			photo.setUploadPercent(values[0]);
			imageAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		/**
		 * Sends chunk i as its own POST over a fresh connection. Returns 1 when no network is
		 * active, 0 on any send error, and 103, 109 or 110 as soon as a reply contains them.
		 * Otherwise it returns whatever result the last chunk left.
		 */
		protected int connectAndUploadFileChunks(int maxBufferSize, int chunks,
				BufferedInputStream buf) {
			DataInputStream inStream = null;
			HttpURLConnection conn = null;
			
			int fileSize = bytesLeft;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			

			for (int i = 0; i < chunks; i++) {
				// Before sending, progress is the share of chunks already done: chunk index 1 of 3
				// publishes 100 / 3 = 33.
				int percentUpload = (int) this
						.calculateChunkPercentage(chunks, i);
				System.out.println("Update=> " + percentUpload);
				this.publishProgress(percentUpload);
				// A cancelled task leaves the loop and returns the current result; AsyncTask then
				// calls onCancelled instead of onPostExecute.
				if (this.isCancelled()) {
					break;
				}
				
				// Checked before each chunk, so a network loss mid-file stops at the next chunk
				// with 1 and the photo stays at the head of the queue.
				if (!determineConnection()) {
					return 1;
				}

				// Each chunk request gets a fresh 16-character random suffix; the same boundary
				// string goes to the connection factory and into every part delimiter of this
				// request.
				String boundary = "--WebKitFormBoundary"
						+ generateRandomString();
				try {
					conn = DataManager.getInstance()
							.getImagenaPhotoUploadConnection(boundary, maxBufferSize);
					DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

					outputStream.writeBytes(twoHyphens + boundary + lineEnd);

					byte[] bufferInServer;
					// if more bytes are left than fit in one chunk, send a full
					// chunk; otherwise send the rest
					if (bytesLeft > maxBufferSize) {
						bufferInServer = new byte[maxBufferSize];
						int bytesRead = buf.read(bufferInServer, 0, maxBufferSize);
						bytesLeft = bytesLeft - bytesRead;
						// Adds one full chunk's share of the file, computed in integers as
						// maxBufferSize * 100 / fileSize: 307200 * 100 / 700000 = 43 for a
						// 700,000-byte file.
						uploadedPercentage += calculateChunkPercentage(
								fileSize, maxBufferSize);
						imageAdapter.setPercentage(uploadedPercentage);
						this.publishProgress((int) uploadedPercentage);
					} else {
						// The last piece is sized from what the stream still reports as available,
						// and progress jumps straight to 100.
						bufferInServer = new byte[buf.available()];
						int bytesRead = buf.read(bufferInServer, 0, bytesLeft);
						bytesLeft = bytesLeft - bytesRead;
						imageAdapter.setPercentage(100.0);
						this.publishProgress(100);
					}

					String token = app.getSession().getAccessToken();
					String fileName = mFile.getName();
					// The chunk bytes travel as Base64 text inside the form part rather than as
					// raw binary.
					String file = Base64.encodeToString(bufferInServer,
							Base64.DEFAULT);
					String index = "" + i;
					String inChunks = "" + chunks;
					// The checksum is computed from the file path, not the chunk bytes, so every
					// chunk of the photo sends the same value.
					String checksum = ChecksumGenerator
							.generateMD5CheckSum(mFile.getPath());
					String client = "Android";

					sendParameter(outputStream, fileName, "name", boundary,
							lineEnd, twoHyphens);
					sendParameter(outputStream, index, "chunk", boundary,
							lineEnd, twoHyphens);
					sendParameter(outputStream, inChunks, "chunks", boundary,
							lineEnd, twoHyphens);
					sendParameter(outputStream, token, "token", boundary,
							lineEnd, twoHyphens);
					sendParameter(outputStream, checksum, "checksum", boundary,
							lineEnd, twoHyphens);
					sendParameter(outputStream, client, "cliente", boundary,
							lineEnd, twoHyphens);
					// The file part must go last because sendFileParameter also writes the closing
					// boundary of the body.
					sendFileParameter(outputStream, file, "imagen", fileName,
							boundary, lineEnd, twoHyphens);

					Log.i(TAG, "fileBytes: " + bufferInServer.length + " bytes");
					Log.i(TAG, "Chunk Id: " + i);
					Log.i(TAG, "Buffer size: " + buf.available() + " bytes");

					outputStream.flush();
					// Closing the output ends the request body; the reply is then read from the
					// same connection below.
					outputStream.close();

				} catch (MalformedURLException ex) {
					Log.e("Debug", "error: " + ex.getMessage(), ex);
					return 0;
				} catch (SocketTimeoutException e) {
					Log.e("Debug", "error: " + e.getMessage(), e);
					return 0;
				} catch (IOException ioe) {
					Log.e("Debug", "error: " + ioe.getMessage(), ioe);
					return 0;
				} catch (Exception e) {
					// Also a connection that could not be made (null): the chunk was not sent, so
					// the photo stops here with 0, as a lost connection.
					Log.e("Debug", "error: " + e.getMessage(), e);
					return 0;
				}

				try {

					inStream = new DataInputStream(conn.getInputStream());
					
					// Only an OK status parses the reply; other statuses are logged and leave
					// result unchanged.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						Log.i(TAG,
								"Response code for chunk " + i + ": "
										+ conn.getResponseCode());

						responseData = new StringBuilder();

						String str;

						while ((str = inStream.readLine()) != null) {
							Log.i(TAG, "Server Response for chunk: " + i + " " + str);
							responseData.append(str);
						}

						String responsePhoto = responseData.toString();

						if (responsePhoto
								!= null) {

							iResponse = JsonParser.getResultOfPhotoUpload(
									responsePhoto);

							// Success is a parsed reply with a non-zero photo id, which is stored
							// on the photo for the database update in onPostExecute.
							if (iResponse != null
									&& iResponse.getIdPhoto() != 0) {

								result = 200;
								photo.setImagenaId(iResponse.getIdPhoto());
							} else {
								// datos erroneos
								if (responsePhoto.contains(String
										.valueOf(103))) {
									// Codes are found by substring search in the raw reply text,
									// tested in the order 103, 109, 110, 111; 103 also resets the
									// access token held by the application.
									app.resetAccessToken();
									result = 103; // token expirado
									return result;									
								} else if (responsePhoto.contains(String
										.valueOf(109))) {
									result = 109;
									return result;

								} else if (responsePhoto.contains(String
										.valueOf(110))) {
									result = 110;
									return result;
								} else if (responsePhoto.contains(String
										.valueOf(111))) {
									// 111 is recorded without returning, so later chunks are still
									// sent and their replies can overwrite it.
									result = 111;								
								} else {
									// A reply that neither parses to an id nor contains a known
									// code gives 0, which onPostExecute treats like a lost
									// connection.
									result = 0;
								}

								
							}
						}

					} else {
						Log.e(TAG, "ERROR");
						Log.e(TAG,
								"Response code for chunk " + i + ": "
										+ conn.getResponseCode());
						Log.e(TAG, "ERROR");
					}

					inStream.close();

				} catch (IOException ioex) {
					Log.e("Debug", "error: " + ioex.getMessage(), ioex);
				}

				// Each chunk's connection is released before the next chunk opens its own.
				conn.disconnect();
			}

			// Reached after the last chunk or a cancel; the early returns above leave the loop
			// without this close.
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		
		public boolean determineConnection() {

			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// True when a network is connected or still connecting; a null active network means no
			// connection.
			return (activeNetwork != null && activeNetwork
					.isConnectedOrConnecting());
		}

		@Deprecated
		public String[] splitInParts(String s, int partLength) {
			int len = s.length();
			// Number of parts
			int nparts = (len + partLength - 1) / partLength;
			String parts[] = new String[nparts];

			// Break into parts
			int offset = 0;
			int i = 0;
			while (i < nparts) {
				parts[i] = s.substring(offset,
						Math.min(offset + partLength, len));
				offset += partLength;
				i++;
			}

			return parts;
		}

		/**
		 * Writes one text form part: a delimiter line, Content-Disposition with the field name, a
		 * blank line, then the value. An IOException is only printed, so the remaining parts are
		 * still attempted.
		 */
		protected void sendParameter(DataOutputStream outputStream,
				String param, String paramName, String boundary,
				String lineEnd, String twoHyphens) {
			try {

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ paramName + "\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(param + lineEnd);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Like sendParameter but adds the filename and an image/jpg content type, then writes the
		 * closing delimiter that ends the multipart body.
		 */
		protected void sendFileParameter(DataOutputStream outputStream,
				String param, String paramName, String fileName,
				String boundary, String lineEnd, String twoHyphens) {
			try {

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ paramName + "\"; filename=\"" + fileName
								+ "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: image/jpg" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(param + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens
						+ lineEnd);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected double calculateChunkPercentage(int total, int actual) {
			// Integer division happens before widening to double: actual 1 of total 3 gives 33.0,
			// not 33.33.
			return actual * 100 / total;
		}

		protected String generateRandomString() {

			// Boundary suffix: 16 characters drawn uniformly from 26 lowercase letters and 10
			// digits.
			char[] chars = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();
			StringBuilder sb = new StringBuilder();
			Random random = new Random();
			for (int i = 0; i < 16; i++) {
				char c = chars[random.nextInt(chars.length)];
				sb.append(c);
			}
			return sb.toString();

		}

		@Override
		protected void onPostExecute(Integer result) {

			// 200 advances the queue: the head is popped, position grows, and the server id is
			// saved with the photo's row and cart item. The next upload then starts while the
			// queue is not empty.
			if (result == 200) {

				imageAdapter.setProgressBarItem(position, 2);

				if (photoLinkedList != null && photoLinkedList.size() > 0) {	
					
					photoLinkedList.pop();

					position++;
					
					DataManager.getInstance().updatePhotoImagenaIdInDataBase(photo, photo.getRowId(), photo.getCartItem());
					
					if (!photoLinkedList.isEmpty()) {
						Log.i(TAG,"Subiendo=> "+position+" / "+totalPhotos);
						// After the first of 4 photos, position is 1, so the notification shows
						// photo 2 of 4 at calcPercent(2, 4) = 50.
						updateNotif(calcPercent((position+1), totalPhotos), position+1, totalPhotos);
						photoUploadTask = new PhotoUploader();
						photoUploadTask.execute(photoLinkedList.getFirst());
					}
				}
				imageAdapter.notifyDataSetChanged();

			} else if (result == 109 || result == 110
					|| result == 111) {
				// A refused photo is kept for the re-upload dialog, marked with state 3 and
				// skipped; the queue moves on without a notification or database update.
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.transfer_error)+" "+photo.getPhotoName(),
						Toast.LENGTH_SHORT).show();

				if (errorUploadList == null) {
					errorUploadList = new LinkedList<Photo>();
				}

				errorUploadList.add(photo);

				imageAdapter.setProgressBarItem(position, 3);

				if (photoLinkedList != null && photoLinkedList.size() > 0) {
					photoLinkedList.pop();
					position++;

					if (!photoLinkedList.isEmpty()) {
						photoUploadTask = new PhotoUploader();
						photoUploadTask.execute(photoLinkedList.getFirst());
					}

				}

				imageAdapter.notifyDataSetChanged();

			} else if (result == 103) {

				// The drawer label is relabelled here, on the UI thread, not in doInBackground.
				DrawerActivity.changeSessionState(CartUploaderFragment.this);
				// The toast and leaving the screen are posted to run after onPostExecute returns;
				// the queue and position are left as they are.
				new Handler().post(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(getActivity()
										.getApplicationContext(),
								R.string.token_expired, Toast.LENGTH_SHORT)
								.show();

						getFragmentManager().popBackStack();
					}
				});

			} 			
			else if (result == 117) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"Error, no existe el archivo de imagen solicitado, vuelva a subirla",
						Toast.LENGTH_SHORT).show();
				this.cancel(true);
				getFragmentManager().popBackStack();
			} else if (result == 0) { // ERROR 0 SOCKET TIME OUT Y SE DETIENE

				// 0 stops the chain on the current photo: the head is not popped, so Retry starts
				// a new PhotoUploader on the same photo at the same position, while Exit leaves
				// the screen.
				imageAdapter.setProgressBarItem(position, 3);

				Toast.makeText(getActivity().getApplicationContext(),
						R.string.socket_timeout, Toast.LENGTH_SHORT).show();

				mNotificationManager.cancelAll();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.could_not_connect)
						.setCancelable(false)
						.setPositiveButton(R.string.exit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										getFragmentManager().popBackStack();
									}
								})
						.setNegativeButton(R.string.retry,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										photoUploadTask = new PhotoUploader();
										photoUploadTask.execute(photoLinkedList.getFirst());
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else if (result == 1) {
				// 1 means no active network was found before a chunk was sent; it offers the same
				// exit or retry choice without marking the item or clearing the notification.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.could_not_connect)
						.setCancelable(false)
						.setPositiveButton(R.string.exit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										getFragmentManager().popBackStack();
									}
								})
						.setNegativeButton(R.string.retry,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										photoUploadTask = new PhotoUploader();
										photoUploadTask.execute(photoLinkedList.getFirst());
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// Runs after every result and acts only once the queue is empty.
			if (photoLinkedList.isEmpty()) {
					System.out.println("subida terminada");
					// A null error list means no photo was refused in this run, so the cart is
					// submitted straight away.
					if (errorUploadList == null){						
						updateNotifLoadOk();
						new JsonUploader().execute();

					} else if (errorUploadList != null){
						if (errorUploadList.size() > 0){
							updateNotifLoadError(errorUploadList.size());	
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.dialog_error_upld)
							.setCancelable(false)
							.setPositiveButton(R.string.dialog_error_upld_reupld,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											
											mNotificationManager.cancelAll();
											
											// Re-upload round: the refused photos replace
											// photoList, and the error list is emptied but kept
											// non-null. A new loader then rebuilds the queue and
											// adapter from position 0.
											position = 0;
											
											photoList.clear();
											
											for (int i=0; i < errorUploadList.size(); i++){
												photoList.add(errorUploadList.get(i));
											}
											
											errorUploadList.clear();
											
											imageAdapter = new CartUploaderAdapter(getActivity().getApplicationContext(), photoList);
											gridview.setAdapter(imageAdapter);

											cartUploaderTask = new CartUploaderPhotosPageLoader();
											cartUploaderTask.execute();
										}
									})
							.setNegativeButton(R.string.dialog_error_upld_skip,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											
											mNotificationManager.cancelAll();
											// When every photo of the round was refused the screen
											// is left; otherwise the cart is submitted.
											if (errorUploadList.size() == totalPhotos){												
												getFragmentManager().popBackStack();
											} else {
												new JsonUploader().execute();
											}
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							// An empty but non-null list, after a re-upload round with no
							// refusals, counts as success.
							updateNotifLoadOk();
							new JsonUploader().execute();
						}						
					}

				}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		Log.e("onDetach", "====>onDetach");
		// The progress notification is removed whenever the fragment detaches, even with no upload
		// running.
		mNotificationManager.cancelAll();

		// The running upload stops with the screen, so it never reaches a detached fragment.
		if (photoUploadTask != null && (photoUploadTask.getStatus() == AsyncTask.Status.RUNNING || photoUploadTask.getStatus() ==  AsyncTask.Status.PENDING)) {
			cartUploaderTask.cancel(true);
			photoUploadTask.cancel(true);
			position = 0;
		}
	}

	public void onBackPressed(){

		if (isVisible()) {					
			// Disables the up button while this screen handles back; a running or pending upload
			// is cancelled and position reset so a later run starts from the first photo.
			getActivity().getActionBar().setHomeButtonEnabled(false);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
			
			if (photoUploadTask != null && (photoUploadTask.getStatus() == AsyncTask.Status.RUNNING || photoUploadTask.getStatus() == AsyncTask.Status.PENDING)) {
				photoUploadTask.cancel(true);
				CartUploaderFragment.position = 0;
			}
		}

	}


	
	private class JsonUploader extends AsyncTask<Void, Void, Integer> {

		ArrayList<CartSizeItem> cartSizeItemList;

		@Override
		protected Integer doInBackground(Void... params) {

			// Builds the cart from the database, not from the upload queue: every photo of every
			// cart item is tagged with its item name and collected into a new photoList.
			cartSizeItemList = DataManager.getInstance().getCartItemList();
			photoList = new ArrayList<Photo>();

			for (CartSizeItem cartItem : cartSizeItemList) {
				for (Photo photo : cartItem.getPhotoList()) {
					photo.setCartItem(cartItem.getItemName());
					photoList.add(photo);
				}
			}

			// The value from DataManager drives onPostExecute: 0 shows LoginActivity.errorCode,
			// 117 shows a missing-file message, any other value enables the calculate button.
			return DataManager.getInstance()
					.connectAndCreateCartJson(
							app.getSession().getAccessToken(), photoList);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if (result != 0) {
				if (result != 117) {
					btnCalculate.setEnabled(true);
				} else {
					Toast.makeText(
							getActivity()
									.getApplicationContext(),
							"Error, no existe el archivo de imagen solicitado, vuelva a subirla",
							Toast.LENGTH_SHORT).show();
					try {
						this.finalize();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} else if (result == 0) {
				Toast.makeText(
						getActivity()
								.getApplicationContext(),
						LoginActivity.errorCode,
						Toast.LENGTH_SHORT).show();
			}
		}
	}


	

	public class CartUploaderPhotosPageLoader extends
			AsyncTask<Void, Void, ArrayList<Photo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isCancelled()) {
			}

		}

		@Override
		protected ArrayList<Photo> doInBackground(Void... params) {

			// Copies photoList into a fresh queue so popping during upload leaves photoList, and
			// the adapter built from it, intact.
			photoLinkedList = new LinkedList<Photo>();
			
			for (Photo photo : photoList){
				photoLinkedList.add(photo);
			}
			

			return photoList;
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {

			imageAdapter = new CartUploaderAdapter(getActivity().getApplicationContext(), result);

			gridview.setAdapter(imageAdapter);
			
			// One status per queued photo, all 0 before any upload starts.
			ArrayList<Integer> progressBarStatus = new ArrayList<Integer>();
			for (int i=0;i<photoLinkedList.size();i++){
				progressBarStatus.add(i,0);
			}
			imageAdapter.setProgressBarStatus(progressBarStatus);
			imageAdapter.notifyDataSetChanged();

			// Set before the first notification, which uses it as the total.
			totalPhotos = photoLinkedList.size();
			if (totalPhotos > 0){
				imageAdapter.setItemAddedToWebCart();
			}
			
			DataManager.getInstance().setUploadingPhotos(true);
			
			Log.i(TAG,"Subiendo=> "+position+" / "+totalPhotos);
			if (errorUploadList != null){
			}
			// First notification: with 4 photos and position 0 it shows photo 1 of 4 at
			// calcPercent(1, 4) = 25.
			updateNotif(calcPercent((position+1), totalPhotos), position+1, totalPhotos);
			photoUploadTask = new PhotoUploader();
			// LinkedList.getFirst throws NoSuchElementException on an empty list, so this start
			// needs at least one photo.
			photoUploadTask.execute(photoLinkedList.getFirst());

		}

		@Override
		protected void onCancelled() {
			// Runs only when the loader itself was cancelled, and passes the cancel on to a
			// running photo upload.
			if (photoUploadTask != null) {
				if (photoUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
					photoUploadTask.cancel(true);
				}
			}

			super.onCancelled();

		}
	}


	@Override
	public void onComplete(String accessToken) { 
		// Called by the checkout dialog with a token: mListener, set by the button click that
		// opened the dialog, posts the access request, then local cart data is removed.
		mListener.onComplete(accessToken);
		resetCartTablesAndDeleteAllPhotos();
	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onFinish() {
		mDialog.dismiss();
		// Dismisses the checkout dialog and returns to the previous screen by popping the back
		// stack.
		getFragmentManager().popBackStack();
	}


	@Override
	public void onActivityFinish() {
		
		mDialog.dismiss();
		// Closes the dialog before forwarding, so the activity handles the event with no dialog
		// still showing.
		mActivityListener.onActivityFinish();
	}


	@Override
	public void onGoHome() {
		mDialog.dismiss();
		mActivityListener.onGoHome();
	}


	/**
	 * Deletes every cart photo file first and drops both cart tables only if each deletion
	 * succeeded, so a photo that stays on the device keeps its rows. A null or empty cart list
	 * drops the tables directly.
	 */
	public void resetCartTablesAndDeleteAllPhotos() {
		
		boolean allPhotosDeleted = true;
		ArrayList<CartSizeItem> cartSizeItemList = DataManager.getInstance().getCartItemList();
		
		if (cartSizeItemList != null && cartSizeItemList.size() > 0) {
			for (CartSizeItem cartItem : cartSizeItemList) {
				for (Photo photo : cartItem.getPhotoList()) {
					boolean deleted = this.deletePhotoInDeviceFolder(photo);
					if (deleted == false) {
						allPhotosDeleted = false;
						Log.w("CartUploaderFragment", "La photo "+photo.getPhotoName()+" no pudo ser borrada");
					}
				}
			}
		}
		if (allPhotosDeleted) {
			DataManager.getInstance().deleteCartItemTable();
			DataManager.getInstance().deleteCartPhotoTable();
		}
	}


	/**
	 * Interface Class definitions
	 */
	public interface OAuthImagenaAuthenticationListener {

		public void onSuccess();

		public void onFail(String error);

	}
}
