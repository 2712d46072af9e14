package com.evrazo.lets8bit.art;

import android.content.SharedPreferences;
import android.util.Log;
import java.io.FileWriter;
import java.io.Writer;

public class Global {

	public boolean not_modify_image, not_modify_palette, fill_shape[];
	public boolean[] brush_shape, brush_into_sel;
	public boolean show_layers, gif_share, gif_alpha, show_grid, HARDWARE_ACCELERATION, clockwise, mirror_hor, mirror_ver, anim_was_saved, color_was_saved, conf_def_dir_save, conf_ask_def_dir_save, conf_ask_before_resize, conf_all_frames, conf_copy_add, conf_play_zoom, conf_undo_zoom, conf_color_autocopy, conf_reframe, conf_add_after, conf_aspect, conf_grid_alpha, conf_browser, conf_browser_ram_mark, conf_hide_layers, conf_dropper_add, conf_easy_scroll, conf_ask_pick_color, conf_del_duplicate_colors, conf_play_interpolation, conf_ref_fill_frame, conf_show_cursor, conf_show_nwd;
	public int[] overlay_mode, brush_size, brush_alpha;
	public int ORIENTATION, SMOOTH, MAX_UNDO, MAX_FPS, sel_color, tool, image_angle, gif_scale, scrollX, scrollY, GIF_ALPHA_COLOR, LANGUAGE, sel_anim, max_anims, max_layers, sel_layer, max_frames_in_row, spray_intensity, conf_back_color, conf_sel_smooth, conf_edit_volume, conf_play_volume, conf_color_volume, conf_noundo_action, conf_palette_short_sample, conf_grid, conf_grid_color, conf_grid_cell, conf_grid_thickness, conf_color_theme, conf_scroll_mode, conf_phantom_frame, image_width, image_height, LAST_FILES, animation_speed;
	public float scale;
	public byte[] anim_rate;
	public byte[] layer_mode, layer_alpha;
	public byte mode_brush, mode_color, mode_edit, pos_x, pos_y;
	public SharedPreferences mSettings;
	public String[] color_name, file_name, color_dir, file_dir, layer_name;

	/**
	 * Saves state in two places: a '|'-separated text file from getTempFile("config"), then
	 * SharedPreferences. The text fields are positional, so any loader must read them in exactly
	 * this order.
	 */
	void saveConf() {
		// Any failure here is only logged, and the file may be left half written. The preferences
		// below are still saved either way.
		try {
			Writer flw = new FileWriter(getTempFile("config"));
			flw.write('|');
			// A null is written as '?'. Values must not contain '|', or every later field shifts
			// by one.
			if (file_name[0]==null) flw.write('?');
			else flw.write(file_name[0]);
			flw.write('|');
			if (color_name[0]==null) flw.write('?');
			else flw.write(color_name[0]);
			flw.write('|');
			if (file_dir[0]==null) flw.write('?');
			else flw.write(file_dir[0]);
			flw.write('|');
			if (color_dir[0]==null) flw.write('?');
			else flw.write(color_dir[0]);
			// Twelve "|?" placeholders keep the later fields at fixed positions. Removing or
			// adding one shifts every field after it for the reader.
			for (int i=0;i<=11;i++) flw.write("|?");
			flw.write('|');
			flw.write(String.valueOf(max_anims));
			flw.write('|');
			flw.write(String.valueOf(sel_color));
			flw.write('|');
			flw.write(String.valueOf(sel_anim));
			flw.write('|');
			flw.write(String.valueOf(image_width));
			flw.write('|');
			flw.write(String.valueOf(image_height));
			flw.write('|');
			// The count goes before the entries so a reader knows how many groups of four fields
			// follow. For example, 3 gives twelve more fields.
			flw.write(String.valueOf(LAST_FILES));
			// Starts at 1 because slot 0 was written above. Name and dir arrays need at least
			// LAST_FILES+1 entries, or this throws and the rest of the file is lost.
			for (int i=1;i<=LAST_FILES;i++){
				flw.write('|');
				if (file_name[i]==null) flw.write('?');
				else flw.write(file_name[i]);
				flw.write('|');
				if (color_name[i]==null) flw.write('?');
				else flw.write(color_name[i]);
				flw.write('|');
				if (file_dir[i]==null) flw.write('?');
				else flw.write(file_dir[i]);
				flw.write('|');
				if (color_dir[i]==null) flw.write('?');
				else flw.write(color_dir[i]);
			}

			flw.write('|');
			// max_layers comes before the layer data. Each layer then takes three fields, and the
			// layer arrays must hold at least max_layers entries.
			flw.write(String.valueOf(max_layers));
			flw.write('|');
			flw.write(String.valueOf(sel_layer));

			for (int i=0;i<max_layers;i++){
				flw.write('|');
				if (layer_name[i]==null) flw.write('?');
				else flw.write(layer_name[i]);
				flw.write('|');
				flw.write(String.valueOf(layer_mode[i]));
				flw.write('|');
				flw.write(String.valueOf(layer_alpha[i]));
			}

			// max_anims was written earlier, so the reader can size this list. anim_rate must hold
			// at least max_anims entries.
			for (int i=0;i<max_anims;i++){
				flw.write('|');
				flw.write(String.valueOf(anim_rate[i]));
			}


			// The trailing '|' closes the last field, so every value sits between two separators.
			flw.write('|');
			flw.flush();
			flw.close();
		} catch (Exception e) { Log.e("Write CONF", "Save error!"); }

		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt("SMOOTH", SMOOTH);
		editor.putInt("MAX_FPS", MAX_FPS);
		editor.putInt("MAX_UNDO", MAX_UNDO);
		editor.putInt("GIF_ALPHA_COLOR", GIF_ALPHA_COLOR);
		editor.putBoolean("HARDWARE_ACCELERATION", HARDWARE_ACCELERATION);
		editor.putInt("LANGUAGE", LANGUAGE);
		editor.putInt("ORIENTATION", ORIENTATION);
		// These byte fields widen to int here. A reader has to cast them back to byte.
		editor.putInt("mode_brush", mode_brush);
		editor.putInt("mode_color", mode_color);
		editor.putInt("mode_edit", mode_edit);
		editor.putBoolean("show_layers", show_layers);
		editor.putBoolean("gif_share", gif_share);
		editor.putBoolean("gif_alpha", gif_alpha);
		editor.putInt("gif_scale", gif_scale);
		editor.putBoolean("show_grid", show_grid);
		editor.putInt("image_angle", image_angle);
		editor.putInt("scrollX", scrollX);
		editor.putInt("scrollY", scrollY);
		// The key is "scaleF", not the field name.
		editor.putFloat("scaleF", scale);
		editor.putInt("tool", tool);
		editor.putInt("animation_speed", animation_speed);
		// The per-tool arrays need at least 10 entries. The brush_shape and brush_into_sel keys
		// have no underscore before the index, so readers must use the same spelling.
		for (int i=0;i<10;i++) {
			editor.putInt("overlay_mode_"+String.valueOf(i), overlay_mode[i]);
			editor.putBoolean("fill_shape_"+String.valueOf(i), fill_shape[i]);
			editor.putBoolean("brush_shape"+String.valueOf(i), brush_shape[i]);
			editor.putInt("brush_size_"+String.valueOf(i), brush_size[i]);
			editor.putInt("brush_alpha_"+String.valueOf(i), brush_alpha[i]);
			editor.putBoolean("brush_into_sel"+String.valueOf(i), brush_into_sel[i]);
		}
		editor.putBoolean("clockwise", clockwise);
		editor.putBoolean("mirror_hor", mirror_hor);
		editor.putBoolean("mirror_ver", mirror_ver);
		editor.putBoolean("not_modify_image", not_modify_image);
		editor.putBoolean("not_modify_palette", not_modify_palette);
		editor.putInt("spray_intensity", spray_intensity);

		// pos_x and pos_y are bytes, so stored values stay within -128..127.
		editor.putInt("pos_x", pos_x);
		editor.putInt("pos_y", pos_y);

		editor.putBoolean("anim_was_saved", anim_was_saved);
		editor.putBoolean("color_was_saved", color_was_saved);

		editor.putBoolean("conf_def_dir_save", conf_def_dir_save);
		editor.putBoolean("conf_ask_def_dir_save", conf_ask_def_dir_save);
		editor.putBoolean("conf_ask_before_resize", conf_ask_before_resize);
		editor.putBoolean("conf_ask_pick_color", conf_ask_pick_color);
		editor.putBoolean("conf_del_duplicate_colors", conf_del_duplicate_colors);
		editor.putInt("conf_grid", conf_grid);
		editor.putBoolean("conf_play_zoom", conf_play_zoom);
		editor.putBoolean("conf_undo_zoom", conf_undo_zoom);
		editor.putInt("conf_edit_volume", conf_edit_volume);
		editor.putInt("conf_play_volume", conf_play_volume);
		editor.putInt("conf_color_volume", conf_color_volume);
		editor.putBoolean("conf_all_frames", conf_all_frames);
		editor.putBoolean("conf_copy_add", conf_copy_add);
		editor.putInt("conf_phantom_frame", conf_phantom_frame);
		editor.putInt("conf_back_color", conf_back_color);
		editor.putBoolean("conf_play_interpolation", conf_play_interpolation);
		editor.putBoolean("conf_color_autocopy", conf_color_autocopy);
		editor.putBoolean("conf_reframe", conf_reframe);
		editor.putBoolean("conf_show_nwd", conf_show_nwd);
		editor.putInt("conf_noundo_action", conf_noundo_action);
		editor.putBoolean("conf_add_after", conf_add_after);
		editor.putBoolean("conf_aspect", conf_aspect);
		editor.putInt("conf_grid_color", conf_grid_color);
		editor.putInt("conf_grid_thickness", conf_grid_thickness);
		editor.putInt("conf_grid_cell", conf_grid_cell);
		editor.putInt("conf_color_theme", conf_color_theme);
		editor.putBoolean("conf_grid_alpha", conf_grid_alpha);
		editor.putBoolean("conf_browser", conf_browser);
		editor.putBoolean("conf_browser_ram_mark", conf_browser_ram_mark);
		editor.putBoolean("conf_hide_layers", conf_hide_layers);
		editor.putBoolean("conf_dropper_add", conf_dropper_add);
		editor.putInt("conf_palette_short_sample", conf_palette_short_sample);
		editor.putInt("conf_sel_smooth", conf_sel_smooth);
		editor.putInt("conf_scroll_mode", conf_scroll_mode);
		editor.putBoolean("conf_easy_scroll", conf_easy_scroll);
		editor.putBoolean("conf_show_cursor", conf_show_cursor);
		editor.putBoolean("conf_ref_fill_frame", conf_ref_fill_frame);
		editor.putInt("max_frames_in_row", max_frames_in_row);

		// apply() commits in memory right away and writes to disk in the background. Call commit()
		// instead if the write must finish first.
		editor.apply();
	}

}
