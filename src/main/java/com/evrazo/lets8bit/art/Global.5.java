package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Scanner;

public class Global {

    public Activity current;
    public Activity previous;

    public String[] file_dir;
    public String[] file_name;
    public Bitmap bitmap;
    public Bitmap opened_bitmap;
    public File opened_file;
    public Bitmap loaded_bitmap;
    public Bitmap reference;
    public int image_width;
    public int image_height;
    public String[] layer_name;
    public byte[] layer_mode;
    public byte[] layer_alpha;
    public byte[] anim_rate;
    public int sel_anim;
    public int max_anims;
    public int sel_layer;
    public int max_layers;
    public Bitmap[] bitmaps;
    public boolean anim_was_saved;
    public int animation_speed;
    public boolean not_modify_image;
    public boolean conf_easy_scroll;
    public int MAX_FPS;

    public final int MAX_PX;
    public final String FILE_DIR;
    public final String ANIM_DIR;

    void loadSprite(Boolean import_file){
        saveConf();
        // A name shorter than four characters makes this substring throw. GIF files take this
        // branch without a sprite-index check; this pass only needs the frame count.
        if(opened_file.getName().substring(opened_file.getName().length() - 4).equalsIgnoreCase(".gif")){
            file_dir[0] = opened_file.getAbsolutePath().substring(0, opened_file.getAbsolutePath().lastIndexOf(File.separator));
            file_name[0] = opened_file.getName();
            lastFiles(false);
            try{
                GifDecoder decoder = new GifDecoder();
                FileInputStream fis = new FileInputStream(opened_file);
                // Only frameCount is read from this decoder. The full frames are decoded again in
                // loadGifSprite.
                decoder.read_only_index = true;
                int status = decoder.read(fis);
                if(status == 0){
                    max_anims = decoder.frameCount;
                } else {
                    // If decoding fails, the GIF is still opened, but as a single frame.
                    max_anims = 1;
                }
            } catch (Exception e) {
                max_anims = 1;
            }
            if(max_anims > 1){
                // The load bar is shown only for animated GIFs.
                LoadBar.create(43);
            }
        } else {
            int[] index = checkSpriteIndex(opened_file);
            // The file is accepted as a sprite when it is imported, has more than one frame, or is
            // taller than one frame (it has layer rows). The code uses index[0] as the frame
            // count, index[1] and index[2] as the frame size, and index[3] as the length of the
            // extra data.
            if(index != null && (import_file || index[0] > 1 || opened_bitmap.getHeight() / index[2] > 1)){
                lastFiles(false);
                file_dir[0] = opened_file.getAbsolutePath().substring(0, opened_file.getAbsolutePath().lastIndexOf(File.separator));
                // Files already in the workspace or animation folder count as saved.
                anim_was_saved = file_dir[0].equals(FILE_DIR) ||file_dir[0].equals(ANIM_DIR);
                Log.v("IS WORKSPACE", String.valueOf(anim_was_saved));
                file_name[0] = opened_file.getName();
                max_anims = index[0];
                sel_anim = max_anims - 1;
                image_width = index[1];
                image_height = index[2];
                // Each row of image_height pixels is one layer, and the last row is not counted
                // here. For example, a height of 96 with image_height 32 gives 2. The
                // no-extra-data branch adds it back, giving 3.
                max_layers = opened_bitmap.getHeight() / image_height - 1;

                // Reset all per-layer and per-frame settings so values from the previous sprite do
                // not survive fields missing from the extra data.
                Arrays.fill(layer_name,null);
                Arrays.fill(layer_mode, (byte) 0);
                Arrays.fill(layer_alpha, (byte) 100);
                Arrays.fill(anim_rate, (byte) 10);


                if(index[3] > 0){
                    // THERE IS EXTRA DATA
                    try{
                        int delimiter = 0;
                        Log.d("Read EXTRA","Start index "+index[3]);

                        FileInputStream fis = new FileInputStream(opened_file);
                        // available() is used as the file length, so the extra data is taken to be
                        // the last index[3] bytes.
                        int fsize = fis.available();
                        char[] data = new char[255];
                        fis.skip(fsize - index[3]);
                        // Extra data must start with '|'. Otherwise it is ignored and the defaults
                        // set above stay.
                        if(fis.read() == '|'){
                            Log.d("Read EXTRA","Start approved");
                            // Each field is text ended by '|'. A field longer than the 255-char
                            // buffer throws, which is caught below and leaves the values read so
                            // far.
                            do{
                                data[delimiter] = (char)fis.read();
                            } while(data[delimiter++] != '|');
                            // When extra data exists, the stored layer count replaces the count
                            // derived from the bitmap height.
                            max_layers = Integer.parseInt(String.valueOf(data,0,delimiter-1));
                            Log.d("Read EXTRA","Max layers "+ max_layers);
                            // Per-layer records (name, mode, alpha) are present only when there is
                            // more than one layer.
                            if(max_layers > 1){
                                for (int i = 0; i < max_layers; i++) {
                                    byte[] tmp = new byte[255];
                                    delimiter = 0;
                                    do{
                                        tmp[delimiter] = (byte)fis.read();
                                    } while(tmp[delimiter++] != '|');
                                    // Names are read as raw bytes and decoded as UTF-8, so
                                    // multi-byte names survive. "?" marks an unnamed layer.
                                    layer_name[i] = new String(Arrays.copyOf(tmp,--delimiter), StandardCharsets.UTF_8);
                                    Log.d("Read EXTRA","Layer name "+ layer_name[i]);
                                    if(layer_name[i].equals("?")) layer_name[i] = null;
                                    delimiter = 0;
                                    do{
                                        data[delimiter] = (char)fis.read();
                                    } while(data[delimiter++] != '|');
                                    layer_mode[i] = Byte.parseByte(String.valueOf(data,0,delimiter-1));
                                    Log.d("Read EXTRA","Layer mode "+ layer_mode[i]);
                                    delimiter = 0;
                                    do{
                                        data[delimiter] = (char)fis.read();
                                    } while(data[delimiter++] != '|');
                                    layer_alpha[i] = Byte.parseByte(String.valueOf(data,0,delimiter-1));
                                    Log.d("Read EXTRA","Layer alpha "+ layer_alpha[i]);
                                }
                            }
                            delimiter = 0;
                            do{
                                data[delimiter] = (char)fis.read();
                            } while(data[delimiter++] != '|');
                            // The speed and rates are stored as byte-sized numbers, so values
                            // above 127 fail Byte.parseByte.
                            animation_speed = Byte.parseByte(String.valueOf(data,0,delimiter-1));
                            Log.d("Read EXTRA","Animation speed "+ animation_speed);
                            // One rate follows for every frame, in frame order.
                            for (int i = 0; i < max_anims; i++) {
                                delimiter = 0;
                                do {
                                    data[delimiter] = (char)fis.read();
                                } while(data[delimiter++] != '|');
                                anim_rate[i] = Byte.parseByte(String.valueOf(data,0,delimiter-1));
                                Log.d("Read EXTRA","Anim rate "+ anim_rate[i]);
                            }
                        }
                        fis.close();
                    }catch (Exception e){
                        Log.d("Read EXTRA","Read error!");
                    }
                    // A parse failure or a stored 0 would leave no layers, so the count is forced
                    // to at least 1.
                    if(max_layers <= 0) max_layers = 1;
                } else {
                    // NO EXTRA DATA
                    max_layers++;
                }
                sel_layer = max_layers - 1;
                LoadBar.create(31);
            }
            else{
                OpenSpriteBar.create(false);
            }
        }
    }

    void loadReference(File f){
        // The reference is fitted inside a square whose side is the shorter screen dimension,
        // keeping its aspect ratio. For example, 2000x1000 on a 1080-wide screen becomes 1080x540.
        reference = loadBitmap(f, false);
        DisplayMetrics dm = current.getResources().getDisplayMetrics();
        int max_dimension = Math.min(dm.widthPixels,dm.heightPixels);
        int width = reference.getWidth();
        int height = reference.getHeight();
        if(width > max_dimension){
            height = (int)((double)max_dimension / (double)width * (double)height);
            width = max_dimension;
        }
        // Checked after the width step because the height can still be too large, for example for
        // a tall image.
        if(height > max_dimension){
            width = (int)((double)max_dimension / (double)height * (double)width);
            height = max_dimension;
        }
        reference = Bitmap.createScaledBitmap(reference,width,height,false);
        // saveBitmap writes the bitmap field, so the reference is set there first.
        bitmap = reference;
        saveBitmap(getTempFile("reference"),true,false);
    }

    void loadGifSprite(){

        // The sprite and layer state is reset because a GIF always loads as a single layer.
        not_modify_image = true;
        anim_was_saved = false;

        resetZoom();

        Arrays.fill(layer_name, null);
        Arrays.fill(layer_mode, (byte) 0);
        Arrays.fill(layer_alpha, (byte) 100);
        Arrays.fill(anim_rate, (byte) 10);
        max_layers = 1;
        sel_layer = 0;

        try{
            FileInputStream fis = new FileInputStream(getFile(0));
            GifDecoder decoder = new GifDecoder();
            int status = decoder.read(fis);
            if(status == 0){
                int gif_size_px = decoder.width * decoder.height;
                // Images larger than MAX_PX pixels are rejected before any frame is decoded.
                if(gif_size_px <= MAX_PX){
                    image_width = decoder.width;
                    image_height = decoder.height;
                    ((EditAct)current).edit_view.bitmap = null;
                    // max_anims comes from the frame count found in loadSprite.
                    int[] frame_delays = new int[max_anims];
                    for (int i = 0; i < max_anims; i++) {
                        sel_anim = i;
                        loaded_bitmap = decoder.getFrame(i);
                        frame_delays[i] = decoder.getDelay(i);
                        bitmap = loaded_bitmap;
                        // Each frame is saved to its own numbered temp file. sel_anim is set first
                        // because it chooses the file name.
                        saveBitmap(getTempFile("bitmap"+ fillZeros(sel_anim)),true,false);
                    }
                    // A delay in ms converts to speed in tenths of fps: a delay of 100 gives
                    // 10000/100 = 100, that is 10.0 fps. The speed is clamped to 1..MAX_FPS*10. A
                    // first delay of 0 throws ArithmeticException, which the generic catch reports
                    // as error_28.
                    animation_speed = Math.max(1,Math.min(MAX_FPS * 10, 10000 / frame_delays[0]));
                    // Speeds above 10 are rounded down to a multiple of 10, for example 143
                    // becomes 140.
                    if(animation_speed > 10) animation_speed = (animation_speed / 10) * 10;
                    if(max_anims > 1){
                        for (int i = 1; i < max_anims; i++) {
                            // A frame's rate is its delay relative to the first frame, in tenths,
                            // clamped to 1..100. For example, 150 against 100 gives 15, then 15
                            // after the rounding below. Frame 0 keeps the default of 10.
                            anim_rate[i] = (byte)Math.max(1,Math.min(100, frame_delays[i]*10 / frame_delays[0]));
                            // Rates 6 and 7 become 7. Rates of 8 and above are rounded down to a
                            // multiple of 5.
                            if(anim_rate[i] >= 6 && anim_rate[i] < 8) anim_rate[i] = 7;
                            if(anim_rate[i] >= 8) anim_rate[i] = (byte) ((anim_rate[i] / 5) * 5);
                        }
                    }
                    refreshAll();
                } else {
                    DecimalFormat df = new DecimalFormat("0.##");
                    // MAX_PX is shown to the user as millions of pixels (divided by 2^20), with up
                    // to two decimals.
                    double size_mb = (double) MAX_PX / 1048576D;
                    String size = df.format(size_mb);
                    InfoBar.create(String.format(current.getString(R.string.error_03), size),0);
                    // Restores the settings saved by saveConf in loadSprite. This return skips the
                    // view refresh below.
                    loadConf();
                    return;
                }
            } else {
                loadConf();
            }
        } catch (OutOfMemoryError e) {
            loadConf();
            InfoBar.create(R.string.error_42,0);
        } catch (Exception e){
            loadConf();
            InfoBar.create(R.string.error_28,0);
        }
        ((EditAct)current).edit_view.loadBitmap();
        resetZoom();
        ((EditAct)current).edit_view.easyScroll = false;
        ((EditAct)current).edit_view.normalizeScale(false);
        ((EditAct)current).edit_view.easyScroll = conf_easy_scroll;
        // Clearing these lets the next open start from a fresh state.
        opened_bitmap = null;
        opened_file = null;
        sortTempFiles(true);
    }

    /**
     * Returns null when neither the current nor the previous activity is EditAct.
     */
    Bitmap[] getFrames(){ return getFrames(false); }
    Bitmap[] getFrames(boolean force_reload){
        EditAct context;
        Bitmap[] out;
        if(current.getLocalClassName().equals("EditAct")){
            context = (EditAct) current;
        } else if(previous.getLocalClassName().equals("EditAct")){
            context = (EditAct) previous;
        } else {
            return null;
        }

        if(context.frames != null){
            // On a forced reload, only frames whose temp file still exists are taken. The other
            // entries stay null.
            if(force_reload){
                out = new Bitmap[max_anims];
                for (int i = 0; i < max_anims; i++) {
                    if(getTempFile("bitmap"+ fillZeros(i)).exists()) out[i] = context.frames[i];
                }
            } else {
                // This is the editor's own array, not a copy.
                out = context.frames;
            }
        } else {
            File[] bitmaps_file = new File[max_anims];
            for (int i = 0; i < max_anims; i++) bitmaps_file[i] = getTempFile("bitmap"+ fillZeros(i));
            // Frames are loaded from temp files only when the editor holds none in memory.
            out = loadFrames(bitmaps_file,force_reload);
        }
        return out;
    }
    /**
     * Layer temp files are named by the frame number followed by the layer number.
     */
    Bitmap[] getLayers(){ return getLayers(sel_anim,false); }
    Bitmap[] getLayers(int anim){ return getLayers(anim,false); }
    Bitmap[] getLayers(int anim, boolean force_reload){
        Bitmap[] out;
        File[] layer_file = new File[max_layers];
        for (int i = 0; i < max_layers; i++) layer_file[i] = getTempFile("layer"+ fillZeros(anim) + fillZeros(i));
        out = loadFrames(layer_file,force_reload);
        return out;
    }
    Bitmap getFrameFromLayers(int anim){
        EditAct context;
        if(current.getLocalClassName().equals("EditAct")){
            context = (EditAct) current;
        } else if(previous.getLocalClassName().equals("EditAct")){
            context = (EditAct) previous;
        } else {
            return null;
        }
        if(max_layers > 1){
            boolean init = false;
            int mode;
            Bitmap[] layers = getLayers(anim);
            Bitmap out = Bitmap.createBitmap(image_width,image_height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(out);
            for (int i = 0; i < max_layers; i++) {
                // Layers with a mode of 5 or more, or with alpha 0, are left out of the composite.
                if(layer_mode[i] < 5 && layer_alpha[i] != 0){
                    cv.save();
                    // The first drawn layer always uses mode 0, so it is drawn plainly onto the
                    // empty canvas rather than blended with nothing.
                    if(init) mode = layer_mode[i];
                    else mode = 0;
                    Paint paint = context.edit_view.getPaint(mode);
                    // Alpha is stored as a percentage and converted to 0..255. For example, 50
                    // gives 127.
                    paint.setAlpha((layer_alpha[i] * 255 / 100));
                    cv.drawBitmap(layers[i], 0, 0, paint);
                    cv.restore();
                    init = true;
                }
            }
            return out;
        } else {
            // A single-layer sprite is just the frame file itself.
            return loadFrame(getTempFile("bitmap"+ fillZeros(anim)), false);
        }
    }

    /**
     * out[0] is a type code: 0 none, 1 directory, 2 corrupt image, 3 invalid palette, 4 plain
     * image, 5 sprite, 6 palette. The meaning and length of the remaining fields depend on that
     * code.
     */
    int[] checkFile(File f){
        int[] out;
        if(!f.isFile()){
            if(f.isDirectory()){
                out = new int[1];
                out[0] = 1; //DIR
            } else {
                out = new int[1];
                out[0] = 0; //NULL
            }
        } else if(f.getName().length() < 4){
            out = new int[1];
            out[0] = 0; //NULL
        } else{
            String ext = f.getName().substring(f.getName().length() - 4);
            byte[] header;
            if(isImage(f)){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no pixel memory is allocated. A width or
                    // height of 0 means the image is unreadable.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    if(options.outWidth > 0 && options.outHeight > 0){
                        int[] index = checkSpriteIndex(f);
                        if(index == null){
                            out = new int[3];
                            out[0] = 4; // PLAIN IMAGE
                            out[1] = options.outWidth;
                            out[2] = options.outHeight;
                        } else {
                            // The sprite fields are reordered to width, height, frame count,
                            // index[4], then the extra-data length.
                            out = new int[6];
                            out[0] = 5; // IMAGE WITH SPRITE INDEX
                            out[1] = index[1];
                            out[2] = index[2];
                            out[3] = index[0];
                            out[4] = index[4];
                            out[5] = index[3];
                        }
                    } else {
                        out = new int[1];
                        out[0] = 2; // CORRUPT IMAGE
                    }
            } else if(ext.equalsIgnoreCase(".plt")){
                int pallete_size;
                try{
                    FileInputStream fis = new FileInputStream(f);
                    int fsize = fis.available();
                    out = new int[3];
                    for (int i = 0; i < 3; i++) out[i] = fis.read();
                    fis.close();
                    // A .plt file must be longer than the three-byte "plt" magic.
                    if(!(fsize > 3 && out[0] == 'p' && out[1] == 'l' && out[2] == 't')){
                        return new int[]{3};
                    }
                    // Each colour entry takes 8 bytes after the magic. For example, a 35-byte file
                    // gives (35-3)/8 = 4.
                    pallete_size = (fsize - 3) / 8;
                } catch (Exception e){
                    return new int[]{3};
                }
                out = new int[2];
                out[0] = 6; // PLT PALETTE
                out[1] = pallete_size;
            } else if(ext.equalsIgnoreCase(".pal") || ext.equalsIgnoreCase(".txt") || ext.equalsIgnoreCase(".gpl")){
                int pallete_size;
                try {
                    FileInputStream fis = new FileInputStream(f);
                    int fsize = fis.available();
                    header = new byte[8];
                    for (int i = 0; i < 8; i++) header[i] = (byte) fis.read();
                    fis.close();
                    // The .pal, .txt and .gpl formats are told apart by the header content, not by
                    // the extension.
                    if (fsize > 10 && header[0] == 'J' && header[1] == 'A' && header[2] == 'S' && header[3] == 'C' && header[4] == '-' && header[5] == 'P' && header[6] == 'A' && header[7] == 'L') {
                        try {
                            Scanner scanner = new Scanner(f);
                            // The colour count is the first integer after the two header lines.
                            if (scanner.hasNextLine()) scanner.nextLine();
                            if (scanner.hasNextLine()) scanner.nextLine();
                            if (scanner.hasNextInt()) {
                                pallete_size = scanner.nextInt();
                            } else {
                                return new int[]{3};
                            }
                            scanner.close();
                        } catch (Exception e) {
                            return new int[]{3};
                        }
                    } else if (fsize > 10 && header[0] == 'G' && header[1] == 'I' && header[2] == 'M' && header[3] == 'P') {
                        try {
                            Scanner scanner = new Scanner(f);
                            // Tokens are skipped until "#Colors:". If it is missing, the loop ends
                            // at end of file and next() throws, which returns code 3.
                            while (!scanner.hasNext("#Colors:")) {
                                if (scanner.hasNextLine()) {
                                    scanner.nextLine();
                                } else {
                                    break;
                                }
                            }
                            // Consumes the "#Colors:" token itself so that the count comes next.
                            scanner.next();
                            if (scanner.hasNextInt()) {
                                pallete_size = scanner.nextInt();
                            } else {
                                return new int[]{3};
                            }
                            scanner.close();
                        } catch (Exception e) {
                            return new int[]{3};
                        }
                    } else if (fsize > 10 && header[0] == ';' && header[1] == 'p' && header[2] == 'a' && header[3] == 'i' && header[4] == 'n' && header[5] == 't') {
                        try {
                            Scanner scanner = new Scanner(f);
                            // Same search as the GIMP branch, using the ";Colors:" marker.
                            while (!scanner.hasNext(";Colors:")) {
                                if (scanner.hasNextLine()) {
                                    scanner.nextLine();
                                } else {
                                    break;
                                }
                            }
                            scanner.next();
                            if (scanner.hasNextInt()) {
                                pallete_size = scanner.nextInt();
                            } else {
                                return new int[]{3};
                            }
                            scanner.close();
                        } catch (Exception e) {
                            return new int[]{3};
                        }
                    } else {
                        return new int[]{3};
                    }
                } catch (Exception e) {
                    return new int[]{3};
                }
                out = new int[2];
                out[0] = 6; // PAL PALETTE
                out[1] = pallete_size;


            } else if(ext.equalsIgnoreCase(".hex")){
                int pallete_size = 0;
                try {
                    Scanner s = new Scanner(f);
                    // An empty .hex file is invalid.
                    if(!s.hasNext()) return new int[]{3};
                    while (s.hasNext()) {
                        // Every token must parse as hexadecimal. The first one that fails makes
                        // the whole file invalid. Otherwise the size is the token count.
                        Long.parseLong(s.next(), 16);
                        pallete_size++;
                    }
                    s.close();
                } catch (Exception e) {
                    return new int[]{3};
                }
                out = new int[2];
                out[0] = 6; // HEX PALETTE
                out[1] = pallete_size;
            } else {
                out = new int[1];
                out[0] = 0; //NULL
            }
        }
        return out;
    }

    boolean hasIndex(File f) {
        boolean out;
        try{
            FileInputStream fis = new FileInputStream(f);
            int[] header = new int[6];
            int e = fis.available();
            // The trailer is the last 7 bytes: "sprite" followed by one more byte. The e > 6 check
            // rejects files too short to hold it.
            fis.skip(e-7);
            for (int i = 0; i < 6; i++) {
                header[i] = fis.read();
            }
            fis.read();
            fis.close();
            out = e > 6 && header[0] == 's' && header[1] == 'p' && header[2] == 'r' && header[3] == 'i' && header[4] == 't' && header[5] == 'e';

        } catch (Exception ignore){
            out = false;
        }
        return out;
    }

}
