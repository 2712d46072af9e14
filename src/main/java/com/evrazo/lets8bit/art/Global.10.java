package com.evrazo.lets8bit.art;
import android.content.SharedPreferences;
import android.util.Log;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;

public class Global {

	public int SMOOTH, LAST_FILES, MAX_UNDO, ORIENTATION, MAX_FPS, GIF_ALPHA_COLOR, LANGUAGE;
	public float scale;
	public boolean HARDWARE_ACCELERATION;

	public int scrollX, scrollY, sel_color, sel_anim, max_layers, sel_layer, max_frames_in_row;
	public int animation_speed;
	public int[] brush_size, brush_alpha, overlay_mode;
	public byte pos_x, pos_y;
	public byte mode_brush, mode_color, mode_edit;
	public boolean show_layers, clockwise, mirror_hor, mirror_ver, not_modify_image, not_modify_palette,
			anim_was_saved, color_was_saved, gif_share, gif_alpha, show_grid, brush_into_sel[], fill_shape[],
			brush_shape[];
	
	public int image_width, image_height, image_angle, max_anims, gif_scale, spray_intensity, tool;
	public String file_name[], file_dir[];
	public String[] color_name, color_dir;
	public byte[] layer_mode, anim_rate, layer_alpha;
	public String[] layer_name;
	public SharedPreferences mSettings;

	public boolean conf_def_dir_save, conf_ask_def_dir_save, conf_ask_before_resize, conf_ask_pick_color,
			conf_del_duplicate_colors, conf_play_zoom, conf_undo_zoom, conf_copy_add,
			conf_play_interpolation, conf_all_frames, conf_hide_layers, conf_show_cursor,
			conf_color_autocopy, conf_reframe, conf_easy_scroll, conf_grid_alpha, conf_ref_fill_frame, 
			conf_dropper_add, conf_show_nwd, conf_add_after, conf_aspect, conf_browser, conf_browser_ram_mark;
	public int conf_grid, conf_edit_volume, conf_play_volume, conf_color_volume, conf_noundo_action,
			conf_color_theme, conf_grid_color, conf_grid_thickness, conf_grid_cell, conf_phantom_frame,
			conf_back_color;
	public int conf_scroll_mode, conf_palette_short_sample, conf_sel_smooth;
	
	/**
	 * Reads the saved session in two stages: the '|'-delimited "config" file (recent file lists,
	 * image size, layers, animation rates), then every other setting from mSettings. Each
	 * mSettings read falls back to the field's current value, so a key that was never written
	 * leaves the field unchanged.
	 */
	void loadConf() {
		if (getTempFile("config").exists()) {
			try {
				// the config file is a sequence of fields, each terminated by '|'; "?" marks an empty entry
				char[] chars = new char[255];
				int i = 0, k, v = 0;
				Reader rIn = new FileReader(getTempFile("config"));
				// The file must start with '|'; any other first character skips the whole file,
				// logs "Wrong index!" and keeps the current fields.
				if (rIn.read() == '|') {
					// The first record (l == 0) is read four times, each pass overwriting slot 0;
					// only the last value survives. Slot 0 is saved into buf_str1..4 below and
					// kept when the arrays are reallocated.
					for (int l = 0; l < 4; l++) {
						v = 0;
						do {
							chars[v] = (char) rIn.read();
							v++;
						} while (chars[v - 1] != '|');
						k = v - 1;
						String temp = String.valueOf(chars, 0, k);
						// Only the first character is tested, so any field starting with '?' (for
						// example "?abc") is read as null, not just a lone "?".
						if (chars[0] == '?')
							temp = null;
						file_name[l] = temp;
						v = 0;
						do {
							chars[v] = (char) rIn.read();
							v++;
						} while (chars[v - 1] != '|');
						k = v - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						color_name[l] = temp;
						v = 0;
						do {
							chars[v] = (char) rIn.read();
							v++;
						} while (chars[v - 1] != '|');
						k = v - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						file_dir[l] = temp;
						v = 0;
						do {
							chars[v] = (char) rIn.read();
							v++;
						} while (chars[v - 1] != '|');
						k = v - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						color_dir[l] = temp;
					}
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					String temp = String.valueOf(chars, 0, k);
					// A "?" field becomes null, and Integer.parseInt(null) throws
					// NumberFormatException. So a "?" in any numeric field aborts the rest of the
					// file load through the catch.
					if (k == 0)
						temp = null;
					max_anims = Integer.parseInt(temp);
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					sel_color = Integer.parseInt(temp);
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					sel_anim = Integer.parseInt(temp);
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					image_width = Integer.parseInt(temp);
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					image_height = Integer.parseInt(temp);
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					// LAST_FILES comes from the file here and decides how many records follow. Its
					// value from mSettings is not read in this method, so the file controls the
					// array size.
					LAST_FILES = Integer.parseInt(temp);
					String buf_str1 = file_name[0], buf_str2 = file_dir[0], buf_str3 = color_name[0],
							buf_str4 = color_dir[0];
					// New arrays of LAST_FILES + 1 entries: slot 0 plus one per recent file. For
					// example, LAST_FILES = 5 gives 6 entries, and records 1..5 are read next.
					file_name = new String[LAST_FILES + 1];
					file_dir = new String[LAST_FILES + 1];
					color_name = new String[LAST_FILES + 1];
					color_dir = new String[LAST_FILES + 1];
					file_name[0] = buf_str1;
					file_dir[0] = buf_str2;
					color_name[0] = buf_str3;
					color_dir[0] = buf_str4;
					for (int l = 1; l <= LAST_FILES; l++) {
						i = 0;
						do {
							chars[i] = (char) rIn.read();
							i++;
						} while (chars[i - 1] != '|');
						k = i - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						file_name[l] = temp;
						i = 0;
						do {
							chars[i] = (char) rIn.read();
							i++;
						} while (chars[i - 1] != '|');
						k = i - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						color_name[l] = temp;
						i = 0;
						do {
							chars[i] = (char) rIn.read();
							i++;
						} while (chars[i - 1] != '|');
						k = i - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						file_dir[l] = temp;
						i = 0;
						do {
							chars[i] = (char) rIn.read();
							i++;
						} while (chars[i - 1] != '|');
						k = i - 1;
						temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						color_dir[l] = temp;
					}
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					max_layers = Integer.parseInt(temp);
					i = 0;
					do {
						chars[i] = (char) rIn.read();
						i++;
					} while (chars[i - 1] != '|');
					k = i - 1;
					if (chars[0] == '?')
						k = 0;
					temp = String.valueOf(chars, 0, k);
					if (k == 0)
						temp = null;
					sel_layer = Integer.parseInt(temp);
					
					// The layer and animation arrays are reset to defaults before parsing: no
					// name, mode 0, alpha 100, rate 10. Entries past max_layers or max_anims keep
					// these defaults. The arrays are not resized, so max_layers or max_anims
					// larger than their lengths throws ArrayIndexOutOfBoundsException and ends the
					// load.
					Arrays.fill(layer_name, null);
					Arrays.fill(layer_mode, (byte) 0);
					Arrays.fill(layer_alpha, (byte) 100);
					Arrays.fill(anim_rate, (byte) 10);
					for (int l = 0; l < max_layers; l++) {
						i = 0;
						do {
							chars[i] = (char) rIn.read();
							i++;
						} while (chars[i - 1] != '|');
						layer_name[l] = String.valueOf(chars, 0, i - 1);
						// Here the layer name is null only when the field is exactly "?", unlike
						// the other string fields, which check only the first character.
						if (layer_name[l].equals("?"))
							layer_name[l] = null;
						i = 0;
							do {
								chars[i] = (char) rIn.read();
								i++;
							} while (chars[i - 1] != '|');
						k = i - 1;
						if (chars[0] == '?') {
							k = 0;
							temp = null;
						} else
							temp = String.valueOf(chars, 0, k);
						// Byte.parseByte accepts only -128..127 and throws on null, so a "?" mode,
						// alpha or rate ends the load through the catch.
						layer_mode[l] = Byte.parseByte(temp);
						i = 0;
							do {
								chars[i] = (char) rIn.read();
								i++;
							} while (chars[i - 1] != '|');
						k = i - 1;
						if (chars[0] == '?') {
							k = 0;
							temp = null;
						} else
							temp = String.valueOf(chars, 0, k);
						layer_alpha[l] = Byte.parseByte(temp);
					}
					for (int l = 0; l < max_anims; l++) {
						i = 0;
							do {
								chars[i] = (char) rIn.read();
								i++;
							} while (chars[i - 1] != '|');
						k = i - 1;
						if (chars[0] == '?') {
							k = 0;
							temp = null;
						} else
							temp = String.valueOf(chars, 0, k);
						anim_rate[l] = Byte.parseByte(temp);
					}
				} else
					Log.e("Read CONF", "Wrong index!");
				// Not reached when an exception is thrown, so the reader is closed only on the
				// success and wrong-index paths.
				rIn.close();
			} catch (Exception e) {
				Log.e("Read CONF", "Read error!");
			}
		}
		// The fallback never drops below 1 for SMOOTH and animation_speed, or below 10 for
		// MAX_FPS. A value actually stored in mSettings is used as is.
		SMOOTH = mSettings.getInt("SMOOTH", Math.max(1, SMOOTH));
		MAX_FPS = mSettings.getInt("MAX_FPS", Math.max(10, MAX_FPS));
		MAX_UNDO = mSettings.getInt("MAX_UNDO", MAX_UNDO);
		GIF_ALPHA_COLOR = mSettings.getInt("GIF_ALPHA_COLOR", GIF_ALPHA_COLOR);
		HARDWARE_ACCELERATION = mSettings.getBoolean("HARDWARE_ACCELERATION", HARDWARE_ACCELERATION);
		LANGUAGE = mSettings.getInt("LANGUAGE", LANGUAGE);
		ORIENTATION = mSettings.getInt("ORIENTATION", ORIENTATION);

		mode_brush = (byte) mSettings.getInt("mode_brush", mode_brush);
		mode_color = (byte) mSettings.getInt("mode_color", mode_color);
		mode_edit = (byte) mSettings.getInt("mode_edit", mode_edit);
		show_layers = mSettings.getBoolean("show_layers", show_layers);
		gif_share = mSettings.getBoolean("gif_share", gif_share);
		gif_scale = mSettings.getInt("gif_scale", gif_scale);
		gif_alpha = mSettings.getBoolean("gif_alpha", gif_alpha);
		show_grid = mSettings.getBoolean("show_grid", show_grid);

		image_angle = mSettings.getInt("image_angle", image_angle);
		scrollX = mSettings.getInt("scrollX", scrollX);
		scrollY = mSettings.getInt("scrollY", scrollY);
		// The scale is stored under the key "scaleF", not "scale".
		scale = mSettings.getFloat("scaleF", scale);

		tool = mSettings.getInt("tool", tool);

		animation_speed = mSettings.getInt("animation_speed", Math.max(1, animation_speed));

		// The per-tool arrays are indexed 0..9, so each must hold at least 10 entries. The
		// brush_shape and brush_into_sel keys have no '_' before the index, unlike the other keys
		// here.
		for (int l = 0; l < 10; l++) {
			overlay_mode[l] = mSettings.getInt("overlay_mode_" + String.valueOf(l), overlay_mode[l]);
			fill_shape[l] = mSettings.getBoolean("fill_shape_" + String.valueOf(l), fill_shape[l]);
			brush_shape[l] = mSettings.getBoolean("brush_shape" + String.valueOf(l), brush_shape[l]);
			brush_size[l] = mSettings.getInt("brush_size_" + String.valueOf(l), brush_size[l]);
			brush_alpha[l] = mSettings.getInt("brush_alpha_" + String.valueOf(l), brush_alpha[l]);
			brush_into_sel[l] = mSettings.getBoolean("brush_into_sel" + String.valueOf(l), brush_into_sel[l]);
		}

		clockwise = mSettings.getBoolean("clockwise", clockwise);
		mirror_hor = mSettings.getBoolean("mirror_hor", mirror_hor);
		mirror_ver = mSettings.getBoolean("mirror_ver", mirror_ver);
		not_modify_image = mSettings.getBoolean("not_modify_image", not_modify_image);
		not_modify_palette = mSettings.getBoolean("not_modify_palette", not_modify_palette);

		anim_was_saved = mSettings.getBoolean("anim_was_saved", anim_was_saved);
		// color_was_saved is read from the "anim_was_saved" key, so its own value is used only as
		// the fallback.
		color_was_saved = mSettings.getBoolean("anim_was_saved", color_was_saved);

		spray_intensity = mSettings.getInt("spray_intensity", spray_intensity);

		pos_x = (byte) mSettings.getInt("pos_x", pos_x);
		pos_y = (byte) mSettings.getInt("pos_y", pos_y);

		conf_def_dir_save = mSettings.getBoolean("conf_def_dir_save", conf_def_dir_save);
		conf_ask_def_dir_save = mSettings.getBoolean("conf_ask_def_dir_save", conf_ask_def_dir_save);
		conf_ask_before_resize = mSettings.getBoolean("conf_ask_before_resize", conf_ask_before_resize);
		conf_ask_pick_color = mSettings.getBoolean("conf_ask_pick_color", conf_ask_pick_color);
		conf_del_duplicate_colors = mSettings.getBoolean("conf_del_duplicate_colors", conf_del_duplicate_colors);
		
		// An older format stored conf_grid as a boolean. Reading it with getInt then throws
		// ClassCastException, and the catch maps true to 20 and false to 0. A missing key also
		// maps to 20, because the boolean fallback is true.
		try { // for legacy compatibility
			conf_grid = mSettings.getInt("conf_grid", conf_grid);
		} catch(ClassCastException e) {
			if (mSettings.getBoolean("conf_grid", true))
				conf_grid = 20;
			else
				conf_grid = 0;
		}

		conf_play_zoom = mSettings.getBoolean("conf_play_zoom", conf_play_zoom);
		conf_undo_zoom = mSettings.getBoolean("conf_undo_zoom", conf_undo_zoom);
		
		conf_edit_volume = mSettings.getInt("conf_edit_volume", conf_edit_volume);
		conf_play_volume = mSettings.getInt("conf_play_volume", conf_play_volume);
		conf_color_volume = mSettings.getInt("conf_color_volume", conf_color_volume);
		
		conf_all_frames = mSettings.getBoolean("conf_all_frames", conf_all_frames);
		conf_copy_add = mSettings.getBoolean("conf_copy_add", conf_copy_add);
		conf_phantom_frame = mSettings.getInt("conf_phantom_frame", conf_phantom_frame);
		conf_back_color = mSettings.getInt("conf_back_color", conf_back_color);
		conf_play_interpolation = mSettings.getBoolean("conf_play_interpolation", conf_play_interpolation);
		conf_color_autocopy = mSettings.getBoolean("conf_color_autocopy", conf_color_autocopy);
		
		conf_reframe = mSettings.getBoolean("conf_reframe", conf_reframe);
		conf_show_nwd = mSettings.getBoolean("conf_show_nwd", conf_show_nwd);

		conf_noundo_action = mSettings.getInt("conf_noundo_action", conf_noundo_action);

		conf_add_after = mSettings.getBoolean("conf_add_after", conf_add_after);
		conf_aspect = mSettings.getBoolean("conf_aspect", conf_aspect);

		conf_grid_color = mSettings.getInt("conf_grid_color", conf_grid_color);
		conf_grid_thickness = mSettings.getInt("conf_grid_thickness", conf_grid_thickness);
		conf_grid_cell = mSettings.getInt("conf_grid_cell", conf_grid_cell);
		conf_color_theme = mSettings.getInt("conf_color_theme", conf_color_theme);
		conf_grid_alpha = mSettings.getBoolean("conf_grid_alpha", conf_grid_alpha);
		conf_browser = mSettings.getBoolean("conf_browser", conf_browser);
		conf_browser_ram_mark = mSettings.getBoolean("conf_browser_ram_mark", conf_browser_ram_mark);

		conf_hide_layers = mSettings.getBoolean("conf_hide_layers", conf_hide_layers);

		conf_dropper_add = mSettings.getBoolean("conf_dropper_add", conf_dropper_add);

		conf_palette_short_sample = mSettings.getInt("conf_palette_short_sample", conf_palette_short_sample);

		conf_sel_smooth = mSettings.getInt("conf_sel_smooth", conf_sel_smooth);
		
		conf_scroll_mode = mSettings.getInt("conf_scroll_mode", conf_scroll_mode);
		conf_easy_scroll = mSettings.getBoolean("conf_easy_scroll", conf_easy_scroll);
		
		conf_show_cursor = mSettings.getBoolean("conf_show_cursor", conf_show_cursor);
		
		conf_ref_fill_frame = mSettings.getBoolean("conf_ref_fill_frame", conf_ref_fill_frame);
		
		max_frames_in_row = mSettings.getInt("max_frames_in_row", max_frames_in_row);
	}
	
}
