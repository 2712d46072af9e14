package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Scanner;

public class Global {

    //-------------------------ATRIBUTTOS
    public final int MAX_PX;

    public int sel_color;

    public Activity current;

    public int image_width, image_height;

    //Configuracion: eliminar colores duplicados al agregar una paleta
    public boolean conf_del_duplicate_colors;
    //Configuracion: desplazamiento facil del lienzo
    public boolean conf_easy_scroll;

    //Rutas y nombres de los archivos abiertos
    public String[] file_name;
    public String[] file_dir;

    //Imagen cargada para editar
    public Bitmap loaded_bitmap;
    //Boolean que indica si se modificó la imagen
    public boolean not_modify_image;
    //Boolean que indica si la animacion fue guardada
    public boolean anim_was_saved;

    //Datos de las capas
    public String[] layer_name;
    public byte[] layer_mode;
    public byte[] layer_alpha;
    public int sel_layer;
    public int max_layers;

    //Datos de los frames
    public byte[] anim_rate;
    public int sel_anim;
    public int max_anims;

    
    // ---------------------------------------- MODULO DE COLORES --------------------------------------------

    //Cantidad de colores de la paleta
    public int max_colors;
    //Array con todos los colores (ARGB)
    public int[] color;

    //Boolean que indica si se modificó la paleta
    public boolean not_modify_palette;

    //Cargar un archivo de paleta (Soportados: .plt, .pal, .gpl, .txt, .hex e imagenes)
    boolean loadPalette(File file, boolean add) {
        String path_palette = file.getAbsolutePath();
        if (file.exists()) {
            try {
                FileInputStream reader = new FileInputStream(file);
                int start;
                if (add) start = max_colors;
                else start = 0;
                int available_data = reader.available();
                String process_ext = file.getName().substring(file.getName().length() - 4);
                // The temporary palette file is always read as .plt, whatever its extension.
                if (process_ext.equalsIgnoreCase(".plt") || file.equals(getTempFile("palette"))) {
                    int hdr[] = new int[3];
                    if (available_data > 3)
                        for (int i = 0; i < 3; i++) hdr[i] = reader.read();
                    //Si es un archivo .plt
                    if (available_data > 3 && hdr[0] == 'p' && hdr[1] == 'l' && hdr[2] == 't') {
                        // Each .plt entry is 8 bytes after the 3-byte "plt" header; for example a
                        // 35-byte file gives (35-3)/8 = 4 colors.
                        max_colors = start + (available_data - 3) / 8;
                        if (max_colors - start < 1) {
                            max_colors = start;
                            Log.e("load", "Palette empty");
                        }
                        for (int i = start; i < max_colors; i++) {
                            // Colors are capped at 10000 slots; past that the load stops and the
                            // palette keeps what it read so far.
                            if (i < 10000) {
                                char[] aux = new char[8];
                                for (int c = 0; c < 8; c++) {
                                    // Each byte contributes only the first hex digit of its value,
                                    // so the 8 bytes build one 8-digit ARGB string.
                                    aux[c] = Integer.toHexString(reader.read()).charAt(0);
                                }
                                // Parsing as long and casting keeps values with the alpha high bit
                                // set, such as FF000000, which Integer.parseInt would reject.
                                color[i] = (int) Long.parseLong(String.valueOf(aux), 16);
                                if (add && conf_del_duplicate_colors) {
                                    for (int j = 0; j < i; j++) {
                                        // A duplicate steps i back so the next color reuses the
                                        // slot and shrinks max_colors by one; the max_colors >
                                        // start guard keeps the count from dropping below the
                                        // earlier palette.
                                        if (color[i] == color[j] && max_colors > start) {
                                            i--;
                                            max_colors--;
                                        }
                                    }
                                }
                            } else {
                                if (!file.equals(getTempFile("palette")) && !getPalette(0).equals(getNewPalette())) {
                                    Log.e("load", "Max colors limited");
                                    InfoBar.create(R.string.error_24, 0);
                                }
                                break;
                            }
                        }
                        // A fresh load marks the palette unmodified; appending counts as a
                        // modification.
                        not_modify_palette = !add;
                        reader.close();
                        // The color screen is refreshed only when it is the current activity; the
                        // cast depends on that class name check.
                        if (current.getLocalClassName().equals("ColorAct")) {
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                    } else {
                        reader.close();
                        loadConf();
                        InfoBar.create(R.string.error_25, 0);
                    }
                    return false;
                } else if (process_ext.equalsIgnoreCase(".pal") || process_ext.equalsIgnoreCase(".gpl") || process_ext.equalsIgnoreCase(".txt")) {
                    int[] hdr = new int[8];
                    if (available_data > 8)
                        for (int i = 0; i < 8; i++) hdr[i] = reader.read();
                    // The stream is only used for the 8-byte signature check; the Scanner reopens
                    // the file to read the text.
                    reader.close();
                    //Si el archivo es JASC-PAL
                    if (available_data > 10 && hdr[0] == 'J' && hdr[1] == 'A' && hdr[2] == 'S' && hdr[3] == 'C' && hdr[4] == '-' && hdr[5] == 'P' && hdr[6] == 'A' && hdr[7] == 'L') {
                        Scanner nr = new Scanner(file);
                        // JASC-PAL has a header line and a version line before the color count, so
                        // both are skipped.
                        if (nr.hasNextLine()) nr.nextLine();
                        if (nr.hasNextLine()) nr.nextLine();
                        if (nr.hasNextInt()) {
                            max_colors = start + nr.nextInt();
                            if (max_colors - start < 1) {
                                max_colors = start;
                                Log.e("load", "Palette empty");
                            }
                            for (int i = start; i < max_colors; i++) {
                                if (nr.hasNextInt()) {
                                    if (i < 10000) {
                                        // Each entry is three decimal integers R G B, and alpha is
                                        // always opaque.
                                        color[i] = Color.rgb(nr.nextInt(), nr.nextInt(), nr.nextInt());
                                        if (add && conf_del_duplicate_colors) {
                                            for (int j = 0; j < i; j++) {
                                                if (color[i] == color[j] && max_colors > start) {
                                                    i--;
                                                    max_colors--;
                                                }
                                            }
                                        }
                                    } else {
                                        if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette())) {
                                            Log.e("load", "Max colors limited");
                                            InfoBar.create(R.string.error_24, 0);
                                        }
                                        break;
                                    }
                                } else break;
                            }
                        } else return false;
                        not_modify_palette = !add;
                        nr.close();
                        if (current.getLocalClassName().equals("ColorAct")) {
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                        //Si el archivo es .gpl
                    } else if (available_data > 10 && hdr[0] == 'G' && hdr[1] == 'I' && hdr[2] == 'M' && hdr[3] == 'P') {
                        Scanner nr = new Scanner(file);
                        // Lines are skipped until the "#Colors:" token; if it never appears the
                        // loop breaks and next() reads whatever token comes after.
                        while (!nr.hasNext("#Colors:")) {
                            if (nr.hasNextLine()) nr.nextLine();
                            else break;
                        }
                        nr.next();
                        if (nr.hasNextInt()) {
                            max_colors = start + nr.nextInt();
                            if (max_colors - start < 1) {
                                max_colors = start;
                                Log.e("load", "Palette empty");
                            }
                            for (int i = start; i < max_colors; i++) {
                                if (nr.hasNextInt()) {
                                    if (i < 10000) {
                                        color[i] = Color.rgb(nr.nextInt(), nr.nextInt(), nr.nextInt());
                                        if (add && conf_del_duplicate_colors) {
                                            for (int j = 0; j < i; j++) {
                                                if (color[i] == color[j] && max_colors > start) {
                                                    i--;
                                                    max_colors--;
                                                }
                                            }
                                        }
                                        // Drops the rest of the line, such as a GIMP color name,
                                        // so the next R G B starts on a fresh line.
                                        if (nr.hasNextLine()) nr.nextLine();
                                    } else {
                                        if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette())) {
                                            Log.e("load", "Max colors limited");
                                            InfoBar.create(R.string.error_24, 0);
                                        }
                                        break;
                                    }
                                } else break;
                            }
                        } else return false;
                        not_modify_palette = !add;
                        nr.close();
                        if (current.getLocalClassName().equals("ColorAct")) {
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                        //Si el archivo empieza con ";paint"
                    } else if (available_data > 10 && hdr[0] == ';' && hdr[1] == 'p' && hdr[2] == 'a' && hdr[3] == 'i' && hdr[4] == 'n' && hdr[5] == 't') {
                        Scanner nr = new Scanner(file);
                        while (!nr.hasNext(";Colors:")) {
                            if (nr.hasNextLine()) nr.nextLine();
                            else break;
                        }
                        nr.next();
                        if (nr.hasNextInt()) {
                            max_colors = start + nr.nextInt();
                            if (max_colors - start < 1) {
                                max_colors = start;
                                Log.e("load", "Palette empty");
                            }
                            for (int i = start; i < max_colors; i++) {
                                if (nr.hasNext()) {
                                    if (i < 10000) {
                                        // ;paint entries are hex tokens that already include
                                        // alpha.
                                        color[i] = (int) Long.parseLong(nr.next(), 16);
                                        if (add && conf_del_duplicate_colors) {
                                            for (int j = 0; j < i; j++) {
                                                if (color[i] == color[j] && max_colors > start) {
                                                    i--;
                                                    max_colors--;
                                                }
                                            }
                                        }
                                    } else {
                                        if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette())) {
                                            Log.e("load", "Max colors limited");
                                            InfoBar.create(R.string.error_24, 0);
                                        }
                                        break;
                                    }
                                } else break;
                            }
                        } else return false;
                        not_modify_palette = !add;
                        nr.close();
                        if (current.getLocalClassName().equals("ColorAct")) {
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                        //Si no cumple con los formatos de paletas conocidos
                    } else {
                        reader.close();
                        loadConf();
                        InfoBar.create(R.string.error_25, 0);
                    }
                    return false;
                } else if (process_ext.equalsIgnoreCase(".hex")) {
                    Scanner nr = new Scanner(file);
                    if (nr.hasNext()) {
                        int i;
                        for (i = 0; nr.hasNext(); i++) {
                            int index = start + i;
                            if (index < 10000) {
                                // .hex entries are RRGGBB, so FF is put in front to make them
                                // opaque.
                                color[index] = (int) Long.parseLong("FF" + nr.next(), 16);
                                if (add && conf_del_duplicate_colors) {
                                    for (int j = 0; j < index; j++) {
                                        // Here a duplicate only steps i back; index is recomputed
                                        // from i, so the next token overwrites the slot.
                                        if (color[index] == color[j] && i > 0) {
                                            i--;
                                        }
                                    }
                                }
                            } else {
                                if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette())) {
                                    Log.e("load", "Max colors limited");
                                    InfoBar.create(R.string.error_24, 0);
                                }
                                // Sets the count so that start + i reaches exactly 10000 when
                                // start equals max_colors.
                                i = 10000 - max_colors;
                                break;
                            }
                        }
                        max_colors = start + i;
                        if (max_colors - start < 1) {
                            max_colors = start;
                            Log.e("load", "Palette empty");
                        }
                        not_modify_palette = !add;
                        nr.close();
                        if (current.getLocalClassName().equals("ColorAct")) {
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else if (isImage(file) || file.equals(getTempFile("reference"))) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), op);
                    long max_RAM = RAM();
                    // Bounds-only decode leaves outWidth/outHeight at -1 when the file cannot be
                    // read, so -1 is rejected too; the long casts keep width*height*4 from
                    // overflowing int before the RAM check.
                    if ((long) op.outWidth * op.outHeight * 4 > max_RAM || ((long) op.outWidth * op.outHeight > MAX_PX)
                            || op.outWidth == -1 || op.outHeight == -1) {
                        DecimalFormat df = new DecimalFormat("0.##");
                        String result = df.format((double) MAX_PX / 1024.0 / 1024.0);
                        InfoBar.create(String.format(current.getString(R.string.error_03), result), 0);
                        loadConf();
                        return false;
                    } else {
                        op.inDither = false;
                        op.inJustDecodeBounds = false;
                        Bitmap bmap = Bitmap.createBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), op));
                        int length = bmap.getWidth() * bmap.getHeight();
                        int[] bitmap_pixels = new int[length];
                        bmap.getPixels(bitmap_pixels, 0, bmap.getWidth(), 0, 0, bmap.getWidth(), bmap.getHeight());
                        max_colors = start + length;
                        if (max_colors - start < 1) {
                            max_colors = start;
                            Log.e("load", "Palette empty");
                        }
                        for (int i = start, a = 0; i < max_colors; i++, a++) {
                            color[i] = bitmap_pixels[a];
                            // Fully transparent pixels (value 0) are dropped; stepping i back
                            // while a keeps advancing overwrites the slot with the next source
                            // pixel.
                            if (color[i] == 0 && max_colors > start && i >= start) {
                                i--;
                                max_colors--;
                            }
                            //Se compara con la paleta previa solo si se eliminan duplicados
                            for (int b = (add && conf_del_duplicate_colors) ? 0 : start; b < i; b++) {
                                if (Math.abs(Color.alpha(color[i]) - Color.alpha(color[b])) <= 10 &&
                                        Math.abs(Color.red(color[i]) - Color.red(color[b])) <= 10 &&
                                        Math.abs(Color.green(color[i]) - Color.green(color[b])) <= 10 &&
                                        Math.abs(Color.blue(color[i]) - Color.blue(color[b])) <= 10) {
                                    if (max_colors > start) {
                                        i--;
                                        max_colors--;
                                    }
                                }
                            }
                        }
                        // The image loop writes color[i] for every surviving pixel before this cap
                        // applies, so the cap only trims the count afterwards.
                        if (max_colors >= 10000) {
                            max_colors = 10000;
                            if (!file.equals(getTempFile("palette")) && !getPalette(0).equals(getNewPalette())) {
                                Log.e("load", "Max colors limited");
                                InfoBar.create(R.string.error_24, 0);
                            }
                        }
                        not_modify_palette = !add;
                        if (current.getLocalClassName().equals("ColorAct")) {
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                //Se supero la cantidad maxima de colores o el archivo no es valido
                if (10000 - max_colors < 0) {
                    max_colors = 10000;
                    if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette())) {
                        Log.e("load", "Max colors limited");
                        InfoBar.create(R.string.error_24, 0);
                    }
                } else {
                    loadConf();
                    if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette()))
                        InfoBar.create(R.string.invalid_palette, 0);
                }
            }
            if (current.getLocalClassName().equals("ColorAct"))
                ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 100);
            // For any file but the temporary palette, selection goes to the last color; the
            // success paths return earlier and set it to start instead.
            if (!file.equals(getTempFile("palette"))) {
                sel_color = max_colors - 1;
            }
        } else {
            // A missing temporary or new palette fails silently; other files show an error.
            if (!file.equals(getTempFile("palette")) && !file.equals(getNewPalette())) {
                Log.e("load", "File [" + path_palette + "] not exist!");
                loadConf();
                InfoBar.create(String.format(current.getString(R.string.error_04), path_palette), 0);
            }
            return false;
        }
        return false;
    }

    // ---------------------------------------- MODULO DE LIENZOS --------------------------------------------

    //Posición en X e Y donde se dibujará el lienzo en el lienzo
    public byte pos_x, pos_y;

    //Lienzo actual a guardar
    public Bitmap bitmap;

    //Imagen abierta con las nuevas medidas
    public Bitmap opened_bitmap;

    //Escala para exportar .gif
    public int gif_scale;

    /**
     * Resets the file size first so the new frame is built with default dimensions.
     */
    void loadDefaultFrame() {
        resetFileSize();
        loadNewFrame();
    }

    void loadNewFrame() {
        this.resetFileConf();
        // The new animation file gives the default folder and name for the edited file.
        File anim = this.getNewAnim();
        //Ruta de la imagen
        file_dir[0] = anim.getAbsolutePath().substring(0, anim.getAbsolutePath().lastIndexOf(File.separator));
        //Nombre de la imagen
        file_name[0] = anim.getName();
        //La imagen a editar aun no fue modificada
        not_modify_image = true;
        //Reseteamos el estado del guardado a falso
        anim_was_saved = false;
        //Reestablecemos el zoom
        this.resetZoom();
        //El lienzo donde se abre la imagen a editar queda vacio
        loaded_bitmap = null;
        //Cargamos un nuevo lienzo
        ((EditAct) current).edit_view.loadBitmap();
        //Nos aseguramos de tener una capa
        max_layers = 1;
        //El nuevo lienzo estará en la capa 0
        sel_layer = 0;
        //Nos aseguramos de tener un frame
        max_anims = 1;
        //El nuevo frame será el frame 0
        sel_anim = 0;
        //Reseteamos todos los nombres de capa
        Arrays.fill(layer_name, null);
        //Reseteamos todos los modos de capa
        Arrays.fill(layer_mode, (byte) (0));
        //Reseteamos todos los porcentajes de transparencia de las capas
        Arrays.fill(layer_alpha, (byte) (100));
        //Reseteamos el rate del frame
        Arrays.fill(anim_rate, (byte) (10));
        //Seleccionamos el nuevo lienzo
        bitmap = ((EditAct) current).edit_view.bitmap;
        //Guardamos un nuevo frame como bitmap 0000
        saveBitmap(this.getTempFile("bitmap0000"), true, false);
        //Ordenamos los archivos temporales
        sortTempFiles(true);
        //Refrescamos todo
        this.refreshAll();
        //Limpiamos el proyecto temporal
        get().clearTempProject();
        //Calculamos el ratio
        if (image_width > 0 && image_height > 0) {
            // The gif export scale is the largest whole factor that still fits the screen; for
            // example 1080x1920 with a 32x32 image gives min(33, 60) = 33, and the scale is never
            // below 1.
            DisplayMetrics dm = current.getResources().getDisplayMetrics();
            int max_pix_device = Math.min(dm.widthPixels / image_width, dm.heightPixels / image_height);
            gif_scale = Math.max(1, max_pix_device);
        }
    }

    //Al hacer cambios en las medidas de la imagen hay que redimensionar todas las capas y frames
    void resizeBitmapsForFrame(boolean aliased, boolean result_is_frame) {
        get().saveUndoProject();
        //Si la cantidad de memoria RAM dedicada no es suficiente
        long max_RAM = RAM();
        // The memory needed is 4 bytes per pixel for every frame, plus one more frame when the
        // result is added as a new frame.
        if ((opened_bitmap.getWidth() * opened_bitmap.getHeight()) * (max_anims + (result_is_frame ? 1 : 0)) * (long) 4 > max_RAM) {
            DecimalFormat df = new DecimalFormat("0.##");
            double divisor = max_anims + (result_is_frame ? 1 : 0);
            // 1.048576e6 is 1024*1024, so the message shows megapixels per frame.
            String result = df.format((double) max_RAM / 4.0 / 1.048576e6 / divisor);
            InfoBar.create(String.format(current.getString(R.string.error_34), result, max_anims + (result_is_frame ? 1 : 0)), 0);
            get().clearTempProject();
        } else if ((opened_bitmap.getWidth() * opened_bitmap.getHeight() > MAX_PX)) {
            DecimalFormat df = new DecimalFormat("0.##");
            double divisor = MAX_PX;
            String result = df.format(divisor / 1.048576e6);
            InfoBar.create(String.format(current.getString(R.string.error_03), result), 0);
            get().clearTempProject();
        } else if (max_anims > 10000) {
            InfoBar.create(String.format(current.getString(R.string.error_26), 10000), 0);
            get().clearTempProject();
        } else {
            // The new size must be stored before resizeBitmaps, which reads image_width and
            // image_height as the target.
            image_width = opened_bitmap.getWidth();
            image_height = opened_bitmap.getHeight();
            resizeBitmaps(aliased);
            sel_layer = 0;
            if (result_is_frame) {
                // The new frame is appended at the old count, which then goes up by one.
                sel_anim = max_anims++;
            } else if (max_layers > 1) {
                // When the result replaces the current frame, its per-layer files are removed so
                // it is left as a single flattened bitmap.
                for (int j = 0; j < max_layers; j++) {
                    File aux = getTempFile("layer" + fillZeros(sel_anim) + fillZeros(j));
                    if (aux.exists()) aux.delete();
                }
            }
            ((EditAct) current).edit_view.bitmap.eraseColor(0x00000000);
            ((EditAct) current).edit_view.canvas.drawBitmap(opened_bitmap, 0, 0, ((EditAct) current).edit_view.bitmapPaint);
            bitmap = ((EditAct) current).edit_view.bitmap;
            // saveBitmap writes the field bitmap, so it has to be pointed at the edit view bitmap
            // first.
            saveBitmap(getTempFile("bitmap" + fillZeros(sel_anim)), true, false);
            refreshAll();
        }
    }

    //Redimenciona el contenido de todas las capas de todos los frames
    void resizeBitmaps(boolean aliased) {
        //Guardado del ancho y alto de image
        int w = image_width;
        int h = image_height;
        //Guardamos los cambios del frame + capa actual antes de redimencionar
        ((EditAct) current).saveCurrentFrame();
        //Obtenemos las frames desde el directorio files
        Bitmap[] b = getFrames(true);
        //Si no se obtienen los frames no se hace nada
        if (b == null) return;
        //Por cada animacion
        for (int i = 0; i < max_anims; i++) {
            //Si hay mas de una capa
            if (max_layers > 1) {
                //Obtenemos las capas de la animacion 'i'
                Bitmap[] L = getLayers(i, true);
                //Para todas las capas
                for (int j = 0; j < max_layers; j++) {
                    //Si no es capa vacia
                    if (L[j] != null) {
                        //Redimencionar capas
                        if (aliased) {
                            // Aliased mode stretches without filtering, which keeps pixel edges
                            // sharp.
                            bitmap = Bitmap.createScaledBitmap(L[j], w, h, false);
                        } else {
                            // Non-aliased mode does not scale; it places the old content in a new
                            // canvas, shifted by pos_x/pos_y halves of the size difference, so 0,
                            // 1 and 2 roughly give start, center and end alignment.
                            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas prv_canvas = new Canvas(bitmap);
                            prv_canvas.drawBitmap(L[j],
                                    pos_x / 2f * (image_width - ((EditAct) current).edit_view.image_width),
                                    pos_y / 2f * (image_height - ((EditAct) current).edit_view.image_height),
                                    ((EditAct) current).edit_view.bitmapPaint
                            );
                        }
                        //Guardar los cambios de la capa actual
                        saveBitmap(getTempFile("layer" + fillZeros(i) + fillZeros(j)), true, false);
                    }
                }
            }
            //Si el frame actual no es bitmap vacio
            if (b[i] != null) {
                //Redimencionar frames
                if (aliased) {
                    bitmap = Bitmap.createScaledBitmap(b[i], w, h, false);
                } else {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas prv_canvas = new Canvas(bitmap);
                    prv_canvas.drawBitmap(b[i],
                            pos_x / 2f * (image_width - ((EditAct) current).edit_view.image_width),
                            pos_y / 2f * (image_height - ((EditAct) current).edit_view.image_height),
                            ((EditAct) current).edit_view.bitmapPaint
                    );
                }
                //Remplazar
                saveBitmap(getTempFile("bitmap" + fillZeros(i)), true, false);
            }
        }
        //Elimino todas las instancias de imagen inecesarias
        System.gc();
        //Reseteo las listas de deshacer
        resetUndo();
        //La imagen ahora se actuabliza
        not_modify_image = false;
        //Recargo el lienzo
        ((EditAct) current).edit_view.loadBitmap();
        //Me aseguro de que todo se vea bien
        resetZoom();
        //Actualizar image actual con buen enfoque al lienzo antes de aceptar
        ((EditAct) current).edit_view.easyScroll = false;
        ((EditAct) current).edit_view.normalizeScale(false);
        ((EditAct) current).edit_view.easyScroll = conf_easy_scroll;
    }
}
