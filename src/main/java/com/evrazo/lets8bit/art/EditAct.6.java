package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.graphics.drawable.Drawable;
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
    public Button[] but_anim, but_layer; // Array botones de las capas y animaciones
    public Drawable[] btm_layer; // Icono con la miniatura del frame para cada capa
    public View selLayer; // Capa seleccionada

    private LinearLayout.LayoutParams layoutParams; // Parámetro del layout para las capas
    private LinearLayout lay_main, lay_anims, lay_colors, lay_selection, lay_manage; // Layouts para el modo de edición
    private Button but_add_frame, but_play; // Botones para añadir frames, reproducir animación
    public LinearLayout lay_layers, lay_sv_layers; // Layout que contiene la lista de capas, ScrollView de las capas
    private boolean manage = false; // Administrar frames o capas
    private boolean move = false; // Si se mueve un frame o una capa
    private int mg_pos[]; // Posiciones en el modo administrar
    private int  mg_number = 0; // Número de frames o capas a administrar
    public boolean play_state = false; // Estado de la reproducción

    /**
     * Añadir capa.
     * @param copy_layer    Si se copia la información de la capa actual.
     */
    public void addLayer(boolean copy_layer) {
        Global.get().not_modify_image = false;
        Global.get().saveUndoProject();
        // Going from one layer to two changes the project's file layout, so the animation is
        // marked as not saved.
        if (Global.get().max_layers == 1) { Global.get().anim_was_saved = false; }
        Global.get().max_layers++;
        // Makes sure the selected frame has layer files before new layer files are added next to
        // them.
        createFirstLayer(Global.get().sel_anim);

        if (copy_layer) {
            for (int f = 0; f < Global.get().max_anims; f++) {
                // The source is the selected layer in every frame. Frames with no file for that
                // layer are skipped, and copy errors are ignored, so the new layer can be missing
                // in some frames.
                File file_orig = Global.get().getTempFile("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(Global.get().sel_layer));
                if (file_orig.exists()) {
                    // The copy is written to index max_layers - 1, the slot just reserved by the
                    // increment above.
                    File file_dest = Global.get().getTempFile("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(Global.get().max_layers-1));
                    try {
                        Global.get().fileCopy(file_orig, file_dest);
                    } catch (IOException ignored) { }
                }
            }
        }

        Button button = getAnimButton();

        // New layer buttons are inserted at position 0, so the list shows the top layer first.
        lay_sv_layers.addView(button, 0, layoutParams);
        final int nl = Global.get().max_layers - 1;
        // Each layer button gets an id of a fixed base plus its layer index, so the index can be
        // recovered from the view id.
        button.setId(-1431699456 + nl);
        but_layer[nl] = button;

        // The thumbnail is cleared so it is not taken from a layer that used this slot earlier.
        btm_layer[nl] = null;

        if (!copy_layer) {
            Global.get().layer_name[nl] = null;
            Global.get().layer_mode[nl] = 0;
            Global.get().layer_alpha[nl] = 100;
        } else {
            // A copied layer takes the source's mode and alpha. It gets a name only if the source
            // had one, with a copy suffix added.
            Global.get().layer_name[nl] = (Global.get().layer_name[Global.get().sel_layer] != null) ?
                    Global.get().layer_name[Global.get().sel_layer] + " " + getString(R.string.copy) : null;
            Global.get().layer_mode[nl] = Global.get().layer_mode[Global.get().sel_layer];
            Global.get().layer_alpha[nl] = Global.get().layer_alpha[Global.get().sel_layer];
        }

        selLayer = button;

        Global.get().sel_layer = nl;
        // An empty new layer is loaded and configured straight away. A copied layer needs its
        // frame files rebuilt from the copied layer files instead.
        if (!copy_layer) {
            selectBut(2, but_layer[Global.get().sel_layer]);
            mHandler.postDelayed(startConf, 100L);
            loadFrame();
        } else {
            refreshFramesFiles();
            Global.get().refreshAll();
        }
    }

    /**
     * Flattens to one layer. The frame files are rebuilt before the arrays are reset. Only the
     * selected layer's name and alpha survive, now on layer 0, and its mode goes back to 0.
     */
    private void mergeAllAndReset() {
        String layName = Global.get().layer_name[Global.get().sel_layer];
        Byte layAlpha = Global.get().layer_alpha[Global.get().sel_layer];
        refreshFramesFiles();
        Arrays.fill(Global.get().layer_name, null);
        Arrays.fill(Global.get().layer_mode, (byte)0);
        Arrays.fill(Global.get().layer_alpha, (byte)100);
        Global.get().layer_name[0] = layName;
        Global.get().layer_alpha[0] = layAlpha;
        Global.get().max_layers = 1;
    }

    /**
     * Fusionar capas.
     * @param mode          Modo de fusión (0, visibles; 1, hacia abajo; 2, hacia arriba; 3, esta desde abajo; 4, desde todo abajo hasta esta).
     * @param only_current  Solo al fotograma actual o a todos los fotogramas.
     */
    public void mergeLayers(int mode, boolean only_current) {
        Global.get().not_modify_image = false;
        Global.get().anim_was_saved = false;
        Global.get().saveUndoProject();
        // With a single frame, the current-frame merge becomes the all-frames merge, so the layer
        // count and layer arrays are also updated.
        if (Global.get().max_anims == 1) { only_current = false; }
        switch (mode) {
            case 0: // Visibles
                // In current-frame mode the other frames keep all their layers. Only this frame's
                // layer files are deleted, and max_layers and the layer arrays are left unchanged.
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, 0, Global.get().max_layers - 1);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    for (int i = 0; i < Global.get().max_layers; i++) {
                        if (i != Global.get().sel_layer) {
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                            dest_file.delete();
                        }
                    }
                } else {
                    mergeAllAndReset();
                    Global.get().sel_layer = 0;
                }
                break;
            case 1: // Hacia abajo
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, Global.get().sel_layer, Global.get().max_layers-1);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    for (int i = Global.get().sel_layer + 1; i < Global.get().max_layers; i++) {
                        File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                        dest_file.delete();
                    }
                } else {
                    // With the bottom layer selected, merging everything above it is the same as
                    // flattening all layers, so the layer data is reset instead.
                    if (Global.get().sel_layer == 0) { // Si es la primera, resetear todas las capas
                        mergeAllAndReset();
                    } else {
                        for (int j = 0; j < Global.get().max_anims; j++) {
                            Global.get().bitmap = getMergedLayer(j, Global.get().sel_layer, Global.get().max_layers - 1);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(j) + Global.get().fillZeros(Global.get().sel_layer));

                            Global.get().saveBitmap(dest_file, true, false);
                        }
                        // Entries from the new top layer up to the old max_layers are cleared, so
                        // stale names, modes and alphas are not picked up if layers are added
                        // later.
                        Arrays.fill(Global.get().layer_name, Global.get().sel_layer + 1, Global.get().max_layers, null);
                        Arrays.fill(Global.get().layer_mode, Global.get().sel_layer + 1, Global.get().max_layers, (byte)0);
                        Arrays.fill(Global.get().layer_alpha, Global.get().sel_layer + 1, Global.get().max_layers, (byte)100);
                        Global.get().max_layers = Global.get().sel_layer + 1;
                    }
                }
                break;
            case 2: // Hacia arriba
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, Global.get().sel_layer, Global.get().sel_layer+1);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer+1));
                    dest_file.delete();
                } else {
                    // Merging the only two layers leaves a single layer, handled by the
                    // flatten-and-reset path.
                    if (Global.get().sel_layer == 0 && Global.get().max_layers == 2) { // Si son las dos únicas capas, resetear todas las capas
                        mergeAllAndReset();
                    } else {
                        for (int k = 0; k < Global.get().max_anims; k++) {
                            Global.get().bitmap = getMergedLayer(k, Global.get().sel_layer, Global.get().sel_layer + 1);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(k) + Global.get().fillZeros(Global.get().sel_layer));

                            Global.get().saveBitmap(dest_file, true, false);
                            // The layer above the merged one, sel_layer + 1, has already been
                            // folded in. Shifting from sel_layer + 2 down to sel_layer + 1 closes
                            // the gap in this frame's files.
                            shiftLayers(k, Global.get().sel_layer + 2, Global.get().sel_layer + 1);
                        }

                        Global.get().max_layers--;
                    }
                }
                break;
            case 3: // Esta desde abajo
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, Global.get().sel_layer-1, Global.get().sel_layer);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer-1));
                    dest_file.delete();
                } else {
                    if (Global.get().sel_layer == 1 && Global.get().max_layers == 2) { // Si son las dos únicas capas, resetear todas las capas
                        mergeAllAndReset();
                        Global.get().sel_layer = 0;
                    } else {
                        // Name, mode and alpha are saved before the loop because shiftLayers
                        // overwrites the entry at sel_layer while shifting. They are then given to
                        // the merged layer at its new index.
                        String layName = Global.get().layer_name[Global.get().sel_layer];
                        byte layMode = Global.get().layer_mode[Global.get().sel_layer];
                        byte layAlpha = Global.get().layer_alpha[Global.get().sel_layer];

                        for (int j = 0; j < Global.get().max_anims; j++) {
                            Global.get().bitmap = getMergedLayer(j, Global.get().sel_layer-1, Global.get().sel_layer);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(j) + Global.get().fillZeros(Global.get().sel_layer-1));

                            Global.get().saveBitmap(dest_file, true, false);
                            // Layers above the selection slide down by one into the slot the
                            // selected layer left after being merged into the one below.
                            shiftLayers(j, Global.get().sel_layer+1, Global.get().sel_layer);
                        }

                        Global.get().max_layers--;
                        Global.get().sel_layer--;
                        Global.get().layer_name[Global.get().sel_layer] = layName;
                        Global.get().layer_mode[Global.get().sel_layer] = layMode;
                        Global.get().layer_alpha[Global.get().sel_layer] = layAlpha;
                    }
                }
                break;
            case 4: // Desde todo abajo hasta esta
                if (only_current) {
                    Global.get().bitmap = getMergedLayer(Global.get().sel_anim, 0, Global.get().sel_layer);
                    File final_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));

                    Global.get().saveBitmap(final_file, true, false);
                    for (int i = 0; i < Global.get().sel_layer; i++) {
                        File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(i));
                        dest_file.delete();
                    }
                } else {
                    // When the top layer is selected, merging it with everything below is the same
                    // as flattening all layers.
                    if (Global.get().sel_layer == Global.get().max_layers - 1) { // Si es el último, resetear todas las capas
                        mergeAllAndReset();
                        Global.get().sel_layer = 0;
                    } else {
                        String layName = Global.get().layer_name[Global.get().sel_layer];
                        byte layMode = Global.get().layer_mode[Global.get().sel_layer];
                        byte layAlpha = Global.get().layer_alpha[Global.get().sel_layer];

                        for (int j = 0; j < Global.get().max_anims; j++) {
                            Global.get().bitmap = getMergedLayer(j, 0, Global.get().sel_layer);
                            File dest_file = Global.get().getTempFile("layer" + Global.get().fillZeros(j) + Global.get().fillZeros(0));

                            Global.get().saveBitmap(dest_file, true, false);
                            // Layers 0 to sel_layer are now one file at index 0. Everything above
                            // moves down to start at 1. Example: with 5 layers and sel_layer 2,
                            // layers 3 and 4 become 1 and 2, and max_layers becomes 3.
                            shiftLayers(j, Global.get().sel_layer+1, 1);
                        }

                        Global.get().max_layers = Global.get().max_layers - Global.get().sel_layer;
                        Global.get().sel_layer = 0;
                        Global.get().layer_name[Global.get().sel_layer] = layName;
                        Global.get().layer_mode[Global.get().sel_layer] = layMode;
                        Global.get().layer_alpha[Global.get().sel_layer] = layAlpha;
                    }
                }
                break;
        }
        // Temp files are re-sorted only after changes that span every frame. If more than one
        // layer is left, the frame files are rebuilt either here or, for heavy work, by the load
        // bar task. The early return skips refreshAll in that case.
        if (!only_current) {
            Global.get().sortTempFiles();
            if (Global.get().max_layers > 1 ) {
                if (!isNotHardOperation()) {
                    LoadBar.create(64);
                    return;
                }
                refreshFramesFiles();
            }
        }

        Global.get().refreshAll();
    }

    /**
     * Desplazar los ficheros y datos de las capas de un fotograma.
     * @param frame     Fotograma.
     * @param from      Primera capa a desplazar.
     * @param to        Posición de destino de la primera capa.
     */
    public void shiftLayers(int frame, int from, int to) {
        Global.get().saveUndoProject();
        int offset = from - to;
        // Layers are moved in ascending order. This is only correct when from is greater than to,
        // so each destination has already been moved or merged away before it is overwritten.
        // Example: from 3, to 2 renames 3 to 2, then 4 to 3.
        for (; from < Global.get().max_layers; from++) {
            File file_orig = Global.get().getTempFile("layer" + Global.get().fillZeros(frame) + Global.get().fillZeros(from));
            int dest = from - offset;
            file_orig.renameTo(Global.get().getTempFile("layer" + Global.get().fillZeros(frame) + Global.get().fillZeros(dest)));
            // Name, mode and alpha arrays are shared by every frame, so they are shifted once, on
            // the pass for the selected frame. A caller that skips that frame leaves the arrays
            // unshifted.
            if (frame == Global.get().sel_anim) {
                Global.get().layer_name[dest] = Global.get().layer_name[from];
                Global.get().layer_mode[dest] = Global.get().layer_mode[from];
                Global.get().layer_alpha[dest] = Global.get().layer_alpha[from];
            }
        }
    }

    /**
     * Copiar la capa actual a todos los fotogramas.
     */
    public void copyLayerToAllFrames() {
        Global.get().not_modify_image = false;
        Global.get().saveUndoProject();
        // With one layer, each frame is a single bitmap file. The selected frame's bitmap replaces
        // every other frame's.
        if (Global.get().max_layers <= 1) {
            File file_orig = Global.get().getTempFile("bitmap" + Global.get().fillZeros(Global.get().sel_anim));
            for (int f = 0; f < Global.get().max_anims; f++) {
                if (f != Global.get().sel_anim) {
                    File file_dest = Global.get().getTempFile("bitmap" + Global.get().fillZeros(f));
                    if (file_dest.exists()) {
                        file_dest.delete();
                    }
                    try {
                        Global.get().fileCopy(file_orig, file_dest);
                    } catch (IOException ignored) { }
                }
            }
        } else {
            File file_orig = Global.get().getTempFile("layer" + Global.get().fillZeros(Global.get().sel_anim) + Global.get().fillZeros(Global.get().sel_layer));
            for (int f = 0; f < Global.get().max_anims; f++) {
                if (f != Global.get().sel_anim) {
                    // Other frames may not have layer files yet, so they are created before the
                    // selected layer is copied into the same index.
                    createFirstLayer(f);
                    File file_dest = Global.get().getTempFile("layer" + Global.get().fillZeros(f) + Global.get().fillZeros(Global.get().sel_layer));
                    if (file_dest.exists()) {
                        file_dest.delete();
                    }
                    try {
                        Global.get().fileCopy(file_orig, file_dest);
                    } catch (IOException ignored) { }
                }
            }
            refreshFramesFiles();
        }
        Global.get().refreshAll();
    }

    public boolean isManage() {
        return manage;
    }

    /**
     * Pasar a modo manage.
     */
    public void startManage() {
        edit_view.checkSelection();

        // The current frame is saved before entering manage mode, so frame reordering works from
        // the files on disk.
        saveCurrentFrame();
        mg_number = 0;
        manage = true;
        move = false;

        // Frame refreshing stops while in manage mode. cancelManage posts mRunnable again.
        mHandler.removeCallbacks(mRunnable); // Quitar refresco frames
        mHandler.postDelayed(startConf, 300L);

        if (play_state) {
            play_state = false;
            refreshPlayState();
        }
        but_add_frame.setVisibility(View.GONE);
        but_play.setVisibility(View.GONE);

        switch (Global.get().mode_edit) {
            case 0:
                lay_anims.setVisibility(View.VISIBLE);
                lay_colors.setVisibility(View.GONE);
                lay_main.setVisibility(View.VISIBLE);
                lay_main.startAnimation(Global.get().inside);
                break;
            case 1:
                lay_anims.setVisibility(View.VISIBLE);
                lay_colors.setVisibility(View.GONE);
                lay_main.startAnimation(Global.get().inside);
                lay_colors.setVisibility(View.GONE);
                break;
            case 2:
                lay_colors.setVisibility(View.GONE);
                break;
        }

        if (lay_selection.getVisibility() == View.VISIBLE) {
            lay_selection.setVisibility(View.GONE);
            lay_selection.startAnimation(Global.get().outside);
        }
        if (lay_layers.getVisibility() == View.VISIBLE) {
            lay_layers.setVisibility(View.GONE);
            lay_layers.startAnimation(Global.get().outside);
        }
        // The entry animation plays only if the panel was hidden, so calling this again does not
        // replay it.
        if (lay_manage.getVisibility() != View.VISIBLE) {
            lay_manage.startAnimation(Global.get().inside);
        }
        lay_manage.setVisibility(View.VISIBLE);
    }

    // Añadir o quitar posición
    private void togglePos(View bmpb) {
        boolean in_array = false;
        for (int i = 0; i < mg_number; i++)
            if (mg_pos[i] == bmpb.getId() + 65536) {
                if (!in_array) {
                    in_array = true;
                    // Removing an entry shrinks the count first, then shifts the tail left over
                    // slot i. With 3 entries and i = 1, one element moves from index 2 to index 1.
                    mg_number--;
                    if (mg_number - i >= 0)
                        System.arraycopy(mg_pos, i + 1, mg_pos, i, mg_number - i);
                }
            }
        if (!in_array) {
            // This relies on mg_pos having room for one more entry than mg_number.
            mg_pos[mg_number] = bmpb.getId() + 65536;
            mg_number++;
        }
    }

    /**
     * Salir del modo manage.
     */
    public void cancelManage() {
        if (!manage) return;

        manage = false;
        move = false;
        // On leaving manage mode, mg_number is set to 1 rather than 0. startManage sets it back to
        // 0.
        mg_number = 1;
        // Managing may have deleted frames, so the selected frame index is clamped to the last
        // frame that still exists.
        if (Global.get().sel_anim >= Global.get().max_anims) { Global.get().sel_anim = Global.get().max_anims - 1;}
        selectBut(1, but_anim[Global.get().sel_anim]);
        mHandler.postDelayed(startAnim, 50);

        mHandler.postDelayed(startConf, 300L);
        // The refresh delay is capped at 100 ms. Example: with MAX_FPS 5 the delay is 1000 / 10 =
        // 100 ms, and with 25 it is 40 ms.
        mHandler.postDelayed(mRunnable, 1000/Math.max(10, Global.get().MAX_FPS));
        refreshPlayState();

        but_add_frame.setVisibility(View.VISIBLE);
        but_play.setVisibility(View.VISIBLE);

        switch (Global.get().mode_edit) {
            case 0:
                lay_main.setVisibility(View.GONE);
                lay_main.startAnimation(Global.get().outside);
                break;
            case 1:
                lay_anims.setVisibility(View.GONE);
                if (Global.get().tool != 5) {
                    lay_colors.setVisibility(View.VISIBLE);
                    lay_main.startAnimation(Global.get().inside);
                } else {
                    lay_selection.setVisibility(View.VISIBLE);
                    lay_selection.startAnimation(Global.get().inside);
                }
            case 2:
                if (Global.get().tool != 5) {
                    lay_colors.setVisibility(View.VISIBLE);
                    lay_colors.startAnimation(Global.get().inside);
                } else {
                    lay_selection.setVisibility(View.VISIBLE);
                    lay_selection.startAnimation(Global.get().inside);
                }
                but_add_frame.startAnimation(Global.get().inside);
                but_play.startAnimation(Global.get().inside);
                break;
        }

        // The layers panel comes back only when it is enabled and the edit mode is above 0.
        if (lay_layers.getVisibility() == View.GONE && Global.get().show_layers && Global.get().mode_edit > 0) {
            lay_layers.setVisibility(View.VISIBLE);
            lay_layers.startAnimation(Global.get().inside);
        }
        if (lay_manage.getVisibility() != View.GONE) {
            lay_manage.startAnimation(Global.get().outside);
        }
        lay_manage.setVisibility(View.GONE);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1000 triggers a full refresh. Other messages are ignored.
            if (msg.what == 1000) {
                Global.get().refreshAll();
            }
        }
    };
    Runnable startAnim = new Runnable() {
        public void run() {
            edit_view.redraw();
            // Removing any queued copies keeps several posts of startAnim from redrawing more than
            // once.
            mHandler.removeCallbacks(startAnim);
        }
    };

}
