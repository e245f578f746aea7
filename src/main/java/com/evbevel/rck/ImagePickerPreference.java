/*
 * Stores a chosen image file name from the app's external files directory. The dialog lists the
 * matching files with thumbnails. The constructor reads the dialogTitle and fileExtensions
 * attributes and resolves the directory path with a trailing slash. Each time the dialog is built,
 * onPrepareDialogBuilder lists the files anew. With no directory it shows an unsupported message;
 * with no matching files it offers to copy the folder path; otherwise it shows a list backed by
 * FileItemAdapter. Every choice, reset or cancel path updates value and then calls the change
 * listener, summary and persistence in that order. An empty value shows the not-specified text as
 * the summary.
 */
package com.evbevel.rck;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;

public class ImagePickerPreference extends DialogPreference {

	/**
	 * Pipe-separated extensions that are inserted into a regex alternation when listing files.
	 */
	private String fileExtensions;
	/**
	 * The chosen file name, without the directory; an empty string means nothing is chosen.
	 */
	private String value;
	private String dialogTitle;
	private String externalDirPath;
	private String fileNames[];
	File externalDir;
	private String notSpecified;
	private Resources resources;
	/**
	 * Bitmaps in the same order as fileNames; cleared each time the dialog is built.
	 */
	private Bitmap[] thumbnails;
	
	public ImagePickerPreference(Context context) {
		this(context, null);
	}
	
	public ImagePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		resources = context.getResources();
		
		dialogTitle = attrs != null ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogTitle") : null;
		fileExtensions = attrs != null ? attrs.getAttributeValue(null, "fileExtensions") : null;
		if (fileExtensions == null || fileExtensions.isEmpty())
			fileExtensions = "png|bmp|jpg";
		
		notSpecified = resources.getString(R.string.NotSpecified);
		
		externalDir = context.getExternalFilesDir(null);

		if (externalDir != null) {
			externalDirPath = externalDir.getAbsolutePath();
			// Ensures a trailing slash so getView can append a file name directly, e.g. "/x/files"
			// becomes "/x/files/".
			if (externalDirPath.isEmpty() || externalDirPath.charAt(externalDirPath.length() - 1) != '/')
				externalDirPath = String.format("%s/", externalDirPath);
		}
	}
	
	private String getPersistedValue(Object defaultValue) {
		// The stored string is read only when persistence is on and the key exists; otherwise the
		// default's text is used, or "" when the default is null.
		return shouldPersist() && getSharedPreferences().contains(getKey()) ? getPersistedString(defaultValue != null ? defaultValue.toString() : "") : (defaultValue != null ? defaultValue.toString() : "");
	}
	
	@Override
	public CharSequence getSummary() {
		return value.isEmpty() ? notSpecified : value;
	}
	
	@Override
	protected void onBindView(View view) {
		// Value is reloaded from storage on every bind, before the superclass reads the summary.
		value = getPersistedValue(value);
		super.onBindView(view);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final Context context = getContext();
		
		if (dialogTitle != null)
			builder.setTitle(dialogTitle);

		if (externalDir == null) {
			builder.setMessage(R.string.FeatureUnsupportedInThisOSVersion);
			builder.setPositiveButton(R.string.OK, null);
		} else {
			// The listing below may differ from the last dialog, so the old thumbnails are
			// dropped.
			thumbnails = null;
			try {
				fileNames = externalDir.list(new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						// With the default extensions, "photo.jpg" matches, while "photo.jpeg",
						// "A.PNG" and ".png" do not, because the match is case-sensitive and .+?
						// needs at least one character before the dot.
						return filename.matches(String.format("^(.+?)\\.(%s)$", fileExtensions));
					}
				});
			} catch (Exception ex) {
				// A listing failure is handled the same way as an empty folder.
				fileNames = null;
			}
			if (fileNames == null || fileNames.length == 0) {
				builder.setMessage(resources.getString(R.string.CopyFilesToProgramDataFolder, resources.getString(R.string.ImagesLowercase)));
				
				// Copies the folder path to the clipboard so the user can place images there, and
				// also clears the stored value.
				builder.setPositiveButton(R.string.CopyPath, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard != null) {
					        ClipData clip = ClipData.newPlainText("text", context.getExternalFilesDir(null).getPath());
					        clipboard.setPrimaryClip(clip);
						}
						value = "";
						callChangeListener(value);
						setSummary(getSummary());
						persistString(value);
					}
				});
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						value = "";
						callChangeListener(value);
						setSummary(getSummary());
						persistString(value);
					}
				});
			} else {
			
				final ListView listView = new ListView(context);
				listView.setAdapter(new FileItemAdapter(context));
				listView.setVerticalScrollBarEnabled(true);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						FileItemAdapter adapter = (FileItemAdapter) listView.getAdapter();
						String newValue = (String) adapter.getItem(position);
						// Picking the current file again skips the update, but the dialog is
						// dismissed either way.
						if (!newValue.equals(value)) {
							value = newValue;
							callChangeListener(value);
							setSummary(getSummary());
							persistString(value);
						}
						getDialog().dismiss();
					}
				});
	
				// Reset clears the choice to an empty string, which makes the summary show the
				// not-specified text.
				builder.setView(listView).setPositiveButton(R.string.ResetValue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						value = "";
						callChangeListener(value);
						setSummary(getSummary());
						persistString(value);
					}
				})
				.setNegativeButton(R.string.Cancel, null);
			}
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		value = restoreValue ? getPersistedValue(defaultValue) : defaultValue.toString();
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Keeps the soft keyboard hidden while the dialog is open.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	class FileItemAdapter extends BaseAdapter {

		private Context context;

		public FileItemAdapter(Context context) {
			super();
			this.context = context;
		}
		
		
		/**
		 * Largest power-of-two sample size that keeps the decoded image at least reqw x reqh.
		 */          
		private int calculateInSampleSize(int w, int h, int reqw, int reqh) {
	    	// For example, a 400x300 image with a 100x80 target halves to 200x150, which is still
	    	// large enough, so the result is 2; halving again gives 100x75, which is below 80
	    	// tall, so the loop stops.
	    	int inSampleSize = 1;

	        if (w > reqw || h > reqh) {

	            int stepw = w >>> 1;
	            int steph = h >>> 1;

	            while (stepw >= reqw && steph >= reqh) {
	                inSampleSize <<= 1;
	                stepw >>>= 1;
	                steph >>>= 1;
	            }
	        }

	        return inSampleSize;
	    }
		
		@Override
		public int getCount() {
			return fileNames == null ? 0 : fileNames.length;
		}

		@Override
		public Object getItem(int arg0) {
			return fileNames == null ? null : fileNames[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			TextView textView;
			ImageView imgView;
			
			// A recycled view is used only if it contains both child ids; any other view is
			// replaced by a fresh inflate.
			if (convertView != null) {
				view = convertView;
				textView = (TextView) convertView.findViewById(R.id.itemTextView);
				imgView = (ImageView) convertView.findViewById(R.id.itemImageView);
				if (textView == null || imgView == null) {
					LayoutInflater vi = LayoutInflater.from(context);
					view = vi.inflate(R.layout.itemwithimage, null);
					textView = (TextView) view.findViewById(R.id.itemTextView);
					imgView = (ImageView) view.findViewById(R.id.itemImageView);
				}		

			} else {
				LayoutInflater vi = LayoutInflater.from(context);
				view = vi.inflate(R.layout.itemwithimage, null);
				textView = (TextView) view.findViewById(R.id.itemTextView);
				imgView = (ImageView) view.findViewById(R.id.itemImageView);
			}
			
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			textView.setText(fileNames[position]);
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			
			String fn = fileNames[position];
			String filePath = externalDirPath + fn;
			// Two-pass decode: the first pass reads only the image bounds, which pick the sample
			// size for a target of about 100x80, and the second pass decodes the pixels at that
			// size.
			Options opts = new Options();
			opts.inJustDecodeBounds = true;

			// The cache is sized to each listing's file count on first use, indexed by position. A null
			// entry, e.g. from a failed decode, is tried again on the next bind.
			if (thumbnails == null)
				thumbnails = new Bitmap[getCount()];
			Bitmap bmp = thumbnails[position];
			
			if (bmp == null) {
				BitmapFactory.decodeFile(filePath, opts);
				opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, 100, 80);
				opts.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(filePath, opts);
				thumbnails[position] = bmp;
			}

			// FIT_CENTER scales the thumbnail to fit the view while keeping its aspect ratio.
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setImageBitmap(bmp);

			return view;
		}
	}
}
