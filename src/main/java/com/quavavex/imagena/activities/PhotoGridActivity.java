/*
 * Shows an album's photos as a three-column grid of square thumbnails and lets the user add the
 * selected ones to the shopping cart under a print product chosen from a spinner. The photos come
 * from a device folder through DataManager or from an Album passed in the intent extras. The
 * product list comes from DataManager's copy list. Selections live in PhotoImageAdapter's static
 * cart item list. The add action starts one PhotoPageLoader per unsaved cart item, which copies or
 * re-encodes the photos into a CartFolder directory in the background. Its onPostExecute then
 * writes the item and its photos to the database, disables the add action and clears the grid
 * selection.
 */
package com.quavavex.imagena.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.adapters.PhotoImageAdapter;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.datamanager.DataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Muestra el conjunto de miniaturas de las fotos de un album, disponibles para ser agregadas al carrito de compras de la tienda
 * que se haya seleccionado.
 *
 */
@SuppressLint("NewApi")
public class PhotoGridActivity extends Activity implements AdapterView.OnItemSelectedListener
{
	   /**
	    * Log tag taken from the runtime class name of the activity's fragment manager, evaluated
	    * when the instance is constructed.
	    */
	   private final String TAG = getFragmentManager().getClass().getName();
	   /**
	    * Static so the anonymous layout listener can read the grid's width on each layout pass.
	    */
	   private static GridView gridview;
	   private ProgressDialog mProgress;
	   private PhotoImageAdapter imageAdapter;
	   /**
	    * Filled once in onCreate; onActivityResult indexes it by the grid position returned from
	    * the editing screen.
	    */
	   private ArrayList<Photo> photoList;
	   /**
	    * Count parsed from the adapter's selected-items text after a save, and reset to 0 when the
	    * loader finishes.
	    */
	   private int selectedItems;
	   /**
	    * Photo currently handled by doInBackground, reassigned for each processed photo of the
	    * cart item.
	    */
	   static Photo photo; 	   
	   private static int mImageSpacing;
	   /**
	    * Destination directory chosen in onMenuItemSelected; PhotoPageLoader creates its temp
	    * files here, so it must be set before a loader starts.
	    */
	   protected File mFileTemp;
	   /**
	    * Prefix of every copied file, which createTempFile turns into names like
	    * cart_<random>.jpg.
	    */
	   public static final String TEMP_PHOTO_FILE_NAME = "cart";
	   public static final String TEMP_FOLDER_NAME = "CartFolder";
	   /**
	    * Last end-of-list value already logged, so the scroll listener logs each distinct end
	    * position once.
	    */
	   private int preLast;
	   
	   /**
	    * Spinner positions map one to one onto this list's indices.
	    */
	   private ArrayList<ProductoCopia> copiaList;
	   public static ArrayList<String> spinnerItems;
	   /**
	    * Name and id of the chosen product; they default to the first product and change in
	    * onItemSelected.
	    */
	   public static String actualSpinnerItem;
	   public static int actualSpinnerId;
	   /**
	    * Captured in onCreateOptionsMenu so onPostExecute can find and disable the add action.
	    */
	   public static Menu photoGridMenu;
	   
	   
	   @Override
	   protected void onCreate(Bundle savedInstanceState) 
	   {
	      super.onCreate(savedInstanceState);
	      
	      getActionBar().setDisplayHomeAsUpEnabled(true);
	      setContentView(R.layout.activity_photo_grid);

	      
	      Intent intent = getIntent();
	      Bundle extras = intent.getExtras();
	      	      
	      // The extras decide the photo source: a folder name under "carpeta", or an Album under
	      // "facebook" or "instagram". The keys are tested in that order, so the first one present
	      // wins.
	      if(extras.containsKey("carpeta"))
	      {
	    	  String nombrecarpeta = (String) extras.get("carpeta");
	    	  photoList = DataManager.getInstance().getPhotoListFromDeviceAlbum(nombrecarpeta, this); 
	      }
	      else if(extras.containsKey("facebook"))
	      {
	    		Album album = (Album) extras.get("facebook");
	    		photoList = album.getPhotoList();
	      }
	      else if(extras.containsKey("instagram"))
	      {
	    		Album album = (Album) extras.get("instagram");
	    		photoList = album.getPhotoList();
	      }
	      
	      // Resets every photo's selection, crop, saved, pending-update, amount and id state, so
	      // nothing from an earlier use of these objects carries into this grid.
	      for(Photo ph : photoList)
	      {
	    	  ph.setSelected(false);
	    	  ph.setCropped(false);
	    	  ph.setSavedInFile(false);
	    	  ph.setToUpdate(false);
	    	  ph.setAmount(0);
	    	  ph.setImagenaId(0l);
	      }
	      
	      
	      copiaList = DataManager.getInstance().getCopiasList(this);

	      // The spinner and hint toast are set up only when at least one product exists; the first
	      // product becomes the default choice and the screen title.
	      if(copiaList!=null && copiaList.size()>0)
	    		    	  
	      {
	    	  	spinnerItems = new ArrayList<String>();
	    	  	actualSpinnerItem = copiaList.get(0).getNombre();
	    	  	actualSpinnerId = copiaList.get(0).getId();
	    	  	Spinner spinner = (Spinner) findViewById(R.id.spinner1);

	    		if (copiaList != null)
	    		{
	    			for (ProductoCopia copia : copiaList) {
	    				spinnerItems.add(copia.getNombre());
	    			}
	    			setTitle(spinnerItems.get(0));
	    		}
	    		
	    		// Names are added in copiaList order, so a spinner position also indexes
	    		// copiaList.
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_rows, R.id.row_textview, spinnerItems);
	    		spinner.setAdapter(adapter);
	    		spinner.setOnItemSelectedListener(this);
	    		
	    		// Personalizar Toast
	    		Toast toast = Toast.makeText(getApplicationContext(), R.string.to_edit_photo, Toast.LENGTH_LONG);
	    		// Places the hint near the top of the screen, 75 pixels below the edge.
	    		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 75);
	    		toast.show();
	      }
	      
	      // Conjunto de imagenes contenidas en un album
	      imageAdapter = new PhotoImageAdapter(this, photoList);


	      mImageSpacing = getResources().getDimensionPixelSize(R.dimen.image_spacing);
	      gridview = (GridView) findViewById(R.id.gridview);
	      gridview.setAdapter(imageAdapter);
	      // Runs on every layout pass, so the cell size follows rotation and resizing.
	      gridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	      {
	          @Override
	          public void onGlobalLayout() {
	              final int numColumns = 3;
	              // For example, a 1080 px wide grid with 8 px spacing gives 1080 / 3 - 8 = 352,
	              // used as the item height so the cells are square.
	              int columnWidth = (gridview.getWidth() / numColumns) - mImageSpacing;
	              imageAdapter.setItemHeight(columnWidth);
	          }
	      });    
	      
	      gridview.setLongClickable(true);
	      
	    // Registrar cuando se alcanza el final del scroll
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
		
			 public void onScrollStateChanged(AbsListView view, int scrollState) {
			 }

			 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			 // For example, with firstVisibleItem 27, 3 visible and 30 in total, lastInScreen is
			 // 30 and equals the total, so it is logged once. preLast then blocks repeats until
			 // the count changes. This only logs and loads nothing more.
			 int lastInScreen = firstVisibleItem + visibleItemCount;
			 if((lastInScreen == totalItemCount) && (preLast != lastInScreen)){ //to avoid multiple calls for last item
			 Log.d(TAG +" last item", "Last " + lastInScreen); 
			 preLast = lastInScreen;
			
			 }
			}
		});      
	   }
	   
	   @Override
	   public boolean onCreateOptionsMenu(Menu menu)
	   {
		    getMenuInflater().inflate(R.menu.photo_grid, menu);
		    
		    // Stored for the background loader, which looks up the add action after saving.
		    photoGridMenu = menu;
		    
		    for(int i=0; i<menu.size(); i++)
		       {
		    	MenuItem item = menu.getItem(i);
		          SpannableString s = new SpannableString(menu.getItem(i).getTitle());
		          // Recolours each title with the menu_item colour through a span over the whole
		          // text.
		          s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.menu_item)), 0, s.length(), 0);
		          item.setTitle(s);   
		       }
	        
		   return super.onCreateOptionsMenu(menu);
	   }	   	   
	   
	  

	   /**
	    * Agregar las imagenes seleccionadas al carrito de compras. Estas se almacenan en la carpeta CartFolder del almacenamiento 
	    * externo o, si no esta disponible, de la memoria interna del dispositivo mobil
	    */
   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) 
   {
      // Returned as the handled result; it is false for an unknown item or when nothing is
      // selected.
      boolean flag = true;
      float memory;
      // Espacio libre minimo en MB para guardar las fotos
      float minFreeSpace = 128.0F;
      
      switch (item.getItemId()) 
      {
         case R.id.add:
            // Saving proceeds only when the adapter's static cart list exists and at least one
            // photo is selected.
            if(PhotoImageAdapter.adapterCartSizeItemList!=null && imageAdapter.getIntSelectedItems()!=0) 
            {  
               // Each cart item not yet saved gets its own loader, so one tap can start several
               // background tasks.
               for(CartSizeItem cartItem : PhotoImageAdapter.adapterCartSizeItemList)
               {
                  if(!cartItem.isSavedInFile()) 
                  {
                     String state = Environment.getExternalStorageState();
                     // Falls back to the app's internal files directory when external storage is
                     // not mounted or is read-only.
                     if(!Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                     {
                        mFileTemp = new File(getBaseContext().getFilesDir() + File.separator + TEMP_FOLDER_NAME);
                        
                        mFileTemp.mkdirs();
                        
                        // Recuperar el espacio libre disponible en el sistema de archivos
                        memory = mFileTemp.getFreeSpace() / 1024 / 1024;
                        
                        // Mostrar el espacio libre disponible en la memoria interna
                        Toast.makeText(this, "Espacio libre en memoria interna: " + memory, Toast.LENGTH_SHORT).show();
                        
                        // With 128 MB or less free, the item is silently skipped; only the
                        // free-space toast is shown.
                        if(memory > minFreeSpace)
                           saveSelectedPhotosInDeviceFolder(cartItem);
                        
                     }
                     else
                     {
                        // checkFolderExists always returns a File, so this branch always runs; the
                        // assignment also sets the loader's destination.
                        if((mFileTemp = checkFolderExists())!=null) 
                        {
                           try
                           {
                              // Free space is measured on the external storage root, not on the
                              // app folder itself.
                              memory = (Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024);
                              if(memory > minFreeSpace)
                                 saveSelectedPhotosInDeviceFolder(cartItem);
                           }
                           catch (Exception e) 
                           {
                              e.printStackTrace();
                           }
                        }
                     }
                  }
              }
               // Runs right after the loaders are started, before any of them finishes;
               // onPostExecute refreshes the grid again when done.
               imageAdapter.notifyDataSetChanged();  //Update grid view not showing selected images
            }
            else 
            {
               Toast.makeText(this, R.string.have_selected_no_photo, Toast.LENGTH_SHORT).show();
               flag = false;
            }
            break;

         case R.id.cart:
            Intent intent = new Intent(PhotoGridActivity.this, CartPreviewActivity.class);
            startActivity(intent);   
            break;
            
         case android.R.id.home:
            finish();
             break;

         default:
             flag = false;
             break;
      }
      return flag;
   }

   /**
    * Verificar la existencia de la carpeta destino donde se almacenan las fotos
    */
   private File checkFolderExists() 
   {
      // Uses the app-specific directory on external storage.
      File folder = new File(getExternalFilesDir(null), TEMP_FOLDER_NAME);

      // mkdirs also returns false when the folder already exists, so this error is logged on every
      // call after the first.
      if (!folder.mkdirs()) 
         Log.e(TAG, "Error, La carpeta no pudo ser creada");
      
      return folder;
   }

   /**
    * Copiar las fotos seleccionadas del album en la carpeta destino. Copia una por una todas las fotos contenidas en la PhotoArrayList 
    * de un item del carrito de compras
    */
   private void saveSelectedPhotosInDeviceFolder(CartSizeItem cartItem) 
   {
      // Returns at once; the files are written later on the AsyncTask's background thread.
      new PhotoPageLoader().execute(cartItem);
   }
   
   /**
    * Cada vez que se estan agregando fotos seleccionadas al carrito de compras, contar el numero de fotos agregadas y ejecutar accion
    * de deshabilitar el boton.
    */
   public void countSelectedPhotosAndDisableAddButton(MenuItem item)
   {
	   // Only the first cart item's photo amount decides the message: more than one shows a count
	   // parsed from the adapter, exactly one shows the singular text, and zero shows nothing.
	   if(PhotoImageAdapter.adapterCartSizeItemList.get(0).getPhotosAmount()>1)
	   {
	      this.selectedItems = Integer.parseInt(imageAdapter.getSelectedItems());
	      Toast.makeText(this, "Se han agregado " + selectedItems + " fotos", Toast.LENGTH_SHORT).show();
	   }
	   else if(PhotoImageAdapter.adapterCartSizeItemList.get(0).getPhotosAmount()==1)
	      Toast.makeText(this, R.string.have_added_one_photo, Toast.LENGTH_SHORT).show();
	   
	   // The passed item comes from the photoGridMenu lookup in onPostExecute.
	   item.setEnabled(false);	   
   }
   
   /**
    * Saves one cart item's photos into mFileTemp off the main thread behind a non-cancelable
    * progress dialog. It then records the item and its photos in the database on the main thread.
    */
   public class PhotoPageLoader extends AsyncTask<CartSizeItem, Void, Bitmap> 
   {
         CartSizeItem cartItem;
         Bitmap bitmap;
         /**
          * Number of photos inserted into the database by this loader run only.
          */
         int totalAmount = 0;

      /* (non-Javadoc)
       * @see android.os.AsyncTask#onPreExecute()
       */
      @Override
      protected void onPreExecute() 
      {
         super.onPreExecute();
         
         // Created on the UI thread and dismissed at the end of onPostExecute.
         mProgress = new ProgressDialog(PhotoGridActivity.this);
         mProgress.setCancelable(false);
         mProgress.setMessage("Guardando imágenes...");
         mProgress.show();
      }

      /* (non-Javadoc)
       * @see android.os.AsyncTask#doInBackground(Params[])
       */
      @SuppressWarnings("resource")
      @Override
      protected Bitmap doInBackground(CartSizeItem... params) 
      {
         File photoToUpload = null;
         cartItem = params[0];
         // An item already in the database under the same name is marked saved, so onPostExecute
         // updates it instead of inserting a new one.
         if(DataManager.getInstance().getCartItemIfExist(cartItem.getItemName()))
            cartItem.setSavedInFile(true);
         
         ArrayList<Photo> onePhotoList = cartItem.getPhotoList();
         
         for(Photo onePhoto : onePhotoList)
         {
            // Only photos without an in-memory bitmap that are not yet saved are processed; the
            // others keep their flags and are not inserted again.
            if(onePhoto.getBitmap()==null && !onePhoto.isSavedInFile()) 
            {
               photo = onePhoto;
               
               // Cropped photos are re-encoded from DataManager's temp crop bitmap as a
               // quality-100 JPEG, and then the crop file at the photo's old path is deleted.
               if(photo.isCropped()) 
            	   { //Para obtener la imagen de la memoria devuelta por el activity
                  bitmap = DataManager.getInstance().getTempCroppedPhoto(photo);
                  try
                  {
                     photoToUpload = File.createTempFile(TEMP_PHOTO_FILE_NAME + "_", ".jpg", mFileTemp);
                     OutputStream cropOut = new FileOutputStream(photoToUpload);
                     bitmap.compress(Bitmap.CompressFormat.JPEG, 100, cropOut);
                     cropOut.close();
                  }
                  catch (IOException e)
                  {
                     Log.e(TAG, "Error, El archivo temporal no pudo ser creado", e);
                  }
                  // The crop's path must be read here, before it is replaced by the new file's
                  // path.
                  String temp = photo.getPath();
                  if(photo.isCropped()==true)
                  {
                	  boolean deleted = deleteTempCroppedPhoto(temp);
                     
                     if(deleted)
	                     Log.i(TAG, "El archivo " + temp + " ha sido eliminado");
 	                  
                  }
               }
               else
               {
        	      // Remote sources (http or https) are downloaded through DataManager and
        	      // re-encoded.
        	      if(photo.getSource().startsWith("http"))
        	      {
        	    	  bitmap = DataManager.getInstance().getPhotoBitmap(photo);
        	    	  // A failed download leaves the photo out of the cart.
        	    	  if(bitmap == null)
        	    	  {
        	    		  onePhoto.setToUpdate(false);
        	    		  continue;
        	    	  }

        	    	  try 
        	          {
        	    		  photoToUpload = File.createTempFile(TEMP_PHOTO_FILE_NAME + "_", ".jpg", mFileTemp);
        	    	  } 
        	          catch (IOException e) 
        	          {
        	              Log.e(TAG, "Error, El archivo temporal no pudo ser creado", e);
        	              e.printStackTrace();
        	          }

        	    	  OutputStream fOut = null;
        	          if(photoToUpload!=null)
        	          {
        	              try 
        	              {
        	                  fOut = new FileOutputStream(photoToUpload);
        	              } 
        	              catch (FileNotFoundException e) 
        	              {
        	                  Log.e(TAG, "Error, El archivo temporal no pudo ser encontrado ó el flujo de salida se encuentra en null", e);
        	                  e.printStackTrace();
        	              }
        	          }
        	        
        	          if(fOut!=null)
        	          {
        	        	  // The file is handed to the media scanner only when compression
        	        	  // succeeds; the stream is also flushed and closed only then.
        	        	  boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut); 
        	        	  if(result)
        	        	  {
        	        		    MediaScannerConnection.scanFile(getApplicationContext(),
        	        		                new String[] {photoToUpload.toString()},
        	        		                null,
        	        		                new MediaScannerConnection.OnScanCompletedListener()
        	        		        		{
        	        		                    @Override
        	        		                    public void onScanCompleted(String path, Uri uri)
        	        		                    {
        	        		                        Log.i(TAG + " Storage", "Scanned " + path + ":");
        	        		                        Log.i(TAG + " Storage", "-> uri=" + uri);
        	        		                        
        	        		                        if(onePhoto.getSource().startsWith("http"))
        	        		                        {
        	        		                        	String uriPath = uri.getPath();
        	        		                        	String[] segments = uriPath.split("/");
        	        		                        	String lastSegment = segments[segments.length-1];
        	
        	        		                        	onePhoto.setId(Long.parseLong(lastSegment));
        	        		                        }
        	        		                    }
        	        		                });
        	        		    
	        	        	  
        	        		  try 
        	        		  {
        	        			  fOut.flush();
        	                      fOut.close();
        	                  } 
        	        		  catch (IOException e) 
        	        		  {
        	                      Log.e(TAG, "Error, El flujo de salida no pudo ser borrado o cerrado", e);
        	                      e.printStackTrace();
        	                  }
        	        	  }
        	          }        	
        	      }
                  else 
                  {
                	  // Local sources are copied byte for byte from the uri's path with
                	  // commons-io, without re-encoding.
                	  Uri uri = Uri.parse(photo.getSource());        	        
                	  
                	  String uriPath = uri.getPath();
                	  String[] segments = uriPath.split("/");
                	  String folderName = segments[segments.length-2];
                	  String fileName = segments[segments.length-1];
	
                	  File sourceFile = new File(uri.getPath());
                	  try 
	                  {
                		  photoToUpload = File.createTempFile(TEMP_PHOTO_FILE_NAME + "_", ".jpg", mFileTemp);
                		  FileUtils.copyFile(sourceFile, photoToUpload);
                          
                      }
	                  catch (IOException e) 
	                  {
	                      Log.e(TAG, "Error, El archivo temporal no pudo ser creado", e);
	                      e.printStackTrace();
	                      // A photo that could not be copied stays out of the cart.
	                      onePhoto.setToUpdate(false);
	                      continue;
	                  }
	        	        	  
                  }
        	   }

               
	          // A photo reaching here points at its new file and is flagged for update, which is
	          // what insertPhotosInDatabase selects.
	          onePhoto.setSavedInFile(true);
	          onePhoto.setPath(photoToUpload.getPath());
	          onePhoto.setPhotoName(photoToUpload.getName());
	          // photo refers to the same object as onePhoto, so this keeps the photo's own id.
	          onePhoto.setId(photo.getId());
	          onePhoto.setToUpdate(true);
               
            } 
         }
         // Holds the last bitmap decoded or downloaded, or null; onPostExecute only passes it to
         // super.
         return bitmap;
      }

      /* (non-Javadoc)
       * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
       */
      @Override
      protected void onPostExecute(Bitmap bitmap) 
      {
         super.onPostExecute(bitmap);
         
         // For an existing item, the new photos are inserted and the stored amount is set to this
         // run's count; for example, two new photos give an amount of 2.
         if(DataManager.getInstance().getCartItemIfExist(cartItem.getItemName()))
         {
            insertPhotosInDatabase();
            String itemName = cartItem.getItemName();
            cartItem.setPhotosAmount(totalAmount);
            DataManager.getInstance().updateCartItemPhotosAmountInDataBase(cartItem, itemName, totalAmount);
            cartItem.setSavedInFile(true);
         }
         
         // A new item is inserted before its photos, which are stored under its name. It is
         // deleted again when none of them were inserted.
         if(!cartItem.isSavedInFile()) 
         {
            DataManager.getInstance().insertCartItemInDataBase(cartItem);
            insertPhotosInDatabase();
            // A new item none of whose photos could be saved is not kept.
            if(totalAmount == 0)
               DataManager.getInstance().deleteCartItem(cartItem.getItemName());
         }
         
         MenuItem menuItemAdd = null;
         // Finds the add action among the captured menu's items by id.
         for (int i = 0; i < photoGridMenu.size(); i++)
         {
        	 if (photoGridMenu.getItem(i).getItemId() == R.id.add)
        	 {
        		  menuItemAdd = photoGridMenu.getItem(i);
        	 }
         }
         
         countSelectedPhotosAndDisableAddButton(menuItemAdd);
         // Marks the item saved so a later add tap skips it.
         cartItem.setSavedInFile(true);
         imageAdapter.setAllSelectedChecksToFalse();
         imageAdapter.notifyDataSetChanged();
         mProgress.dismiss();
         selectedItems = 0;
      }
      
      /**
       * Inserta en la base de datos las fotos del item del carrito pendientes de actualizar y cuenta cuantas se han insertado.
       */
      public void insertPhotosInDatabase()
      {
         // Clearing the update flag keeps a second call from inserting the same photos again.
         ArrayList<Photo> photoList = cartItem.getPhotoList();
         for(Photo p : photoList)
         {
               if(p.isToUpdate()) 
               {
                  DataManager.getInstance().insertPhotoInDataBase(p, cartItem.getItemName());
                  totalAmount++;
                  p.setToUpdate(false);                  
               }
         }
      }
   } 
   
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
	      // The same position indexes spinnerItems and copiaList.
	      setTitle(spinnerItems.get(position));
	      actualSpinnerItem = spinnerItems.get(position);
	      actualSpinnerId = copiaList.get(position).getId();
	      
	      // With existing cart items, the selected photos take the new product id and the last
	      // cart item is replaced by one named after the new product; otherwise the adapter's
	      // selected list is emptied.
	      if(PhotoImageAdapter.adapterCartSizeItemList.size()>0) 
	      {
	    	  imageAdapter.updateSizeSelectedItems(actualSpinnerId);
	         CartSizeItem cartItem = new CartSizeItem();
	         cartItem.setItemName(actualSpinnerItem); 
	         imageAdapter.deleteCartItem(PhotoImageAdapter.adapterCartSizeItemList.get(PhotoImageAdapter.adapterCartSizeItemList.size()-1));           
	         imageAdapter.createOrUpdateCartItem(cartItem);            
	         imageAdapter.notifyDataSetChanged();
	      }
	      else
	      {
	    	  imageAdapter.setEmptySelectedPhotoList(); 
	      } 			
	}
	   

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{	
	   
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Only successful results are used; the flag is whether the croppedPhotoFlag key is
	    // present, not its value.
	    if(resultCode == Activity.RESULT_OK) 
		{
		    boolean croppedPhotoFlag = data.getExtras().containsKey("croppedPhotoFlag");
		    String photoPath = data.getExtras().getString("savedFilePath");
		    
		    if(croppedPhotoFlag)
		    {
		       int position = data.getExtras().getInt("position");
		       // The photo at the returned grid position is marked cropped and its path points at
		       // the saved crop, which the loader later re-encodes and deletes.
		       photoList.get(position).setCropped(croppedPhotoFlag);
		       photoList.get(position).setPath(photoPath);
		       imageAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public boolean deleteTempCroppedPhoto(String temp)
	{
		String state = Environment.getExternalStorageState();
        boolean deleted = false;
		
		// Deletion is attempted only when external storage is mounted writable; otherwise false is
		// returned without trying.
		if(Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
           File imageToDelete = new File(temp);
           deleted = imageToDelete.delete();
        }
		
		return deleted;
	}
	
}
