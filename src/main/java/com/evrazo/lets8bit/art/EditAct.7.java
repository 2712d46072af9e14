package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class EditAct extends Activity {
	public EditView edit_view;

	private LinearLayout lay_selection;

	public static Resources resources;

	private LinearLayout lay_colors;
	private LinearLayout lay_main;

	private Button but_brush;
	private Button but_line;
	private Button but_fill;
	private Button but_drop;
	private Button but_swap;
	private Button but_square;
	private Button but_circle;
	private Button but_select;
	private Button but_spray;
	private Button but_magicwand;

	public Button[] but_anim;
	private boolean manage = false;
	private boolean move = false;
	private int mg_number = 0;
	public int MAX_ANIMS = 0;
	private int tool_id = -1;

/////////////////////////////////////////////////////////////////////////
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				Global.get().refreshAll();
				break;
			}
		}
	};
////////////////////////////////////////////////////////////////////
	public void removeFrame() {
		// A project always keeps at least one frame; with only one, nothing is deleted and an
		// error is shown instead.
		if (Global.get().max_anims > 1) {
			edit_view.checkSelection();
			Global.get().saveUndoProject();

			Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim)).delete();

			for (int i = 0; i < Global.get().max_layers; i++) {
				File
						tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
				if (tfile.exists()) {
					tfile.delete();
				}
			}

			//сдвигаем следующие кадры на место удалённого
			for (int i = Global.get().sel_anim; i < Global.get().max_anims - 1; i++) {
				Global.get().anim_rate[i] = Global.get().anim_rate[i + 1];

				File
						file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(i + 1));
				file.renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(i)));

				for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
					File
							tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(i + 1) + Global.get().fillZeros(i2));
					if (tfile.exists()) {
						tfile.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2)));
					}
				}
			}
			// The count drops only after the renames, because the loop above reads max_anims - 1
			// as the last slot to pull down.
			Global.get().max_anims--;
			// When the last frame was removed, the selection would point past the end; clamp it to
			// the new last frame.
			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
			}
			Global.get().not_modify_image = false;
			Global.get().refreshAll();
		} else {
			InfoBar.create(R.string.error_29, 0);
		}
	}

	public void removeLayer() {
		//проверяем выделение
		edit_view.checkSelection();
		Global.get().saveUndoProject();

		//идём по всем кадрам
		for (int i = 0; i < Global.get().max_anims; i++) {
			createFirstLayer(i);

			//сдвигаем все слои вниз
			for (int i2 = Global.get().sel_layer; i2 < Global.get().max_layers; i2++) {
				//сдвиг имени, коэфициента и альфы
				if (i == 0) {
					Global.get().layer_name[i2] = Global.get().layer_name[i2 + 1];
					Global.get().layer_mode[i2] = Global.get().layer_mode[i2 + 1];
					Global.get().layer_alpha[i2] = Global.get().layer_alpha[i2 + 1];
				}

				File
						tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2));
				if (tfile.exists()) {
					// The selected layer's file is deleted, and each later file is renamed one
					// index down into the freed name, in ascending order.
					if (i2 == Global.get().sel_layer) {
						tfile.delete();
					} else
						tfile.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2 - 1)));
				}
			}
		}

		//если остался один слой
		Global.get().max_layers--;
		if (Global.get().max_layers == 1) {
			Global.get().anim_was_saved = false;
		}
		if (Global.get().sel_layer >= Global.get().max_layers) {
			Global.get().sel_layer = Global.get().max_layers - 1;
		}

		refreshFramesFiles();
		//ждем окончания сборки проекта
		try {
			// Waits in proportion to the amount of pixel data still to rebuild, e.g. 2 frames, 3
			// layers above the selection, 64x64 image: 2*3*4096/10000 = 2 ms.
			Thread.sleep((Global.get().max_anims * (Global.get().max_layers - Global.get().sel_layer) * Global.get().image_width * Global.get().image_height)
					/ 10000);
		} catch (InterruptedException e) {}
		Global.get().refreshAll();
	}

	////////////////////////////////////////////////////////////////////
	public void moveLayer(int side, int sel_anim) {
		// side: 0 sends the layer to the bottom index, 1 moves it one down, 2 one up, 3 to index
		// 0; any other value returns before anything is saved.
		int new_pos = 0;

		switch (side) {
			case 0:// to bottom
				new_pos = Global.get().max_layers - 1;
				break;
			case 1:// one down
				new_pos = Global.get().sel_layer + 1;
				break;
			case 2:// one up
				new_pos = Global.get().sel_layer - 1;
				break;
			case 3:// to top
				new_pos = 0;
				break;
			default:
				return;
		}

		Global.get().saveUndoProject();

		createFirstLayer(sel_anim);

		//сохраняем перемещаемый слой
		File
				layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

		layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(Global.get().max_layers)));

		//сохраняем имя, коэффициента и альфы
		if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
			Global.get().layer_name[Global.get().max_layers] = Global.get().layer_name[Global.get().sel_layer];
			Global.get().layer_mode[Global.get().max_layers] = Global.get().layer_mode[Global.get().sel_layer];
			Global.get().layer_alpha[Global.get().max_layers] = Global.get().layer_alpha[Global.get().sel_layer];
		}

		//сдвигаем нужные
		if (new_pos < Global.get().sel_layer) {
			// Moving to a lower index: files from new_pos up to sel_layer - 1 each move up one,
			// highest first, so no rename lands on an existing file.
			for (int i = Global.get().sel_layer; i > new_pos; i--) {
				layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i - 1));
				if (layer_file.exists()) {
					layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i)));
				}

				//сдвигаем имя, коэффициента и альфы
				if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
					Global.get().layer_name[i] = Global.get().layer_name[i - 1];
					Global.get().layer_mode[i] = Global.get().layer_mode[i - 1];
					Global.get().layer_alpha[i] = Global.get().layer_alpha[i - 1];
				}
			}
		} else if (new_pos > Global.get().sel_layer) {
			// Moving to a higher index: files from sel_layer + 1 to new_pos each move down one,
			// lowest first, into the slot just freed.
			for (int i = Global.get().sel_layer + 1; i <= new_pos; i++) {
				layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i));
				if (layer_file.exists()) {
					layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(i - 1)));
				}

				//сдвигаем имя, коэффициента и альфы
				if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
					Global.get().layer_name[i - 1] = Global.get().layer_name[i];
					Global.get().layer_mode[i - 1] = Global.get().layer_mode[i];
					Global.get().layer_alpha[i - 1] = Global.get().layer_alpha[i];
				}
			}
		}

		//записываем перемещаемый слой в нужное место
		layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(Global.get().max_layers));
		layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(sel_anim) + Global.get().fillZeros(new_pos)));

		//восстанавливаем имя, коэффициента и альфы
		if (sel_anim == Global.get().sel_anim && (Global.get().conf_all_frames || Global.get().max_anims <= 1)) {
			Global.get().layer_name[new_pos] = Global.get().layer_name[Global.get().max_layers];
			Global.get().layer_mode[new_pos] = Global.get().layer_mode[Global.get().max_layers];
			Global.get().layer_alpha[new_pos] = Global.get().layer_alpha[Global.get().max_layers];
		}
	}

	////////////////////////////////////////////////////////////////////
	private int mg_pos[];

	/**
	 * Sorts mg_pos descending. Deleting or moving higher frame indices first keeps the lower
	 * indices still to be handled valid.
	 */
	private void sortPos() {
		for (int i = 0; i < mg_number; i++) {
			for (int i2 = i; i2 < mg_number; i2++) {
				if (mg_pos[i2] > mg_pos[i]) {
					int
							old = mg_pos[i2];
					mg_pos[i2] = mg_pos[i];
					mg_pos[i] = old;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	public void removeSelected() {
		if (manage) {
			Global.get().saveUndoProject();

			// Descending order matters here: after each delete, anim_rate entries above that frame
			// shift down, which must not disturb frames still pending.
			sortPos();
			for (int i = 0; i < mg_number; i++) {
				Global.get().getTempFile("bitmap" + Global.get().fillZeros(mg_pos[i])).delete();
				for (int i2 = mg_pos[i]; i2 < Global.get().max_anims - 1; i2++) {
					Global.get().anim_rate[i2] = Global.get().anim_rate[i2 + 1];
				}

				for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
					File
							tfile = Global.get().getTempFile("layer" + Global.get().fillZeros(mg_pos[i]) + Global.get().fillZeros(i2));
					if (tfile.exists()) {
						tfile.delete();
					}
				}
			}

			Global.get().max_anims -= mg_number;
			if (Global.get().sel_anim >= Global.get().max_anims) {
				Global.get().sel_anim = Global.get().max_anims - 1;
			}

			// The deleted frames leave gaps in the temp file numbering; sortTempFiles is expected
			// to close them after all deletes.
			Global.get().sortTempFiles();
			Global.get().not_modify_image = false;
			mg_number = 0;
			Global.get().refreshAll();
		}
	}

	////////////////////////////////////////////////////////////////////
	public void copySelected() {
		if (manage) {
			Global.get().saveUndoProject();

			MAX_ANIMS = Global.get().getMaxAnims();
			// The copies are appended after the last frame, so the total must stay within
			// getMaxAnims.
			if (Global.get().max_anims + mg_number <= MAX_ANIMS) {
				Global.get().sortTempFiles();
				sortPos();
				for (int i = 0; i < mg_number; i++) {
					// mg_pos is sorted descending, so reading from mg_number - i - 1 walks it in
					// ascending order and the copies keep the original frame order.
					Global.get().anim_rate[Global.get().max_anims + i] = Global.get().anim_rate[mg_pos[mg_number - i - 1]];

					File
							file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(mg_pos[mg_number - i - 1]));
					File
							new_file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().max_anims + i));
					try {
						Global.get().fileCopy(file, new_file);

						for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
							File
									layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(mg_pos[mg_number - i - 1]) + Global.get().fillZeros(i2));
							File
									new_layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().max_anims + i) + Global.get().fillZeros(i2));
							if (layer_file.exists()) {
								Global.get().fileCopy(layer_file, new_layer_file);
							}
						}
					} catch (IOException e) {}
				}

				Global.get().not_modify_image = false;

				Global.get().max_anims += mg_number;
				Global.get().sortTempFiles();
				// Selects the first of the newly appended copies.
				Global.get().sel_anim = Global.get().max_anims - mg_number;
				Global.get().refreshAll();
			} else {
				InfoBar.create(String.format(getString(R.string.error_32), String.valueOf(MAX_ANIMS)), 0);
			}
		}
	}

////////////////////////////////////////////////////////////////////
	private void cutSelected() {
		if (mg_number != 0) {
			// At least one frame must remain unselected, otherwise there is nothing to move the
			// selection next to.
			if (mg_number < Global.get().max_anims) {
				Global.get().saveUndoProject();
				// The first call marks the selected frames and arms move; a second call cancels
				// it.
				if (!move) {
					for (int i = 0; i < mg_number; i++) {
						but_anim[mg_pos[i]].setBackgroundResource(R.drawable.but_mark_back);
						setPadding(but_anim[mg_pos[i]]);
					}
					move = true;
					sortPos();
					Global.get().not_modify_image = false;
				} else {
					move = false;
					selectBut(1, null);
				}
			} else {
				InfoBar.create(R.string.error_31, 0);
			}
		} else {
			InfoBar.create(R.string.error_21, 0);
		}
	}

	public void moveSelected() {
		Global.get().saveUndoProject();
		Global.get().sortTempFiles();
		int new_sel_anim = Global.get().sel_anim;

		//выносим выбранные кадры за пределы
		for (int i = 0; i < mg_number; i++) {
			Global.get().anim_rate[Global.get().max_anims + i] = Global.get().anim_rate[mg_pos[mg_number - i - 1]];
			Global.get().anim_rate[mg_pos[mg_number - i - 1]] = 0;

			File
					file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(mg_pos[mg_number - i - 1]));
			file.renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().max_anims + i)));

			for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
				File
						layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(mg_pos[mg_number - i - 1]) + Global.get().fillZeros(i2));
				if (layer_file.exists()) {
					layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().max_anims + i) + Global.get().fillZeros(i2)));
				}
			}

			// Each moved frame that stood before the current frame lowers the index where the
			// moved block will land.
			if (mg_pos[mg_number - i - 1] < Global.get().sel_anim) {
				new_sel_anim--;
			}
		}

		//сдвигаем остальные под выбранные
		int shift_move = 0;
		// Frames after the current one are parked after the moved block, so that after compaction
		// the moved frames follow the current frame directly.
		for (int i = Global.get().sel_anim + 1; i < Global.get().max_anims; i++) {
			File
					file = Global.get().getTempFile("bitmap" + Global.get().fillZeros(i));
			if (file.exists()) {
				Global.get().anim_rate[Global.get().max_anims + mg_number + shift_move] = Global.get().anim_rate[i];
				Global.get().anim_rate[i] = 0;
				file.renameTo(Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().max_anims + mg_number + shift_move)));

				for (int i2 = 0; i2 < Global.get().max_layers; i2++) {
					File
							layer_file = Global.get().getTempFile("layer" + Global.get().fillZeros(i) + Global.get().fillZeros(i2));
					if (layer_file.exists()) {
						layer_file.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().max_anims + mg_number + shift_move) + Global.get()
								.fillZeros(i2)));
					}
				}
				shift_move++;
			}
		}

		//сдвигаем кадры после страрых позиций
		int shift = 0;
		for (int i = 0; i < Global.get().max_anims; i++) {
			// Packs nonzero rates leftward over the zero slots left behind; zero is the empty
			// marker, so a frame whose rate is really 0 would be treated as a gap.
			while (Global.get().anim_rate[i] == 0 && shift < Global.get().max_anims) {
				if (Global.get().anim_rate[i + shift] == 0) {
					shift++;
				} else {
					Global.get().anim_rate[i] = Global.get().anim_rate[i + shift];
					Global.get().anim_rate[i + shift] = 0;
				}
			}
		}
		Global.get().sortTempFiles();
		Global.get().not_modify_image = false;
		// Selects the first moved frame, placed right after the former current frame.
		Global.get().sel_anim = new_sel_anim + 1;
		Global.get().refreshAll();
	}

	////////////////////////////////////////////////////////////////////
	private void clearSelection() {
		move = false;
		mg_number = 0;
		selectBut(1, null);
	}

/////////////////////////////////////////////////////////////////////
	private void invertSelection() {
		move = false;
		if (mg_number > 0) {
			// Rebuilds mg_pos as the frames not selected before, in ascending order; with an empty
			// selection, every frame becomes selected.
			boolean select_anim[] = new boolean[Global.get().max_anims];
			Arrays.fill(select_anim, true);
			for (int i = 0; i < mg_number; i++) {
				select_anim[mg_pos[i]] = false;
			}
			int count = 0;
			for (int i = 0; i < Global.get().max_anims; i++) {
				if (select_anim[i]) {
					mg_pos[count] = i;
					count++;
				}
			}
			mg_number = Global.get().max_anims - mg_number;
		} else {
			for (int i = 0; i < Global.get().max_anims; i++) {
				mg_pos[i] = i;
			}
			mg_number = Global.get().max_anims;
		}

		selectBut(1, null);
	}

	public void setTool() {
		// Global.get().tool maps to buttons by this switch; an unknown id leaves the button icons
		// unchanged.
		Button but = null;
		switch (Global.get().tool) {
		case 0:
			but = but_brush;
			break;
		case 1:
			but = but_line;
			break;
		case 2:
			but = but_fill;
			break;
		case 3:
			but = but_swap;
			break;
		case 4:
			but = but_drop;
			break;
		case 5:
			but = but_select;
			break;
		case 6:
			but = but_square;
			break;
		case 7:
			but = but_circle;
			break;
		case 8:
			but = but_spray;
			break;
		case 9:
			but = but_magicwand;
			break;
		}
		if (but != null) {
			Button 
					tools[] = {but_brush, but_line, but_fill, but_swap, but_drop, but_select, but_square, but_circle, but_spray, but_magicwand};
			int
					res_tools[] = {R.drawable.ic_brush, R.drawable.ic_line, R.drawable.ic_fill, R.drawable.ic_swap, R.drawable.ic_drop,
				R.drawable.ic_select, R.drawable.ic_square, R.drawable.ic_circle, R.drawable.ic_spray, R.drawable.ic_magicwand};
			// tools and res_tools must stay in the same order, since each button gets the icon at
			// the same index.
			for (int i = 0, im = 0; i < tools.length; i++, im++) {
				tools[i].setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(res_tools[im]), null, null);
			}
			Global.get().setButTheme(tools);

			Global.get().setButTheme(but, true);
		}

		tool_id = -1;
		refreshScrollButton();

		// 5 - выделение, 9 - волшебная палочка
		if (Global.get().tool == 5 || Global.get().tool == 9) {
			lay_colors.setVisibility(View.GONE);
			if (Global.get().mode_edit == 1) {
				lay_main.setVisibility(View.GONE);
			}

			if (Global.get().tool == 5) {
				// The slide animation plays only when the visibility actually changes, so repeated
				// calls do not replay it.
				if (lay_selection.getVisibility() != View.VISIBLE) {
					lay_selection.startAnimation(Global.get().inside);
				}
				if (Global.get().mode_edit != 0) {
					lay_selection.setVisibility(View.VISIBLE);
				}
			} else {
				if (lay_selection.getVisibility() == View.VISIBLE) {
					lay_selection.startAnimation(Global.get().outside);
				}
				lay_selection.setVisibility(View.GONE);
			}
		} else {
			if (Global.get().mode_edit == 1) {
				if (lay_main.getVisibility() != View.VISIBLE) {
					lay_main.startAnimation(Global.get().inside);
				}
				lay_main.setVisibility(View.VISIBLE);
			}

			if (lay_colors.getVisibility() != View.VISIBLE) {
				lay_colors.startAnimation(Global.get().inside);
			}
			lay_colors.setVisibility(View.VISIBLE);

			if (lay_selection.getVisibility() != View.GONE) {
				lay_selection.startAnimation(Global.get().outside);
			}
			lay_selection.setVisibility(View.GONE);

			mHandler.postDelayed(startConf, 100);
		}
	}
}
