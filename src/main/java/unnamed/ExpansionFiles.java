package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evbevel.rck.RuContextKeyboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Class for managing expansion (exp) files
 *
 */
public class ExpansionFiles
{
	/**
	 * List of names of all available expansion files
	 */
	public static ArrayList<String>	names = new ArrayList<String>(8);
	
	/**
	 * True until the first scan has found a folder listing
	 */
	private static boolean firstScan = true;

	/**
	 * Searches for and lists expansion files in the specified folder
	 */
	public static void scan (File dir)
	{
		// The list is cleared first, so a folder that cannot be listed leaves it empty.
		names.clear();
		String[] expNames = null;
		try
		{
		expNames = dir.list(
				new FilenameFilter()
				{
					public boolean accept(File file, String filename)
					{
                        return filename.matches(String.format("^(.+?)\\.(%s)$", "exp"));
					}
				});
		}
		catch (Exception e)
		{
			// Catch any errors that might arise from improper file access.
		}
		
		if (expNames != null)
		{
			for (String name: expNames)
			{
				// The suffix ".exp" is four characters, so "ru.exp" is stored as "ru".
				if (TextUtil.endsWith(name, ".exp"))
				{
					names.add(name.substring(0, name.length() - 4));
				}
			}
			
			// Only the first scan that gets a listing sets hasExpansions; later rescans after save
			// or delete leave it unchanged.
			if (firstScan)
			{
				RuContextKeyboard.hasExpansions = !names.isEmpty();
				firstScan = false;
			}
		}
	}

	/**
	 * Loads the specified expansion file
	 */
	public static boolean load (Context context, File dir, SharedPreferences prefsDef, Resources resources, String name)
	{
        File file = new File(dir, String.format("%s.exp", name));
		// Files under 32 bytes or over 131072 bytes are rejected and false is returned.
		if (file != null && file.exists() && file.isFile()
			&& file.length() >= 32L
			&& file.length() <= 131072L)
		{
			
			byte[] data = new byte[(int)file.length()];
			try
			{
				FileInputStream fis = new FileInputStream(file);
				// The first three bytes hold the capacity, low byte first, as written by save().
				int capacity = fis.read() | (fis.read() << 8) | (fis.read() << 16);
				fis.read(data, 0, data.length);
				fis.close();
				
				String t = StringCodec.decompressString(data, capacity);
				if (t != null && !t.isEmpty())
				{
					// True only when importConfig returns a nonzero result.
					return ConfigTransfer.importConfig(context, dir, prefsDef, resources, t, -1) != 0;
				}
			}
			catch (Exception e)
			{
				// Catch any errors that might arise from improper file access.
			}
		}
		return false;
	}
	
	/**
	 * Deletes the specified expansion file
	 */
	public static boolean delete (File dir, int index)
	{
		if (index >= 0 && index < names.size())
		{
			String name = names.get(index);
            File file = new File(dir, String.format("%s.exp", name));
			if (file != null && file.exists() && file.isFile())
			{
				file.delete();
			}
			// The name leaves the list even when no matching file existed.
			names.remove(index);
			return true;
		}
		return false;
	}

	/**
	 * Saves the exported configuration to an expansion file
	 */
	public static boolean save (File dir, SharedPreferences prefsDef, int alphabetType, String name)
	{
		String t = ConfigTransfer.exportConfig(dir, prefsDef, alphabetType, null);
		if (t != null && !t.isEmpty())
		{
			byte[] data = StringCodec.deflateString(t);
			// For example, a 1000-character export stores 2000, split over three bytes low first.
			int capacity = t.length() * 2;
			File file = null;
			FileOutputStream fos = null;
			try
			{
				file = new File(dir, String.format("%s.exp", name));
				
				fos = new FileOutputStream(file);
				fos.write(capacity & 0xff);
				fos.write((capacity >> 8) & 0xff);
				fos.write(capacity >> 16);
				fos.write(data, 0, data.length);
				fos.close();
				fos = null;
				
				// Rescan the folder so the list of names is updated.
				scan(dir);
				return true;
			}
			catch (Exception e)
			{
				// Catch any errors that might arise from improper file access.
				// An incomplete file is closed and removed.
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (Exception ignored)
					{
					}
					file.delete();
				}
			}
		}
		return false;
	}
}
