package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class Global {
	public Activity current;

	public int versioncode = -1;

	public SharedPreferences mSettings;

	public final String FILE_DIR;
	public final String ANIM_DIR;
	public final String COLOR_DIR;
	public final String DEF_COLOR_DIR;
	public final String TEMP_DIR;
	public File opened_file;

	public int LAST_FILES;
	public int max_colors;
	public int[] color;
	public final String[] COLOR_DEF;
	public final int[][] DEF_PAL;

	public int sel_color;

	public int max_layers;
	public int max_anims;
	public int sel_anim;
	public boolean not_modify_palette;

	//LAST USED FILES
	public String gif_name;
	public String[] file_dir;
	public String[] file_name;
	public String[] color_dir;
	public String[] color_name;
	public String pal_name;

	void removeColor(){
		if (max_colors > 1){
			if(not_modify_palette)
				not_modify_palette = false;
			max_colors--;
			int idx = sel_color;
			// This closes the gap left by the removed color. max_colors has already been
			// decremented, so max_colors - idx entries follow the removed one. The last palette
			// color can never be removed.
			System.arraycopy(color, idx + 1, color, idx, max_colors - idx);
			// When the last color is removed, the selection moves back to the new last color.
			if(sel_color >= max_colors)
				sel_color = max_colors - 1;
		}else{
			InfoBar.create(R.string.error_30, 0);
		}
	}

	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	boolean buildDirs() {
		File file;
		int i = 0;
		file = new File(FILE_DIR);
		// The loop retries directory creation up to 11 times, 500 ms apart, and returns false if
		// storage never appears. The version code is stored only on the first pass, when the
		// directory was missing, which marks a first launch.
		while(!file.exists()) {
			file.mkdirs();
			if(i == 0){//write first time launcher
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putInt("versioncode", versioncode);
				editor.apply();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(++i > 10)
				return false;
		}

		file = new File(ANIM_DIR);
		if (!file.exists()) file.mkdirs();

		file = new File(TEMP_DIR);
		if (!file.exists()) file.mkdirs();

		file = new File(TEMP_DIR + File.separator + "! EDIT THIS FILES = " +
                "LOST SAVED DATA !");
		if (!file.exists()) {
			try {
				//noinspection ResultOfMethodCallIgnored
				file.createNewFile();
			} catch (IOException ignored) {}
		}

		file = new File(COLOR_DIR);
		if (!file.exists()) file.mkdirs();

		file = new File(DEF_COLOR_DIR);
		if (!file.exists()) file.mkdirs();

		return true;
	}

	String fillZeros(int val){
		String res = String.valueOf(val);
		// The number is left-padded to 4 digits, so 7 becomes "0007". Values with 4 or more digits
		// are returned unchanged.
		while(res.length() < 4)
			res = "0" + res;

		return res;
	}

	File getTempFile(String val){
		return new File(TEMP_DIR, val);
	}

	File getFile(int val){
		if(file_dir[val] == null || file_name[val] == null)
			return null;
		else
			return new File(file_dir[val], file_name[val]);
	}

	File getFrameFile(){
		// This assumes file_name[0] ends in a 4-character extension such as ".png". Frame numbers
		// start at 1, so sel_anim 0 becomes "Name - frame0001.png".
		return new File(file_dir[0], file_name[0].substring(0, file_name[0].length() - 4) +
                " - frame" + fillZeros(sel_anim + 1) + ".png");
	}

	File getAllFrameFile(){
		File file = new File(file_dir[0], file_name[0].substring(0, file_name[0].length() - 4));
		// The frames go into a subfolder named after the file without its extension.
		file.mkdirs();
		return new File(file.getAbsolutePath(), file_name[0].substring(0, file_name[0].length() -
                4) + " - frame" + fillZeros(sel_anim + 1) + ".png");
	}

	File getNewAnim(){
		File file;
		String addstr;
		int i = -1;

		// This tries "New.png", then "New 1.png", "New 2.png" and so on until a name is free.
		do{
			addstr = "New";

			if(++i > 0)
				addstr += " " + String.valueOf(i);
			addstr += ".png";

			file = new File(ANIM_DIR, addstr);
		}while(file.exists());

		return file;
	}

	File getNewPalette(){
		File file;
		String addstr;
		int i = -1;

		// This tries "New.plt", then "New 1.plt" and so on until a name is free.
		do{
			addstr = "New";

			if(++i > 0)
				addstr += " " + String.valueOf(i);
			addstr += ".plt";

			file = new File(COLOR_DIR, addstr);
		}while(file.exists());

		return file;
	}

	File getDefDirFrameFile(){
		if(opened_file != null)
			return new File(FILE_DIR, opened_file.getName().substring(0,
                    opened_file.getName().length() - 4) + ((max_anims > 1)?
                    (" - frame" + fillZeros(sel_anim + 1) + ".png") : (".png")));
		else
			return null;
	}

	File getDefDirSelectionFile(){
		if(opened_file != null)
			return new File(FILE_DIR, opened_file.getName().substring(0,
                    opened_file.getName().length() - 4) + " - selection.png");
		else
			return null;
	}

	File getDefDirAllFrameFile(){
		File file = new File(ANIM_DIR, file_name[0].substring(0, file_name[0].length() - 4));
		file.mkdirs();
		return new File(file.getAbsolutePath(), file_name[0].substring(0, file_name[0].length() -
                4) + " - frame" + fillZeros(sel_anim + 1) + ".png");
	}

	File getDefDirAnim(){
		return new File(ANIM_DIR, file_name[0].substring(0, file_name[0].length() - 4) + ".png");
	}

	File getGif(){
		return new File(file_dir[0], gif_name + ".gif");
	}

	File getDefDirGif(){
		return new File(ANIM_DIR, gif_name + ".gif");
	}

	File getPalette(int val){
		if(color_dir[val] == null || color_name[val] == null){
			return null;
		}
		else{
			return new File(color_dir[val], color_name[val]);
		}
	}

	File getDefDirPalette(){
		return new File(COLOR_DIR, color_name[0].substring(0, color_name[0].length() - 4) + ".plt");
	}

	File getDefDirPALname(){
		return new File(COLOR_DIR, pal_name.substring(0, pal_name.length() - 4) + ".pal");
	}

	File getDefPalette(int sel){
		return new File(DEF_COLOR_DIR, COLOR_DEF[sel]);
	}

	void sortTempFiles() {
		sortTempFiles(false);
	}

	void sortTempFiles(Boolean preserve_last) {
		int i = 0;
		File file;
		String filename;
		// getTempFile("") resolves to TEMP_DIR itself.
		File[] aFiles = getTempFile("").listFiles();
		if(aFiles != null) {
			// Sorting by name orders the zero-padded frame numbers numerically.
			Arrays.sort(aFiles);
			for (File f : aFiles) {
				if(f.exists()) {
					filename = f.getName();
					Log.d("SORT TEMP FILES", "Found " + filename);
					if (filename.length() > 4) {
						if (filename.substring(0, filename.length() - 4).equals("bitmap")) {
							if(i < max_anims){
								// The last 4 characters are the frame number written by fillZeros.
								// Files are renumbered in sorted order to 0..max_anims-1, and each
								// frame's layer files are renamed first so they follow their
								// bitmap. Frames at or beyond max_anims are deleted.
								int no = Integer.parseInt(filename.substring(filename.length() - 4));
								if(no != i){
									if(max_layers > 1){
										for(int j = 0; j < max_layers; j++){
											if((file = getTempFile("layer" + fillZeros(no) + fillZeros(j))).exists())
												file.renameTo(getTempFile("layer" + fillZeros(i) + fillZeros(j)));
										}
									}
									Boolean result = f.renameTo(getTempFile("bitmap" + fillZeros(i)));
									Log.d("SORT TEMP FILES", "Rename to " + fillZeros(i) + " is " + result);
								}
							}else{
								Boolean result = f.delete();
								Log.d("SORT TEMP FILES", "Delete is " + result);
							}
							i++;
						}
					}
				}
			}
		}
		aFiles = getTempFile("").listFiles();
		if(aFiles != null) {
			for (File f : aFiles) {
				if(f.exists()) {
					filename = f.getName();
					Log.d("SORT TEMP FILES", "Found " + filename);
					if (filename.length() > 8) {
						// After renumbering, layer files are named "layer" + 4-digit frame +
						// 4-digit layer. The second pass deletes any layer whose frame or layer
						// index is out of range, and every layer file when max_layers is 1.
						if (filename.substring(0, filename.length() - 8).equals("layer")) {
							int no  = Integer.parseInt(filename.substring(filename.length() - 8,
                                    filename.length() - 4));
							if (no < max_anims) {
								int no2 = Integer.parseInt(filename.substring(filename.length() - 4));
								if (no2 < max_layers && max_layers != 1)
									continue;
							}
							Boolean result = f.delete();
							Log.d("SORT TEMP FILES", "Delete is " + result);
						}
					}
				}
			}
		}
	}

	void fileCopy(File fromFile, File toFile) throws IOException {
		try (InputStream in = new FileInputStream(fromFile)) {
			Log.d("X", "Creating file is " + toFile.createNewFile());
			try (OutputStream out = new FileOutputStream(toFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	void lastColors(boolean droped){
		// A LAST_FILES of 0 turns off the recent list entirely.
		if(LAST_FILES == 0)
			return;

		File file;
		String last_filename;
		String parent;
		int i = LAST_FILES;

		if(droped)
			file = opened_file;
		else
			file = new File(color_dir[0], color_name[0]);
		if(file.exists()){
			if(droped)
				MediaScannerConnection.scanFile(current,
                        new String[] { file.toString() }, null, null);
			last_filename = file.getName();
			parent = file.getParent();
			if(LAST_FILES > 1){
				// Slots 1..LAST_FILES form the recent list, so the arrays need at least
				// LAST_FILES+1 entries.
				for(int j = 1; j <= LAST_FILES; j++){
					if(last_filename.equals(color_name[j]) && parent.equals(color_dir[j])) {
						i = j;
						break;
					}
				}
				// Entries from i-1 down to 1 shift one slot toward the end, which drops slot i,
				// either the old copy of this file or the oldest entry. A predecessor that is null
				// or no longer exists on disk clears the slot instead of being copied. Slot 0
				// holds the current file and is never moved.
				for (; i > 1; i--){
					if(color_name[i - 1] == null ||
                            color_dir[i - 1] == null ||
                            !getPalette(i - 1).exists()){
						color_name[i] = null;
						color_dir[i]  = null;
					}else{
						color_name[i] = color_name[i - 1];
						color_dir[i]  = color_dir[i - 1];
					}
				}
			}
			color_name[1]	= last_filename;
			color_dir[1]	= parent;
		}
	}

	void lastFiles(boolean droped){
		if(LAST_FILES == 0)
			return;

		File file;
		String last_filename;
		String parent;
		int i = LAST_FILES;

		if(droped)
			file = opened_file;
		else
			file = new File(file_dir[0], file_name[0]);
		if(file.exists()){
			if(droped)
				MediaScannerConnection.scanFile(current,
                        new String[] { file.toString() }, null, null);
			last_filename = file.getName();
			parent = file.getParent();
			if(LAST_FILES > 1){
				// Slots 1..LAST_FILES form the recent list, so the arrays need at least
				// LAST_FILES+1 entries.
				for(int j = 1; j <= LAST_FILES; j++){
					if(last_filename.equals(file_name[j]) && parent.equals(file_dir[j])) {
						i = j;
						break;
					}
				}

				// This does the same shift as lastColors. If the file is already listed, only the
				// entries above it move, so it isn't duplicated.
				for (; i > 1; i--){
					if(file_name[i - 1] == null ||
                            file_dir[i - 1] == null ||
                            !getFile(i - 1).exists()){
						file_name[i]	= null;
						file_dir[i]		= null;
					}else{
						file_name[i]	= file_name[i - 1];
						file_dir[i]		= file_dir[i - 1];
					}
				}
			}
			file_name[1] = last_filename;
			file_dir[1]	= parent;
		}
	}

	boolean isPalette(File file){
		if(file == null)
			return false;
		String filename = file.getName();
		if(filename.length() < 4)
			return false;
		filename = filename.substring(filename.length() - 4);

		return	filename.equalsIgnoreCase(".plt") ||
				filename.equalsIgnoreCase(".gpl") ||
				filename.equalsIgnoreCase(".txt") ||
				filename.equalsIgnoreCase(".hex") ||
				filename.equalsIgnoreCase(".pal");
	}

	boolean isImage(File file){
		if(file == null)
			return false;
		String filename = file.getName();
		if(filename.length() < 4)
			return false;
		filename = filename.substring(filename.length() - 4);

		// ".jpeg" and ".webp" have 5 characters, so they are checked on the full name. The length
		// guard keeps substring from getting a negative index.
		return	filename.equalsIgnoreCase(".png")     ||
				filename.equalsIgnoreCase(".gif")     ||
				filename.equalsIgnoreCase(".jpg")     ||
				(file.getName().length() > 4 &&
				(file.getName().substring(file.getName().length() - 5).equalsIgnoreCase(".jpeg") ||
				file.getName().substring(file.getName().length() - 5).equalsIgnoreCase(".webp"))) ||
				filename.equalsIgnoreCase(".bmp");
	}

	Bitmap getBuffer(File file) {
		if(file.exists()){
            Bitmap bmp;
			try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so oversized images are rejected
                // before any pixel memory is allocated.
                options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if(options.outWidth == -1 || options.outHeight == -1)
					return null;

				long mem = RAM();
				// ARGB_8888 uses 4 bytes per pixel. The 4L makes the product long, which keeps
				// large dimensions from overflowing int.
				if(options.outWidth * options.outHeight * 4L >
					mem) {
					return null;
				}

                options.inDither = false;
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // This returns an immutable copy of the decoded bitmap.
                bmp = Bitmap.createBitmap(bmp);
			} catch (Exception ignored) {
				return null;
			}
			return bmp;
		}
		return null;
	}

	void setBuffer(Bitmap bmp) {
		File file = getTempFile("clipboard");
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		}
		catch (Exception ignored) {
			Log.e("save buffer", "Save error!");
			InfoBar.create(R.string.error_09, 0);
		}
	}

	void savePalFile(File file, boolean overwrite, boolean result){
		boolean save_state = true;

		if(file.exists() && !overwrite){
			save_state = false;
			Log.e("save", "File already exist!");
			InfoBar.create(String.format(current.getString(R.string.error_08),
                    file.getAbsolutePath()), 36);
		}
		else{
			try {
				FileOutputStream out	= new FileOutputStream(file);
				OutputStreamWriter os	= new OutputStreamWriter(out);
				// This writes the JASC-PAL text format with CRLF line endings: header, version,
				// color count, then one "R G B " line per color. Alpha is not saved.
				os.write("JASC-PAL");
				os.write(13);
				os.write(10);
				os.write("0100");
				os.write(13);
				os.write(10);
				os.write(String.valueOf(max_colors));
				os.write(13);
				os.write(10);
				for(int i = 0; i < max_colors; i++) {
					os.write(String.valueOf(Color.red(color[i])));
					os.write(32);
					os.write(String.valueOf(Color.green(color[i])));
					os.write(32);
					os.write(String.valueOf(Color.blue(color[i])));
					os.write(32);
					os.write(13);
					os.write(10);
				}
				os.flush();
				os.close();
				out.close();
			}
			catch (Exception e) {
				save_state = false;
				Log.e("save", "ERROR!");
				Log.e("save", e.toString());
			}
		}
		// Saves inside TEMP_DIR never reach the recent-palettes list. opened_file is borrowed here
		// for lastColors and then reset to null.
		if(save_state && !file.getParent().equals(TEMP_DIR)){
			opened_file = getDefDirPalette();
			lastColors(true);
			opened_file = null;
			if(result)
				InfoBar.create(String.format(current.getString(R.string.file_saved),
                        file.getAbsolutePath()), 0);
		}
	}

	void buildDefaultPalettes(){
		// This loop overwrites max_colors and color with each default palette in turn, ending with
		// index 0. The arrays must hold the longest default palette.
		for(int i = COLOR_DEF.length - 1; i >= 0; i--){
			max_colors = DEF_PAL[i].length;
			System.arraycopy(DEF_PAL[i], 0, color, 0, max_colors);
			savePalette(getDefPalette(i), true, false);
		}
	}

	void savePalette(File file, boolean overwrite, boolean result){
		boolean save_state = true;
		if(file.exists() && !overwrite){
			save_state = false;
			// An existing default palette is skipped without any message.
			if(!file.getParent().equals(DEF_COLOR_DIR)){
				Log.e("save", "File already exist!");
				InfoBar.create(String.format(current.getString(R.string.error_08),
                        file.getAbsolutePath()), 2);
			}
		}else{
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write('p');
				out.write('l');
				out.write('t');
				for(int i = 0, j = 0; i < max_colors; i++) {
					String val_str = Integer.toHexString(color[i]);
					// Integer.toHexString drops leading zeros, so the value is padded back to 8
					// digits. Without the padding, alpha 0 colors would shift the byte layout.
					while(val_str.length() < 8)
						val_str = "0" + val_str;
					char tmp[] = val_str.toCharArray();
					for(j = 0; j < 8; j++){
						// Each hex digit of the ARGB value becomes its own byte (0..15), so every
						// color takes 8 bytes after the 3-byte "plt" header. For example,
						// 0xFF102030 is written as bytes 15,15,1,0,2,0,3,0.
						out.write(Byte.valueOf(String.copyValueOf(tmp, j, 1), 16));
					}
				}
				out.flush();
				out.close();
				// A write into DEF_COLOR_DIR counts as not saved, so rebuilding the default
				// palettes never lands in the recent-palettes list.
				save_state = !file.getParent().equals(DEF_COLOR_DIR);
			}
			catch (Exception e) {
				Log.e("save", "ERROR!");
				Log.e("save", e.toString());
				save_state = false;
			}
		}
		if(save_state && !file.getParent().equals(TEMP_DIR)){
			lastColors(false);
			if(result){
				not_modify_palette = true;
				InfoBar.create(String.format(current.getString(R.string.file_saved),
                        file.getAbsolutePath()), 0);
			}
		}
	}

}
