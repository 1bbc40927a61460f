/*
 * Shows the user's Facebook photo albums in a three-column grid and opens a photo grid screen for
 * the album that is tapped. The login button toggles the session. When a login is started,
 * pendingRequest is set. The album loader, started from onActivityCreated or restarted from
 * onActivityResult, fetches albums into the static albumList only while that flag is set and the
 * session is open. The session, album list, selected album, progress dialog and views are static,
 * so the static loader class and later instances of this fragment read the same state. Tapping a
 * cell runs a task that fetches that album's photos and passes the result to PhotoGridActivity.
 */
package com.quavavex.imagena.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.PhotoGridActivity;
import com.quavavex.imagena.adapters.ImageAdapter;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.onAlbumsDataLoaded;
import com.quavavex.imagena.service.HttpConnector;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
/**
 * Clase encargada de mostrar los &aacute;lbmes de fotos del usuario en facebook.
 *
 */
public class FacebookFragment extends Fragment implements onAlbumsDataLoaded {
		private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

		private static final String ARG_SECTION_NUMBER = "section_number";
		
		private static final String TAG = "FacebookFragment";
		static final String PENDING_REQUEST_BUNDLE_KEY = "com.quavavex.imagena.activities:PendingRequest";
		
		/**
		 * Static so the static FacebookAlbumsPageLoader can read it; createSession and
		 * onClickRequest replace it, and every request below uses whichever session is stored
		 * here.
		 */
		private static Session session;
		private Session.StatusCallback statusCallback;
		
		private static ImagenaApplication app;
		
		private UiLifecycleHelper uiHelper;
		
		/**
		 * Gate for both background loads: they return null unless this is true and the session is
		 * open. It is set to true when a login is started, and setPendingRequest changes it from
		 * outside.
		 */
		private static boolean pendingRequest;
		
		LoginButton buttonRequest;
		static GridView gridview;
		private static int mImageSpacing;
		private ImageAdapter imageAdapter;

		static TextView textInstructionsOrLink;
		static TextView textViewResults;
		
		/**
		 * Written by the albums loader and indexed by grid position when a cell is tapped, so the
		 * adapter must be built from this same list for positions to match.
		 */
		private static List<Album> albumList;
		/**
		 * The album chosen in the grid; the photos task replaces it with the copy returned by
		 * getPhotoList.
		 */
		private static Album album;
		
		/**
		 * Shared between onActivityResult and onLoadFinished: whichever runs first creates and
		 * shows it, and onLoadFinished dismisses it.
		 */
		private static ProgressDialog mProgress;
		
		private static GraphUser gUser;
		
		private static Context context;		
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			        // statusCallback is only assigned in onClickRequest, so this helper is built
			        // before that callback exists.
			        uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
			        uiHelper.onCreate(savedInstanceState);
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);

	        app = ((ImagenaApplication)getActivity().getApplication());
	        context = app.getApplicationContext();
	        
	        uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
	        uiHelper.onCreate(savedInstanceState);
	        
	        // Reuses the active session unless there is none or it is closed; see createSession.
	        session = createSession();
	        	        
        	if (session.isOpened()) {
        		textInstructionsOrLink.setText("");
        		
    			getLoaderManager().initLoader(0, null, loaderCallback);
        	} else {
        		textInstructionsOrLink.setText(R.string.no_connection);
        		// A session in this state holds a cached token, so it is reopened without the
        		// login button, and pendingRequest is set so the loader fetches once it is open.
        		if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
        			session.openForRead(new Session.OpenRequest(this.getActivity()));
        			pendingRequest = true;
        			textInstructionsOrLink.setText("");
        		}

        		// With no open session the list is reset to empty, which sends control to the
        		// loader branch below.
        		albumList = new ArrayList<Album>();
    			album = new Album();
        	}
        		
        	textViewResults.setText("");
        	
			mImageSpacing = getResources().getDimensionPixelSize(R.dimen.image_spacing);
			
			// The click position indexes albumList, which is the same list object the loader
			// handed to the adapter.
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					album = albumList.get(position);
					
					new FacebookPhotosPageLoader().execute();
				}
			});
			
			// The loader runs only when no albums are held yet. Otherwise the static list from an
			// earlier load is shown again, with the user that load read before its albums.
			if ((albumList == null) || (albumList.size() == 0)) {
				// initLoader with an id already in use keeps the existing loader instead of
				// creating a new one, so reaching this after the call above does not start a
				// second load.
				getLoaderManager().initLoader(0, null, loaderCallback);
			} else {
				gUser = HttpConnector.getUser();
				textViewResults.setText("Albums de " + gUser.getName());
				
				imageAdapter = new ImageAdapter(getActivity().getApplicationContext(), albumList);
				gridview.setAdapter(imageAdapter);
				imageAdapter.notifyDataSetChanged();

				sizeImagesInGridView();
			}
	    }
	    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
		
			View v = inflater.inflate(R.layout.graph_api_sample, container, false);
			
			buttonRequest = (LoginButton) v.findViewById(R.id.buttonRequest);
			buttonRequest.setFragment(this);
			buttonRequest.setReadPermissions(Arrays.asList("user_photos", "user_status", "source", "{image-data}"));
			buttonRequest.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	onClickRequest();
		        	
					if (gridview == null) {
						gridview = (GridView) v.findViewById(R.id.gridview);
					}
		      	}
		    });
			
			textInstructionsOrLink = (TextView) v.findViewById(R.id.tvSummary);
			textViewResults = (TextView) v.findViewById(R.id.textViewResults);

			// These views are static, so each view creation rebinds them for every instance that
			// reads them.
			gridview = (GridView) v.findViewById(R.id.gridview);
			
			return v;
		}
	    
        public static Fragment newInstance(int sectionNumber) {
			Fragment fragment = new FacebookFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
	    }

        private LoaderManager.LoaderCallbacks<List<Album>> loaderCallback = new LoaderManager.LoaderCallbacks<List<Album>>() {

			@Override
			public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
				return new FacebookAlbumsPageLoader(context);
			}

			@Override
			public void onLoadFinished(Loader<List<Album>> loader, List<Album> items) {
				// A dialog is only created when none exists; if onActivityResult already showed
				// one, that one is reused and dismissed below.
				if (mProgress == null) {
					mProgress = new ProgressDialog(getActivity());
					mProgress.setCancelable(false);
					mProgress.setMessage(getActivity().getResources().getString(R.string.loading_imgs));
					mProgress.show();
				}
				
		       // Null means the loader skipped the fetch (no pending request or session not open)
		       // or the fetch itself returned null.
		       if (items == null) {
		    	   mProgress.dismiss();
		       } else {
		    	   // The name comes from HttpConnector's stored user, as in the cached-list branch
		    	   // of onActivityCreated.
		    	   gUser = HttpConnector.getUser();
		    	   textViewResults.setText("Albums de " + gUser.getName());
		    	   
		    	   imageAdapter = new ImageAdapter(context, items);
		    	   gridview.setAdapter(imageAdapter);
		    	   
		    	   // Registers the layout listener that sets the row height once the grid has a
		    	   // width.
		    	   sizeImagesInGridView();
		    	   
		    	   imageAdapter.notifyDataSetChanged();
		    	   
		    	   Thread th = new Thread(new Runnable() {
						
						@Override
						public void run() {
							mProgress.dismiss();
						}
					});

		    	   // The runnable is called with run(), not started, so it executes on this
		    	   // thread: the dialog is dismissed after a 500 ms pause that holds the thread.
		    	   try {
						Thread.sleep(500);
						
						th.run();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
		       }
			}

			@Override
			public void onLoaderReset(Loader<List<Album>> arg0) {
			}
        	
        };
        
	    // API Session handlers - Login/Logout
		/**
		 * Método para crear la sesión para log-in en FacebookFragment, aprovisionando la consulta de información.
		 * @return la sesión creada
		 */
		private Session createSession() {
			Session activeSession = Session.getActiveSession();
			// A closed session cannot be reopened, so a new one is built with the app id and made
			// the active session for the SDK.
			if (activeSession == null || activeSession.getState().isClosed()) {
			    activeSession = new Session.Builder(getActivity().getApplicationContext())
			    					.setApplicationId(APP_ID)
			    					.build();
			    Session.setActiveSession(activeSession);
			}
			
		    return activeSession;
		}

	    public static void setPendingRequest(boolean pending) {
			pendingRequest = pending;
		}
	    
		@Override
		public void onResume() {
		    super.onResume();

			// For scenarios where the main activity is launched and user session is not null, the session state change notification
			// may not be triggered. Trigger it if it's open/closed.
		    Session session = Session.getActiveSession();
		    if (session != null &&
		           (session.isOpened() || session.isClosed()) ) {
		        onSessionStateChange(session, session.getState(), null);
		        
		    }

		    uiHelper.onResume();
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// session.onActivityResult returns true only when the result belongs to this session's
			// login flow; other results are ignored here.
			if (session.onActivityResult(getActivity(), requestCode, resultCode, data)) {
				// Runs after the login screen returns with the session open: the grid is bound to
				// the current list (empty if onActivityCreated reset it) while the loader runs
				// again.
				if (pendingRequest && session.getState().isOpened()) {
					mProgress = new ProgressDialog(getActivity());
					mProgress.setCancelable(false);
					mProgress.setMessage(getActivity().getResources().getString(R.string.loading_imgs));
					mProgress.show();
					
   				    imageAdapter = new ImageAdapter(getActivity().getApplicationContext(), albumList);
				    FacebookFragment.gridview.setAdapter(imageAdapter);
				    // A load that ran before the session opened found nothing: load again now.
				    getLoaderManager().restartLoader(0, null, loaderCallback);

				}
			}
		}
		
		@Override
		public void onPause() {
		    super.onPause();
		    
		    uiHelper.onPause();
		}
		
		@Override
		public void onDestroy() {
		    super.onDestroy();
		    
		    uiHelper.onDestroy();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
		    super.onSaveInstanceState(outState);
		    Session session = Session.getActiveSession();
		    Session.saveSession(session, outState);
	        uiHelper.onSaveInstanceState(outState);
		}
	    

		/**
		 * Método para obtener la sesión activa.
		 * @return la sesión actual
		 */
		public Session getSession() {
			return session;
		}
		

		private void onSessionStateChange(Session session, SessionState state, Exception exception) {
			
			if (state.isOpened()) {
				Log.i(TAG, "Logged in with Facebook...");
			} else if (state.isClosed()) {
				Log.i(TAG, "Logged out with Facebook...");
			}
		}
		
		// ***** End API Session handlers - Login/Logout *****
		

		// ***** API request button handler *****
		private void onClickRequest() {
			Exception exception = null;
			
			// The button toggles: an open session is closed and its token cleared; otherwise a
			// login is started.
			if (session.isOpened()) {
				session.closeAndClearTokenInformation();
				// Removes the callback stored by the previous login so it no longer fires for this
				// session.
				session.removeCallback(statusCallback);
				textInstructionsOrLink.setText(R.string.no_connection);
				textViewResults.setText("");
				
				// Clearing the adapter empties the grid; albumList itself is kept.
				gridview.setAdapter(null);
				
				if (imageAdapter != null) {
					imageAdapter.notifyDataSetChanged();
				}
			} else {
				// A closed session cannot be reopened, so a new active session replaces it before
				// openForRead.
				if (session.isClosed()) {
					session = createSession();
				}
				
			    Session.StatusCallback callback = new Session.StatusCallback() {
					
					@Override
					public void call(Session session, SessionState state, Exception exception) {
												
						// A failed login shows the error and calls createSession, which builds a
						// fresh session if this one ended closed; the result is not stored in the
						// field.
						if (exception != null) {
				            new AlertDialog.Builder(getActivity())
				                .setTitle(R.string.login_failed_dialog_title)
				                .setMessage(exception.getMessage())
				                .setPositiveButton(R.string.ok_button, null)
				                .show();
							
							createSession();
						}
					}
				};
				
				// Set before opening so the loaders fetch once the session reaches the open state.
				pendingRequest = true;
				
				// Kept so a later logout can remove it from the session.
				statusCallback = callback;
				session.openForRead(new Session.OpenRequest(this.getActivity())
										.setPermissions("user_photos", "user_status")
										.setCallback(callback));
				
				textInstructionsOrLink.setText("");
				if (gUser != null) {
					textViewResults.setText("Albums de " + gUser.getName());
				}
			}

			// The local exception is always null here, so this only logs the current state.
			onSessionStateChange(session, session.getState(), exception);
		}
		// ***** End API request button handler *****
		
		// ***** Async tasks *****
		/**
		 * Clase encargada de realizar el llamado asíncrono para la consulta de los fotos del álbum y posterior apertura
		 * del activity para mostrarlas.
		 *
		 */
		public class FacebookPhotosPageLoader extends AsyncTask<Void, Void, Album> {
            @Override
            protected void onPreExecute() {
            	super.onPreExecute();
            }
            
            @Override
            protected Album doInBackground(Void... params) {
            	Album response = null;

            	// Returns null when no login is pending or the session is not open; onPostExecute
            	// still starts the activity with that null extra.
            	if (pendingRequest && session.getState().isOpened()) {
            		// Replaces the shared selected album with the one holding its photo list.
            		album = DataManager.getInstance().getPhotoList(session, album);
            		response = album;
            	}
            	
            	return response;
		    }

            @Override
            protected void onPostExecute(Album response) {
        	    super.onPostExecute(response);
                
                Intent i = new Intent(getActivity().getApplicationContext(), PhotoGridActivity.class);
                
                i.putExtra("facebook", response);
                
        		startActivity(i);
        	}

		}
		
		/**
		 * Clase interna encargada de realizar el llamado asíncrono al full dataset query luego de haberse autorizado
		 * el usuario para hacer uso de su información en facebook.
		 *
		 */
		public static class FacebookAlbumsPageLoader extends AsyncTaskLoader<List<Album>> {
			public FacebookAlbumsPageLoader(Context context) {
				super(context);
			}
			
            @Override
            public List<Album> loadInBackground() {
            	List<Album> response = null;

            	// Reads the static session and pendingRequest, since this static class has no
            	// fragment instance. The result is also stored in the static albumList for the
            	// click handler and for later restores.
            	if (pendingRequest && session.getState().isOpened()) {
            		albumList = DataManager.getInstance().getAlbumList(session);
            		response = albumList;
            	}

            	return response;
		    }
            
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh fetch each time the loader starts, since no result is cached
                // here.
                forceLoad();
            }

    		@Override
    		protected void onStopLoading() {
    			super.onStopLoading();
    		}
		}
		// ***** End Async tasks *****

        // ***** API helpers *****
		/**
		 * Método para definir el tamaño de las imágenes en el gridview.
		 */
        public void sizeImagesInGridView() {
			// Each call adds another listener, and each listener runs on every layout pass, so the
			// row height follows width changes. Example: a 720 px grid with 8 px spacing gives 720
			// / 3 - 8 = 232 px.
			gridview.getViewTreeObserver().addOnGlobalLayoutListener(
				    new ViewTreeObserver.OnGlobalLayoutListener() {
				        public void onGlobalLayout() {
				        	int numColumns = 3;
				        	int columnWidth = (gridview.getWidth() / numColumns) - mImageSpacing;
				        	
				        	imageAdapter.setItemHeight(columnWidth);
				        }
				    });
		}
		// ***** End API helpers *****

        
        // ***** Own API for fragments handling *****
		@Override
		public ArrayList<Album> onFragmentAlbumsDataLoaded(boolean result) {
			ArrayList<Album> response = null;

			// A true result fetches the list synchronously on the calling thread with the current
			// session; false shows a toast and returns null.
			if (result) {
				response = DataManager.getInstance().getAlbumList(session);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), "No se pudo traer la información requerida. Intentelo más tarde", Toast.LENGTH_LONG).show();
			}

			return response;
		}
        // ***** End Own API for fragments handling *****
}
