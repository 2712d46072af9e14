/*
 * Holds the pixel editor's shared working state in one instance and moves it between memory,
 * temporary files and saved files. Frames and layers live as PNGs in TEMP_DIR named bitmapNNNN and
 * layerNNNNMMMM, and getFrames, getLayers and getFrameFromLayers read them back. Saved projects
 * are sprite sheets from getProjectBitmap, with a text footer that saveBitmap appends and
 * checkSpriteIndex and loadSprite parse. Palettes load into color and max_colors, undo uses an
 * in-memory ring plus .undo/.redo project files, and saveConf/loadConf persist settings. init must
 * run before get works, and many methods cast current or previous to EditAct or ColorAct.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.widget.TextViewCompat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

/**
 * Activities read and write the public fields directly and nothing here locks them, so the
 * instance is plain shared state for whichever screen is running.
 */
public class Global {

// ###########################################################################################################################
	
    private static Global global;
    
    public final boolean PRO = true;
    
    /**
     * Returns null before init and after finish.
     */
    public static Global get() {
        return global;
    }

    /**
     * On a later call the existing instance is kept and only close is reset, so the activity
     * passed in is not stored; current and previous keep their earlier values.
     */
    static void init(Activity activity) {if (global == null) {global = new Global(activity);} else get().close = false;}
    /**
     * Dropping the reference makes get return null until the next init builds a new instance,
     * which reloads the defaults, the preferences and the config file.
     */
    static void finish() {global = null;}

    /**
     * Both current and previous start as the creating activity, so the lookups that try current
     * and then previous for an EditAct see the same screen at first. The order of the body
     * matters: the recent-file arrays exist before resetFileConf writes slot 0, and resetConf runs
     * last so saved settings override these defaults.
     */
    private Global(Activity current){
        this.current = current;
        previous = current;
        // Settings go in the private preferences file "conf"; saveConf and loadConf use its keys,
        // and buildDirs stores the version code there.
        mSettings = current.getSharedPreferences("conf", 0);
        try{
            // If the package lookup fails, versioncode and versionname keep their defaults of -1
            // and "n/a".
            versioncode = this.current.getPackageManager().getPackageInfo(this.current.getPackageName(), 0).versionCode;
            versionname = this.current.getPackageManager().getPackageInfo(this.current.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e){}
        font = Typeface.createFromAsset(this.current.getBaseContext().getAssets(), "font.ttf");
        inside = AnimationUtils.loadAnimation(this.current.getBaseContext(), R.anim.inside);
        outside = AnimationUtils.loadAnimation(this.current.getBaseContext(), R.anim.outside);
        rotate = AnimationUtils.loadAnimation(this.current.getBaseContext(), R.anim.rotate);
        // The layout controller staggers each child by 0.2 of the inside animation's duration.
        controller = new LayoutAnimationController(inside);
        controller.setDelay(0.2f);
        corn = this.current.getResources().getDimension(R.dimen.but_corn);
        color_width = this.current.getResources().getDimension(R.dimen.color_size);
        anim_width = this.current.getResources().getDimension(R.dimen.anim_size);
        button_width = this.current.getResources().getDimension(R.dimen.but_size);
        button_margins = this.current.getResources().getDimension(R.dimen.panel_offset);
        button_padding = this.current.getResources().getDimension(R.dimen.panel_padding);
        // A button's footprint is its width plus a margin on each side, and a panel adds an offset
        // on each side: with a width of 48 and an offset of 4, button_size is 56 and panel_width
        // 64. button_margins and panel_offset are read from the same dimension, so the two are
        // equal.
        button_size = button_width + button_margins*2;
        panel_offset = this.current.getResources().getDimension(R.dimen.panel_offset);
        panel_width = button_size + panel_offset*2;
        max_last_file_width = this.current.getResources().getDimension(R.dimen.max_last_file_width);

        // The four recent-file arrays start with one slot, enough for resetFileConf to fill slot
        // 0; resetConf later grows them to LAST_FILES + 1 while keeping that slot.
        file_name = new String[1];
        file_dir = new String[1];
        color_name = new String[1];
        color_dir = new String[1];
        file_dir[0] = ANIM_DIR;
        file_name[0] = NEW + PNG;
        color_dir[0] = COLOR_DIR;
        color_name[0] = COLOR_DEF[0];

        // The field initializers have already allocated these MAX_SAMPLES-long tables; this gives
        // every layer no name, mode 0 and 100 percent alpha, and every frame a rate of 10.
        Arrays.fill(layer_name, null);
        Arrays.fill(layer_mode, (byte)0);
        Arrays.fill(layer_alpha, (byte)100);
        Arrays.fill(anim_rate, (byte)10);

        // Picks the first New or "New n" name not yet present in ANIM_DIR and clears zoom and
        // scroll.
        resetFileConf();

        sel_color = 0;
        sel_anim = 0;
        max_anims = 1;
        sel_layer = 0;
        max_layers = 1;
        not_modify_image = true;
        not_modify_palette = true;

        // palette starts with the first default palette
        color = new int[10000];
        // The color array has a fixed 10000 entries, the cap every palette loader checks, while
        // max_colors says how many of them are in use.
        max_colors = DEF_PAL[0].length;
        System.arraycopy(DEF_PAL[0], 0, color, 0, max_colors);

        // Size defaults come first because resetConf calls loadConf, which may replace
        // image_width, image_height and the frame and layer counts with stored values.
        resetFileSize();
        resetConf();
    }

// ###########################################################################################################################

    public int app_start_count = 20;
    
    public int versioncode=-1;
    public String versionname="n/a";
    public boolean show_promo = false;
    
    public SharedPreferences mSettings;
    /**
     * swapColor hands getC and setC to the view's swapColor for every frame and layer.
     */
    int palN, setC, getC;

    /**
     * Methods that need the editor test current first and fall back to previous, so while another
     * activity is current the editor can still be reached through previous.
     */
    public Activity previous, current;

    public boolean close = false;
    public Thread thread = null;

    /**
     * Rotation and mirror settings read by rotateBitmap and mirrorBitmap. pos_x and pos_y anchor
     * old content when resizeBitmaps pads or crops: the offset is pos/2 times the size change, so
     * 0 keeps the left or top edge, 1 centers and 2 keeps the right or bottom edge; growing from
     * 32 to 48 wide with pos_x 1 shifts the content by 8.
     */
    public boolean clockwise;
    public boolean mirror_hor;
    public boolean mirror_ver;
    public byte pos_x;
    public byte pos_y;
    
    public final float DIM = 0.7f;
    public final int MAX_GIF_FPS = 60;
    /**
     * MAX_SAMPLES is both the largest frame count a project may have and the length of the
     * per-layer and per-frame tables below.
     */
    public final int MAX_SAMPLES = 10000;
    public final int MAX_BRUSH = 1000;
    public final int MAX_INTENSITY = 100;
    /**
     * MAX_PX is 2^23 = 8388608 pixels, the largest frame area accepted; the error messages show it
     * divided by 1024 twice, which is 8.
     */
    public final int MAX_PX = (int) Math.pow(2,23);
    
    /**
     * Every extension here has four characters, which the name handling below relies on when it
     * cuts or compares a name's last four characters.
     */
    public final String NEW = "New";
    public final String FRAME = " - frame";
    public final String SELECTION = " - selection";
    public final String PNG = ".png";
    public final String GIF = ".gif";
    public final String PAL = ".pal";
    public final String GPL = ".gpl";
    public final String TXT = ".txt";
    public final String HEX = ".hex";
    public final String PLT = ".plt";
    /**
     * Names of files inside TEMP_DIR: clipboard holds setBuffer's copy, bitmap and layer get a
     * four-digit frame number (and layer number) appended, palette and reference are fixed names,
     * and .undo/.redo are added to the project file name.
     */
    public final String TEMP_BUFFER = "clipboard";
    public final String TEMP_BITMAP = "bitmap";
    public final String TEMP_LAYER = "layer";
    public final String UNDO = ".undo";
    public final String REDO = ".redo";
    public final String TEMP_PALETTE = "palette";
    public final String TEMP_REFERENCE = "reference";
    /**
     * TEMP_INFO is the name of an empty file that buildDirs creates in TEMP_DIR; the text of the
     * name is the warning itself.
     */
    public final String TEMP_INFO =  "! EDIT THIS FILES = LOST SAVED DATA !";
    
    /**
     * These paths are fixed when the instance is built. FILE_DIR and ANIM_DIR name the same
     * folder, so checks against either match both; CACHE_DIR is tried only by getRealPathFromURI.
     */
    public final String SD_DIR = Environment.getExternalStorageDirectory().toString();
    public final String CACHE_DIR = Environment.getDownloadCacheDirectory().toString();
    public final String FILE_DIR = SD_DIR + "/Draw Pixel Art";
    public final String ANIM_DIR = SD_DIR + "/Draw Pixel Art";
    public final String COLOR_DIR = SD_DIR + "/Draw Pixel Art/Palettes";
    public final String DEF_COLOR_DIR = SD_DIR + "/Draw Pixel Art/Palettes/Default";
    public final String TEMP_DIR = SD_DIR + "/Draw Pixel Art/App state";
    
	/**
	 * Built-in palette file names, index for index with the rows of DEF_PAL; entry 0 is also the
	 * palette name a new instance starts with.
	 */
	public final String[] COLOR_DEF = new String[]{
		"Default" + PLT, 
		"ZX Spectrum" + PLT, "NES" + PLT, "GAMEBOY" + PLT, "SEGA Master System (EGA)" + PLT, "Apple II" + PLT, 
		"Commandore VIC-20" + PLT, "Commandore 64" + PLT, "CGA for IBM-PC" + PLT, "Mattel Aquarius" + PLT, 
		"MSX systems" + PLT, "Thomson MO5" + PLT, "Amstrad CPC" + PLT, 
		"Grayscale" + PLT, "Lights and shadows" + PLT
	};
	/**
	 * ARGB values of the built-in palettes; row i is written to COLOR_DEF[i] by
	 * buildDefaultPalettes, and row 0 is the palette a new instance starts with.
	 */
	public final int[][] DEF_PAL = new int[][]{{
		/*Default*/
		0xFFFFFFFF, 0xFF7F7F7F, 0xFF000000, 0xFFFF7F7F, 0xFFFF0000, 0xFF7F0000, 0xFFFFBF7F, 0xFFFF7F00, 0xFFFF7F3F, 
		0xFFFFFF7F, 0xFFFFFF00, 0xFF7F7F00, 0xFFBFFF7F, 0xFF7FFF00, 0xFF3F7F00, 0xFF7FFF7F, 0xFF00FF00, 0xFF007F00, 
		0xFF7FFFBF, 0xFF00FF7F, 0xFF007F3F, 0xFF7FFFFF, 0xFF00FFFF, 0xFF007F7F, 0xFF7FBFFF, 0xFF007FFF, 0xFF003F7F, 
		0xFF7F7FFF, 0xFF0000FF, 0xFF00007F, 0xFFBF7FFF, 0xFF7F00FF, 0xFF3F007F, 0xFFFF7FFF, 0xFFFF00FF, 0xFF7F007F, 
		0xFFFF7FBF, 0xFFFF007F, 0xFF7F003F
	},{
		/*ZX Spectrum*/
		0xff000000, 0xff0000ff, 0xffff0000, 0xffff00ff, 0xff00ff00, 0xff00ffff, 0xffffff00, 0xffffffff, 
		0xff000000, 0xff0000d7, 0xffd70000, 0xffd700d7, 0xff00d700, 0xff00d7d7, 0xffd7d700, 0xffd7d7d7
	},{
		/*NES*/
		0xff7c7c7c, 0xff0000fc, 0xff0000bc, 0xff4428bc, 0xff940084, 0xffa80020, 0xffa81000, 0xff881400, 0xff503000, 
		0xff007800, 0xff006800, 0xff005800, 0xff004058, 0xff000000, 0xff000000, 0xff000000, 0xffbcbcbc, 0xff0078f8, 
		0xff0058f8, 0xff6844fc, 0xffd800cc, 0xffe40058, 0xfff83800, 0xffe45c10, 0xffac7c00, 0xff00b800, 0xff00a800, 
		0xff00a844, 0xff008888, 0xff000000, 0xff000000, 0xff000000, 0xfff8f8f8, 0xff3cbcfc, 0xff6888fc, 0xff9878f8, 
		0xfff878f8, 0xfff85898, 0xfff87858, 0xfffca044, 0xfff8b800, 0xffb8f818, 0xff58d854, 0xff58f898, 0xff00e8d8, 
		0xff787878, 0xff000000, 0xff000000, 0xfffcfcfc, 0xffa4e4fc, 0xffb8b8f8, 0xffd8b8f8, 0xfff8b8f8, 0xfff8a4c0, 
		0xfff0d0b0, 0xfffce0a8, 0xfff8d878, 0xffd8f878, 0xffb8f8b8, 0xffb8f8d8, 0xff00fcfc, 0xfff8d8f8, 0xff000000, 0xff000000
	},{
		/*GB*/
		0xff9bbc0f, 0xff8bac0f, 0xff306230, 0xff0f380f
	},{
		/*SMS*/
		0xff000000, 0xff550000, 0xff005500, 0xff555500, 0xff000055, 0xff550055, 0xff005555, 0xff555555, 
		0xffaa0000, 0xffff0000, 0xffaa5500, 0xffff5500, 0xffaa0055, 0xffff0055, 0xffaa5555, 0xffff5555, 
		0xff00aa00, 0xff55aa00, 0xff00ff00, 0xff55ff00, 0xff00aa55, 0xff55aa55, 0xff00ff55, 0xff55ff55, 
		0xffaaaa00, 0xffffaa00, 0xffaaff00, 0xffffff00, 0xffaaaa55, 0xffffaa55, 0xffaaff55, 0xffffff55, 
		0xff0000aa, 0xff5500aa, 0xff0055aa, 0xff5555aa, 0xff0000ff, 0xff5500ff, 0xff0055ff, 0xff5555ff, 
		0xffaa00aa, 0xffff00aa, 0xffaa55aa, 0xffff55aa, 0xffaa00ff, 0xffff00ff, 0xffaa55ff, 0xffff55ff, 
		0xff00aaaa, 0xff55aaaa, 0xff00ffaa, 0xff55ffaa, 0xff00aaff, 0xff55aaff, 0xff00ffff, 0xff55ffff, 
		0xffaaaaaa, 0xffffaaaa, 0xffaaffaa, 0xffffffaa, 0xffaaaaff, 0xffffaaff, 0xffaaffff, 0xffc0c0c0, 
		0xffffffff
	},{
		/*AppleII*/
		0xff000000, 0xff6c2940, 0xff403578, 0xffd93cf0, 0xff135740, 0xff808080, 0xff2697f0, 0xffbfb4f8, 0xff404b07, 
		0xffd9680f, 0xffeca8bf, 0xff26c30f, 0xffbfca87, 0xff93d6bf, 0xffffffff
	},{
		/*VIC*/
		0xff000000, 0xffffffff, 0xff782922, 0xff87d6dd, 0xffaa5fb6, 0xff55a049, 0xff40318d, 0xffbfce72, 0xffaa7449, 
		0xffeab489, 0xffb86962, 0xffc7ffff, 0xffea9ff6, 0xff94e089, 0xff8071cc, 0xffffffb2
	},{
		/*C64*/
		0xff000000, 0xffffffff, 0xff883932, 0xff67b6bd, 0xff8b3f96, 0xff55a049, 0xff40318d, 0xffbfce72, 0xff8b5429, 
		0xff574200, 0xffb86962, 0xff646464, 0xff9f9f9f, 0xff94e089, 0xff7869c4, 0xffc0c0c0
	},{
		/*PC*/
		0xff000000, 0xff0000aa, 0xff00aa00, 0xff00aaaa, 0xffaa0000, 0xffaa00aa, 0xffaa5500, 0xffaaaaaa, 
		0xff555555, 0xff5555ff, 0xff55ff55, 0xff55ffff, 0xffff5555, 0xffff55ff, 0xffffff55, 0xffffffff
	},{
		/*Aquarius*/
		0xff000000, 0xff7e192a, 0xffc3001b, 0xff07bf00, 0xff3b972e, 0xffc8b907, 0xffb9b156, 0xff050d68, 0xff0006b7, 
		0xff832790, 0xffb700d1, 0xff40a695, 0xff00c6a4, 0xffbfbfbf, 0xffffffff
	},{
		/*MSX*/
		0xff000000, 0xff3eb849, 0xff74d07d, 0xff5955e0, 0xff8076f1, 0xffb95e51, 0xff65dbef, 0xffdb6559, 0xffff897d, 
		0xffccc35e, 0xffded087, 0xff3aa241, 0xffb766b5, 0xffcccccc, 0xffffffff
	},{
		/*MO5*/
		0xff000000, 0xffff0000, 0xffdd7777, 0xff00ff00, 0xff77dd77, 0xffeebb00, 0xffffff00, 0xffdddd77, 0xff0000ff, 
		0xff7777dd, 0xffff00ff, 0xffdd77ee, 0xff00ffff, 0xffbbffff, 0xffbbbbbb, 0xffffffff
	},{
		/*ACPC*/
		0xff000000, 0xff000080, 0xff0000ff, 0xff800000, 0xff800080, 0xff8000ff, 0xffff0000, 0xffff0080, 0xffff00ff, 
		0xff008000, 0xff008080, 0xff0080ff, 0xff808000, 0xff808080, 0xff8080ff, 0xffff8000, 0xffff8080, 0xffff80ff, 
		0xff00ff00, 0xff00ff80, 0xff00ffff, 0xff80ff00, 0xff80ff80, 0xff80ffff, 0xffffff00, 0xffffff80, 0xffffffff
	},{
		//grayscale
		0xffffffff, 0xffdfdfdf, 0xffbfbfbf, 0xff9f9f9f, 0xff7f7f7f, 0xff5f5f5f, 0xff3f3f3f, 0xff1f1f1f, 0xff000000
	},{
		//shadow
		0xffffffff, 0xbfffffff, 0x7fffffff, 0x3fffffff, 0xff000000, 0xbf000000, 0x7f000000, 0x3f000000
	}};
  
// ###########################################################################################################################

    public final String GAMES_MK = "market://dev?id=0000000000000000000";
    public final String GPLAY_MK = "market://details?id=com.example.drawapp";
    public final String GPLAY_FREE_MK = "market://details?id=com.example.drawapp.free";
    public final String GAMES_URL = "https://play.google.com/store/apps/dev?id=0000000000000000000";
    public final String BLOG_URL = "https://blog.samplestudio.example/";
    public final String GPLAY_URL = "https://play.google.com/store/apps/details?id=com.example.drawapp";
    public final String GPLAY_FREE_URL = "https://play.google.com/store/apps/details?id=com.example.drawapp.free";
    public final String GMAIL_URL = "contact@samplestudio.example";
    public final String FACEBOOK_URL = "https://www.facebook.com/pages/Sample-Studio/000000000000000";
    public final String TWITTER_URL = "https://twitter.com/samplestudio";
    public final String VK_URL = "https://vk.com/samplestudio";

    /**
     * LANGUAGE stores an index into this array; resetConf matches the system language against it
     * and falls back to index 0.
     */
    public final String[] LOCALES = {"en", "ru", "es", "el", "it", "de", "zh"};
    
// ###########################################################################################################################
    
    public String HOME_DIR = FILE_DIR;

    public File bufFile;
    /**
     * opened_file is set briefly by the save methods so that lastFiles(true) or lastColors(true)
     * can read it, then cleared; refreshAll also clears it together with opened_bitmap.
     */
    public File opened_file;
    public File share_file;
    /**
     * Set by loadSprite when the sheet sits in the workspace folder and by resaveSprite; cleared
     * for new projects and by openTempProject.
     */
    public boolean anim_was_saved = false;
    public boolean color_was_saved = false;

    public boolean opened_show = false;
    public boolean opened_goto_show = false;
    public boolean saved_goto_show = false;
    public boolean autosave = true;
    public Bitmap loaded_bitmap;
    public Bitmap opened_bitmap;

    /**
     * gif_delay divides each frame's delay in getGifByteArray, and gif_scale is the whole-pixel
     * enlargement that modifyImage applies; loadNewFrame sets gif_scale to the largest factor that
     * fits the screen.
     */
    public int gif_delay = 100;
    public int gif_scale = 1;
    public boolean gif_share = false;
	public boolean gif_alpha = true;
    
    /**
     * gif_name carries no extension; getGif and getDefDirGif append .gif.
     */
    public String gif_name;
    
// ###########################################################################################################################

    public Bitmap bitmap;
    /**
     * The undo ring: resetUndo allocates MAX_UNDO + 1 frame-sized bitmaps, each with its canvas,
     * and the target arrays below record per slot the frame, layer, scroll and scale to restore.
     */
    public Bitmap[] bitmaps;
    public Bitmap reference;
    public String pal_name;
    /**
     * scale, scrollX and scrollY are zeroed by resetZoom and kept in preferences between runs.
     */
    public float scale;
    public int scrollX;
    public int scrollY;
    public Canvas[] canvases;
    
    /**
     * Set by refreshAll just before it posts the animation rebuild.
     */
    public boolean btm_refresh = true;
    public Bitmap[] btm_anim;
    public float[] targetScales;
    public int[] targetXs;
    public int[] targetYs;
    
    public boolean show_grid = false;
    public boolean show_layers;
    /**
     * Playback speed in tenths of frames per second, as loadGifSprite derives it; stored in the
     * sheet footer and in preferences.
     */
    public int animation_speed = 100;
    public int[] targetFrames;
    public int[] targetLayers;
    
    public int argument;
    
    /**
     * Index into the per-tool arrays; the undo code never auto-undoes tools 2 and 3 and shows no
     * notice for tool 5.
     */
    public int tool;
    /**
     * The per-tool arrays below have one entry for each tool.
     */
    public final int maxTool = 10;
    
    /**
     * Per-tool values get their defaults in resetConf and are then overridden by the preference
     * keys saveConf writes.
     */
    public int[] overlay_mode = new int[maxTool];
    public boolean[] fill_shape = new boolean[maxTool], brush_shape = new boolean[maxTool], brush_into_sel = new boolean[maxTool];
    public int[] brush_size = new int[maxTool], brush_alpha = new int[maxTool];

    public int spray_intensity;
    /**
     * image_angle is in degrees; reframeForRotate turns it into the new frame size and
     * rotateBitmap into the drawing matrix.
     */
    public int image_angle;
    
    /**
     * true means the image has no unsaved change: edits and undo steps clear it, while
     * loadNewFrame and resaveSprite set it.
     */
    public boolean not_modify_image;
    public boolean not_modify_palette;
    
    /**
     * Size of one frame; every temporary frame and layer PNG, and every undo slot, has this size.
     */
    public int image_width, image_height;

    public byte mode_brush, mode_edit, mode_color;
    
    public float button_width;
    public float button_size;
    public float button_margins;
    public float button_padding;
    public float panel_offset;
    public float panel_width;
    public float max_last_file_width;
    public float color_width;
    public float anim_width;
    public float corn;
    public Typeface font;
    public Animation inside, outside, rotate;
    LayoutAnimationController controller;

// ###########################################################################################################################
    
    public boolean conf_browser;
    public boolean conf_browser_ram_mark;
    public boolean conf_play_zoom;
    public boolean conf_def_dir_save;
    public boolean conf_ask_def_dir_save;
    public boolean conf_ask_before_resize;
    public boolean conf_del_duplicate_colors;
    public boolean conf_ask_pick_color;
    public boolean conf_all_frames;
    public int conf_grid;
    public boolean conf_undo_zoom;
    public int conf_edit_volume;
    public int conf_play_volume;
    public int conf_stop_volume;
    public int conf_color_volume;
    public boolean conf_copy_add;
    public int conf_phantom_frame;
    public int conf_back_color;
    public boolean conf_play_interpolation;
    public boolean conf_autoplay;
    public boolean conf_color_autocopy;
    public boolean conf_reframe;
    public boolean conf_show_nwd;
    public int conf_noundo_action;
    public boolean conf_add_after;
    public boolean conf_aspect;
    public int conf_grid_color;
    public int conf_grid_thickness;
    public int conf_grid_cell;
    public int conf_color_theme;
    public boolean conf_grid_alpha;
    public boolean conf_hide_layers;
    public boolean conf_dropper_add;
    public int conf_palette_short_sample;
    public int conf_sel_smooth;
    public int conf_scroll_mode;
    public boolean conf_easy_scroll;
    public boolean conf_show_cursor;
    public boolean conf_ref_fill_frame;

    /**
     * These settings are also persisted in preferences: MAX_UNDO sizes the undo ring, LAST_FILES
     * sizes the recent lists, and a LANGUAGE of -1 means no language has been chosen.
     */
    public int SMOOTH;
    public int MAX_FPS;
    public int MAX_UNDO;
    public int ANIMATION_SPEED;
    public boolean HARDWARE_ACCELERATION;
    public int GIF_ALPHA_COLOR;
    public int LAST_FILES;
    public int LANGUAGE;
    public int ORIENTATION;

    /**
     * Restores every setting to its default, lets loadConf replace them with stored values, and
     * finally picks a language when none was stored. The per-tool loop gives tools 2 and 3 overlay
     * mode 0, tools 0 to 3 no fill, tools 1 and 6 brush_shape true, and every tool size 1 and
     * alpha 100.
     */
    void resetConf(){
    
        mode_brush = 0;
        mode_edit = 2;
        mode_color = 1;
        tool = 0;
        
        for(int i=0; i<maxTool; i++){
                      overlay_mode[i] = (i==2 || i==3)? 0 : 1;
                       fill_shape[i] =  (!(i==0 || i==1 || i==2 || i==3));
                      brush_shape[i] =  (i==1 || i==6);
                       brush_size[i] =  1;
                      brush_alpha[i] =  100;
        }
        
        spray_intensity = 50;
        image_angle = 90;
        clockwise = true;
        mirror_hor = true;
        mirror_ver = false;
        pos_x = 1;
        pos_y = 1;
        
        SMOOTH = 5;
        MAX_FPS = 60;
        MAX_UNDO = 10;
        ANIMATION_SPEED = 10;
        HARDWARE_ACCELERATION = false;
        GIF_ALPHA_COLOR = 0xFF0A0000;
        LAST_FILES = 5;
        LANGUAGE = -1;
        ORIENTATION = 0;

		// Arrays.copyOf keeps slot 0 and any existing entries and pads with null, leaving one slot
		// for the current file plus LAST_FILES recent ones.
		file_name = Arrays.copyOf(file_name, LAST_FILES+1);
		file_dir = Arrays.copyOf(file_dir, LAST_FILES+1);
		color_name = Arrays.copyOf(color_name, LAST_FILES+1);
		color_dir = Arrays.copyOf(color_dir, LAST_FILES+1);
        
        conf_browser = true;
        conf_browser_ram_mark = false;
        conf_play_zoom = true;
        conf_def_dir_save = false;
        conf_ask_def_dir_save = true;
        conf_ask_before_resize = true;
        conf_del_duplicate_colors = true;
        conf_ask_pick_color = true;
        conf_all_frames = true;
        conf_grid = 20;
        conf_undo_zoom = true;
        conf_edit_volume = 0;
        conf_play_volume = 0;
        conf_color_volume = 0;
        conf_copy_add = false;
        conf_phantom_frame = 1;
        conf_back_color = 0;
        conf_play_interpolation = false;
        conf_color_autocopy = false;
        conf_reframe = true;
        conf_show_nwd = false;
        conf_noundo_action = 0;
        conf_add_after = false;
        conf_aspect = true;
        conf_grid_color = 0;
        conf_grid_thickness = 1;
        conf_grid_cell = 0;
        conf_color_theme = 0;
        conf_grid_alpha = true;
        conf_hide_layers = false;
        conf_dropper_add = true;
        conf_palette_short_sample = 2;
        conf_sel_smooth = 2;
        conf_scroll_mode = 2;
        conf_easy_scroll = false;
        conf_show_cursor = true;
        conf_ref_fill_frame = false;
        
		// Runs after the defaults so that only stored values override them; loadConf may also
		// resize the recent arrays to its stored LAST_FILES.
		loadConf();
		if(LANGUAGE<0) {// no saved language: take the system one
			// Compares the default locale's language with each entry; with distinct codes at most
			// one matches, so a Spanish system gives index 2.
			for(int i=0; i<LOCALES.length; i++) if(Locale.getDefault().getLanguage().equals((new Locale(LOCALES[i])).getLanguage())) LANGUAGE = i;
			if(LANGUAGE<0) LANGUAGE = 0; // english
		}
    }
    
// ###########################################################################################################################

    public String[] layer_name = new String[MAX_SAMPLES];
    public byte[]     layer_mode = new byte[MAX_SAMPLES];
    public byte[]    layer_alpha = new byte[MAX_SAMPLES];
    public byte[] anim_rate = new byte[MAX_SAMPLES];
    /**
     * Frames per row when a single-layer sheet is built; the setting is kept in preferences.
     */
    public int max_frames_in_row = 10000;

    /**
     * sel_color indexes color, sel_anim the frames and sel_layer the layers; the counts max_layers
     * and max_anims start at 1.
     */
    public int sel_color;
    public int sel_anim;
    public int sel_layer;
    public int max_layers;
    public int max_anims;

    /**
     * number is the undo slot of the newest step, -1 when the ring is empty; maxNumber is the
     * highest step redo can reach; maxUndo is how many slots resetUndo managed to allocate.
     */
    public int maxNumber;
    public int number;
    public int maxUndo;

    /**
     * color holds ARGB ints in slots 0 to max_colors - 1.
     */
    public int[] color;
    public int max_colors;

    /**
     * Slot 0 of each pair is the open image or palette, with directory and name kept apart; slots
     * 1 to LAST_FILES hold recent files, null where empty.
     */
    public String[] file_name;
    public String[] file_dir;

    public String[] color_name;
    public String[] color_dir;

// ###########################################################################################################################

    void resetFileSize(){
        // A new project is 32 by 32 pixels.
        image_width = 32;
        image_height = 32;
    }

    /**
     * Starting i at -1 makes the first try the bare name: "New.png", then "New 1.png", "New 2.png"
     * and so on, until a name is free in ANIM_DIR. The directory is always ANIM_DIR, and zoom and
     * scroll are cleared afterwards.
     */
    void resetFileConf(){
    
        file_dir[0] = ANIM_DIR;
        int i=-1;
        do{
            file_name[0] = NEW +((++i>0)? " "+i : "")+ PNG;
        } while((new File(ANIM_DIR, file_name[0])).exists());

        resetZoom();

    }

    void resetZoom(){
        scrollX = 0;
        scrollY = 0;
        scale = 0;
    }

// ###########################################################################################################################

	void setColor(int color){
		// Overwrites the selected palette entry and marks the palette as changed.
		this.color[sel_color] = color;
		if(not_modify_palette) not_modify_palette = false;
	}
	
	int getColor(int i){
		// -1 means the selected color
		return (i==-1)? color[sel_color] : color[i];
	}

// ###########################################################################################################################

    long RAM(){return RAM(false);}
    /**
     * Estimates memory left for images: layersSize assumes four bytes per pixel for one bitmap per
     * frame or per layer, whichever count is larger, and the result is the heap limit minus that,
     * never below 0. With 10 frames of 32 by 32, layersSize is 40960 bytes. The 4L keeps the
     * product in long arithmetic; System.gc is only a request.
     */
    long RAM(boolean used){
        System.gc();
        Runtime info = Runtime.getRuntime();
        long layersSize = Math.max(max_anims, max_layers) * 4L * image_width * image_height;
        return used? layersSize : Math.max(0, info.maxMemory() - layersSize);
    }

    /**
     * Counts how many frames fit: whole frame-sized blocks in RAM(), plus the frames or layers
     * already counted there, minus 2, clamped to 1..MAX_SAMPLES. For a 64 by 64 frame (16384
     * bytes), one frame and a 256 MiB heap, RAM() is 268419072, giving 16383 + 1 - 2 = 16382,
     * capped to 10000.
     */
    int getMaxAnims() {
        return Math.min(MAX_SAMPLES, Math.max(1, (int)(RAM()/(image_width*4L*image_height)) + Math.max(max_anims, max_layers) - 2));
    }

    /**
     * On API 11 and later the view's layer type follows HARDWARE_ACCELERATION and the resulting
     * state is logged; older systems only log. Any exception is logged and otherwise ignored.
     */
    void HWAcheck(View v){
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				if(!HARDWARE_ACCELERATION) v.setLayerType(View.LAYER_TYPE_SOFTWARE, null); else v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				Log.w("HARDWARE_ACCELERATION", v.isHardwareAccelerated()? "ON" : "OFF");
			}else Log.e("HARDWARE_ACCELERATION", "AUTO OFF");
		}catch(Exception re){Log.e("HARDWARE_ACCELERATION", "ERROR");}
	}

// ###########################################################################################################################

	void removeColor(){
		// Removes the selected color by shifting the tail one place left. With 5 colors and
		// sel_color 2, entries 3 and 4 move to 2 and 3 and the count becomes 4; removing the last
		// entry copies nothing and moves the selection back by one. A palette is never emptied:
		// with one color only error_30 is shown.
		if (max_colors > 1){
			if(not_modify_palette)
				not_modify_palette = false;
			max_colors--;
			int idx = sel_color;
			System.arraycopy(color, idx + 1, color, idx, max_colors - idx);
			if(sel_color >= max_colors)
				sel_color = max_colors - 1;
		}else{
			InfoBar.create(R.string.error_30, 0);
		}
	}

	/**
	 * Deletes children before the directory itself, because File.delete does not remove a
	 * directory that still has entries.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Creates the app folders and returns false only when FILE_DIR still does not exist after the
	 * retries. The first pass of the loop stores the current version code in preferences; each
	 * pass sleeps 500 ms, so a folder that never appears blocks the caller about 5.5 s over 11
	 * passes. The other folders and the empty TEMP_INFO file are created once, without checking
	 * the results.
	 */
	boolean buildDirs() {
		File file;
		int i = 0;
		file = new File(FILE_DIR);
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

		// ANIM_DIR equals FILE_DIR, so it already exists once the loop above has succeeded.
		file = new File(ANIM_DIR);
		if (!file.exists()) file.mkdirs();

		file = new File(TEMP_DIR);
		if (!file.exists()) file.mkdirs();

		file = new File(TEMP_DIR + File.separator + TEMP_INFO);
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

	/**
	 * Left-pads with zeros to four digits: 7 gives "0007" and 123 gives "0123"; longer numbers are
	 * not cut, so 12345 stays as it is. Temporary file names rely on the four-digit form, and
	 * MAX_SAMPLES of 10000 keeps frame indices within 0 to 9999.
	 */
	String fillZeros(int val){
		String res = String.valueOf(val);
		while(res.length() < 4)
			res = "0" + res;

		return res;
	}

	/**
	 * An empty name gives TEMP_DIR itself, which sortTempFiles and clearTempProject list.
	 */
	File getTempFile(String val){
		return new File(TEMP_DIR, val);
	}

	/**
	 * Returns null when either part of the slot is missing; slot 0 is the open image and higher
	 * slots the recent list.
	 */
	File getFile(int val){
		if(file_dir[val] == null || file_name[val] == null)
			return null;
		else
			return new File(file_dir[val], file_name[val]);
	}

	/**
	 * Drops the four-character extension and appends the 1-based frame number: for "Cat.png" and
	 * sel_anim 2 this gives "Cat - frame0003.png" beside the project file.
	 */
	File getFrameFile(){
		return new File(file_dir[0], file_name[0].substring(0, file_name[0].length() - 4) +
                FRAME + fillZeros(sel_anim + 1) + PNG);
	}

	/**
	 * Like getFrameFile, but inside a folder named after the project, created on demand:
	 * ".../Cat/Cat - frame0003.png".
	 */
	File getAllFrameFile(){
		File file = new File(file_dir[0], file_name[0].substring(0, file_name[0].length() - 4));
		file.mkdirs();
		return new File(file.getAbsolutePath(), file_name[0].substring(0, file_name[0].length() -
                4) + FRAME + fillZeros(sel_anim + 1) + PNG);
	}

	/**
	 * Same name search as resetFileConf, but it only returns the first free New name in ANIM_DIR
	 * without storing it; loadBitmap compares getFile(0) with this result.
	 */
	File getNewAnim(){
		File file;
		String addstr;
		int i = -1;

		do{
			addstr = NEW;

			if(++i > 0)
				addstr += " " + String.valueOf(i);
			addstr += PNG;

			file = new File(ANIM_DIR, addstr);
		}while(file.exists());

		return file;
	}

	/**
	 * Palette counterpart in COLOR_DIR with the .plt extension; loadPalette compares files with it
	 * when deciding whether to show messages.
	 */
	File getNewPalette(){
		File file;
		String addstr;
		int i = -1;

		do{
			addstr = NEW;

			if(++i > 0)
				addstr += " " + String.valueOf(i);
			addstr += PLT;

			file = new File(COLOR_DIR, addstr);
		}while(file.exists());

		return file;
	}

	/**
	 * Null without an opened file; otherwise a name in FILE_DIR built from the opened file's name,
	 * with the frame suffix only when the project has more than one frame, so "Cat.gif" with one
	 * frame gives "Cat.png".
	 */
	File getDefDirFrameFile(){
		if(opened_file != null)
			return new File(FILE_DIR, opened_file.getName().substring(0,
                    opened_file.getName().length() - 4) + ((max_anims > 1)?
                    (FRAME + fillZeros(sel_anim + 1) + PNG) : (PNG)));
		else
			return null;
	}

	/**
	 * Same pattern with the " - selection" suffix instead of a frame number.
	 */
	File getDefDirSelectionFile(){
		if(opened_file != null)
			return new File(FILE_DIR, opened_file.getName().substring(0,
                    opened_file.getName().length() - 4) + SELECTION + PNG);
		else
			return null;
	}

	/**
	 * Like getAllFrameFile, but the project folder is made under ANIM_DIR instead of the project's
	 * own directory.
	 */
	File getDefDirAllFrameFile(){
		File file = new File(ANIM_DIR, file_name[0].substring(0, file_name[0].length() - 4));
		file.mkdirs();
		return new File(file.getAbsolutePath(), file_name[0].substring(0, file_name[0].length() -
                4) + FRAME + fillZeros(sel_anim + 1) + PNG);
	}

	/**
	 * Replaces the project name's extension with .png in ANIM_DIR, so "Walk.gif" is resaved as
	 * "Walk.png".
	 */
	File getDefDirAnim(){
		return new File(ANIM_DIR, file_name[0].substring(0, file_name[0].length() - 4) + PNG);
	}

	File getGif(){
		return new File(file_dir[0], gif_name + GIF);
	}

	File getDefDirGif(){
		return new File(ANIM_DIR, gif_name + GIF);
	}

	File getPalette(int val){
		if(color_dir[val] == null || color_name[val] == null){
			return null;
		}
		else{
			return new File(color_dir[val], color_name[val]);
		}
	}

	/**
	 * Replaces the current palette name's extension with .plt in COLOR_DIR.
	 */
	File getDefDirPalette(){
		return new File(COLOR_DIR, color_name[0].substring(0, color_name[0].length() - 4) + PLT);
	}

	/**
	 * Uses pal_name rather than color_name and gives it the .pal extension.
	 */
	File getDefDirPALname(){
		return new File(COLOR_DIR, pal_name.substring(0, pal_name.length() - 4) + PAL);
	}

	/**
	 * Path of built-in palette sel, as written by buildDefaultPalettes.
	 */
	File getDefPalette(int sel){
		return new File(DEF_COLOR_DIR, COLOR_DEF[sel]);
	}

	void sortTempFiles() {
		sortTempFiles(false);
	}

	/**
	 * Compacts the temporary project after frames were removed or reordered. The first pass walks
	 * TEMP_DIR in name order and gives the i-th bitmapNNNN file the number i, moving its layer
	 * files along; files beyond max_anims are deleted. With bitmap0000, bitmap0002 and bitmap0005
	 * and max_anims 2, 0002 becomes 0001 (its layer0002MMMM files become layer0001MMMM) and 0005
	 * is deleted. The second pass deletes layer files whose frame or layer number is out of range.
	 */
	void sortTempFiles(Boolean preserve_last) {
		int i = 0;
		File file;
		String filename;
		File[] aFiles = getTempFile("").listFiles();
		if(aFiles != null) {
			// Sorting by name orders the four-digit numbers, which the renumbering depends on.
			Arrays.sort(aFiles);
			for (File f : aFiles) {
				if(f.exists()) {
					filename = f.getName();
					Log.d("SORT TEMP FILES", "Found " + filename);
					if (filename.length() > 4) {
						// Only the prefix plus exactly four characters matches, so other temp
						// files such as clipboard or the layer files are skipped here.
						if (filename.substring(0, filename.length() - 4).equals(TEMP_BITMAP)) {
							if(i < max_anims){
								// Matches are taken in ascending order, so the target bitmap{i},
								// with i at most no, has already been renamed away or never
								// existed.
								int no = Integer.parseInt(filename.substring(filename.length() - 4));
								if(no != i){
									if(max_layers > 1){
										for(int j = 0; j < max_layers; j++){
											// Layer files follow their frame and keep their layer
											// number.
											if((file = getTempFile(TEMP_LAYER + fillZeros(no) + fillZeros(j))).exists())
												file.renameTo(getTempFile(TEMP_LAYER + fillZeros(i) + fillZeros(j)));
										}
									}
									Boolean result = f.renameTo(getTempFile(TEMP_BITMAP + fillZeros(i)));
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
					// Layer names are the prefix plus a four-digit frame and a four-digit layer
					// number, as in layer00030001 for frame 3, layer 1.
					if (filename.length() > 8) {
						if (filename.substring(0, filename.length() - 8).equals(TEMP_LAYER)) {
							int no  = Integer.parseInt(filename.substring(filename.length() - 8,
                                    filename.length() - 4));
							if (no < max_anims) {
								int no2 = Integer.parseInt(filename.substring(filename.length() - 4));
								// Kept only when both numbers are in range and the project has
								// more than one layer; with max_layers 1 every layer file is
								// deleted.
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

	/**
	 * Byte-for-byte copy in 1 KB chunks; FileOutputStream truncates an existing target, and
	 * try-with-resources closes both streams even when a read or write throws, the exception then
	 * reaching the caller.
	 */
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

	/**
	 * Moves a palette to the top of the recent list, slot 1. It takes opened_file when droped is
	 * true, with a media scan, and otherwise the palette in slot 0; nothing changes when that file
	 * is missing or LAST_FILES is 0. If the file is already listed at j, only slots 1..j-1 shift
	 * down, otherwise every slot shifts and the last drops off: with A,B,C,D,E, saving C gives
	 * C,A,B,D,E and a new X gives X,A,B,C,D. Entries whose file has vanished become null during
	 * the shift.
	 */
	void lastColors(boolean droped){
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
				for(int j = 1; j <= LAST_FILES; j++){
					if(last_filename.equals(color_name[j]) && parent.equals(color_dir[j])) {
						i = j;
						break;
					}
				}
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

	/**
	 * Same recent-list update as lastColors, for images, using file_dir, file_name and getFile.
	 */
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
				for(int j = 1; j <= LAST_FILES; j++){
					if(last_filename.equals(file_name[j]) && parent.equals(file_dir[j])) {
						i = j;
						break;
					}
				}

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

	/**
	 * Compares the last four characters case-insensitively, so "Skin.GPL" counts; null and names
	 * under four characters are rejected.
	 */
	boolean isPalette(File file){
		if(file == null)
			return false;
		String filename = file.getName();
		if(filename.length() < 4)
			return false;
		filename = filename.substring(filename.length() - 4);

		return	filename.equalsIgnoreCase(PLT) ||
				filename.equalsIgnoreCase(GPL) ||
				filename.equalsIgnoreCase(TXT) ||
				filename.equalsIgnoreCase(HEX) ||
				filename.equalsIgnoreCase(PAL);
	}

	/**
	 * Four-character endings cover .png, .gif, .jpg and .bmp; .jpeg and .webp need a
	 * five-character check, made only for names longer than four characters. "x.jpeg" fails the
	 * four-character test on "jpeg" and passes on ".jpeg".
	 */
	boolean isImage(File file){
		if(file == null)
			return false;
		String filename = file.getName();
		if(filename.length() < 4)
			return false;
		filename = filename.substring(filename.length() - 4);

		return	filename.equalsIgnoreCase(PNG)     ||
				filename.equalsIgnoreCase(GIF)     ||
				filename.equalsIgnoreCase(".jpg")     ||
				(file.getName().length() > 4 &&
				(file.getName().substring(file.getName().length() - 5).equalsIgnoreCase(".jpeg") ||
				file.getName().substring(file.getName().length() - 5).equalsIgnoreCase(".webp"))) ||
				filename.equalsIgnoreCase(".bmp");
	}

	/**
	 * Decodes an image for the clipboard in two passes, bounds first and pixels second. It returns
	 * null when the file is missing or not an image, when the size check below fails, or on any
	 * exception; a null decode makes createBitmap throw, which ends in the same null.
	 */
	Bitmap getBuffer(File file) {
		if(file.exists()){
            Bitmap bmp;
			try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if(options.outWidth == -1 || options.outHeight == -1)
					return null;

				long mem = RAM();
				// ARGB_8888 uses 4 bytes per pixel. The long cast makes the product long, which
				// keeps large dimensions from overflowing int.
				if((long) options.outWidth * options.outHeight * 4L >
					mem) {
					return null;
				}

                options.inDither = false;
                options.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                bmp = Bitmap.createBitmap(bmp);
			} catch (Exception ignored) {
				return null;
			}
			return bmp;
		}
		return null;
	}

	/**
	 * Writes bmp as PNG into TEMP_DIR/clipboard, replacing any earlier copy; the quality value has
	 * no effect for PNG. Any failure, a null bmp included, shows error_09.
	 */
	void setBuffer(Bitmap bmp) {
		File file = getTempFile(TEMP_BUFFER);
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

	/**
	 * Writes the current palette as text: a header line, a version line, the count, then one "R G
	 * B " line per color, every line ending in CR LF. Alpha is dropped, so 0x80102030 is written
	 * as "16 32 48 ". An existing file is kept unless overwrite is set. After a save outside
	 * TEMP_DIR the file goes to the top of the recent palettes through opened_file, which
	 * lastColors(true) reads, and result adds a saved message.
	 */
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
		if(save_state && !file.getParent().equals(TEMP_DIR)){
			opened_file = file;
			lastColors(true);
			opened_file = null;
			if(result)
				InfoBar.create(String.format(current.getString(R.string.file_saved),
                        file.getAbsolutePath()), 0);
		}
	}

	/**
	 * Writes every built-in palette into DEF_COLOR_DIR, overwriting. Going from the last row down
	 * leaves row 0 in color and max_colors at the end, so whatever palette was loaded before is
	 * replaced by the first built-in one.
	 */
	void buildDefaultPalettes(){
		for(int i = COLOR_DEF.length - 1; i >= 0; i--){
			max_colors = DEF_PAL[i].length;
			System.arraycopy(DEF_PAL[i], 0, color, 0, max_colors);
			savePalette(getDefPalette(i), true, false);
		}
	}

	/**
	 * Writes the binary .plt form: the letters p, l, t, then eight bytes per color, each byte one
	 * hex digit (0 to 15) of the eight-digit ARGB value. 0xFF0000FF becomes "ff0000ff" and so the
	 * bytes 15,15,0,0,0,0,15,15, and n colors take 3 + 8n bytes, which loadPalette and checkFile
	 * rely on. Files in DEF_COLOR_DIR are written silently and never enter the recent list; other
	 * saves outside TEMP_DIR add the palette named by color_dir[0] and color_name[0], not file.
	 */
	void savePalette(File file, boolean overwrite, boolean result){
		boolean save_state = true;
		if(file.exists() && !overwrite){
			save_state = false;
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
					// Integer.toHexString drops leading zeros, so the padding restores eight
					// digits: 0x0000FF00 gives "ff00", padded to "0000ff00".
					while(val_str.length() < 8)
						val_str = "0" + val_str;
					char tmp[] = val_str.toCharArray();
					for(j = 0; j < 8; j++){
						out.write(Byte.valueOf(String.copyValueOf(tmp, j, 1), 16));
					}
				}
				out.flush();
				out.close();
				// A built-in palette counts as not saved, so the recent list and the message below
				// are skipped for it.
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

// ###########################################################################################################################

    // ---------------------------------------- MODULO DE COLORES --------------------------------------------

    //Cargar un archivo de paleta (Soportados: .plt, .pal, .gpl, .txt, .hex e imagenes)
    boolean loadPalette(File file, boolean add) {
        // Loads a palette into color, replacing from slot 0 or, with add, appending after the
        // current max_colors. The extension picks the parser: .plt (and the extensionless temp
        // palette) binary, .pal/.gpl/.txt text recognised by header, .hex one RGB token per color
        // made opaque, and images one entry per distinct pixel color. On success it returns true,
        // sets not_modify_palette and, in ColorAct, selects the first new color and posts
        // buildColor. Failures show messages except for the temp palette and the unsaved new
        // palette.
        String path_palette = file.getAbsolutePath();
        if (file.exists()) {
            FileInputStream reader = null;
            try {
                reader = new FileInputStream(file);
                int start;
                if (add) start = max_colors;
                else start = 0;
                // available() serves as the file size here; the header tests and the .plt count
                // use it.
                int available_data = reader.available();
                // A name under four characters makes substring throw, which the catch reports as
                // an invalid palette.
                String process_ext = file.getName().substring(file.getName().length() - 4);
                // The temp palette has no extension, so it is recognised by its path and read as
                // binary.
                if (process_ext.equalsIgnoreCase(PLT) || file.equals(getTempFile(TEMP_PALETTE))) {
                    int hdr[] = new int[3];
                    if (available_data > 3)
                        for (int i = 0; i < 3; i++) hdr[i] = reader.read();
                    //Si es un archivo .plt
                    if (available_data > 3 && hdr[0] == 'p' && hdr[1] == 'l' && hdr[2] == 't') {
                        // Eight bytes per color follow the 3-byte header: a 131-byte file holds
                        // (131 - 3) / 8 = 16 colors, and a partial trailing group is ignored.
                        max_colors = start + (available_data - 3) / 8;
                        if (max_colors - start < 1) {
                            max_colors = start;
                            Log.e("load", "Palette empty");
                        }
                        for (int i = start; i < max_colors; i++) {
                            if (i < 10000) {
                                char[] aux = new char[8];
                                for (int c = 0; c < 8; c++) {
                                    // Each byte is one digit value from 0 to 15, so toHexString
                                    // yields one character; eight of them rebuild the ARGB hex,
                                    // and parsing as long before the int cast keeps values whose
                                    // alpha is 0x80 or more, so "ff0000ff" gives 0xFF0000FF.
                                    aux[c] = Integer.toHexString(reader.read()).charAt(0);
                                }
                                color[i] = (int) Long.parseLong(String.valueOf(aux), 16);
                                // With duplicate removal on while appending, a new color equal to
                                // any earlier entry, the old palette included, is dropped: i and
                                // max_colors step back so the next color read overwrites that
                                // slot.
                                if (add && conf_del_duplicate_colors) {
                                    for (int j = 0; j < i; j++) {
                                        if (color[i] == color[j] && max_colors > start) {
                                            i--;
                                            max_colors--;
                                        }
                                    }
                                }
                            } else {
                                // Reading stops at 10000 entries; the limit message is skipped for
                                // the temp palette and while the current palette is the unsaved
                                // new one.
                                if (!file.equals(getTempFile(TEMP_PALETTE)) && !getPalette(0).equals(getNewPalette())) {
                                    Log.e("load", "Max colors limited");
                                    InfoBar.create(R.string.error_24, 0);
                                }
                                break;
                            }
                        }
                        // Replacing the palette counts as unchanged and appending as a change.
                        not_modify_palette = !add;
                        reader.close();
                        if (current.getLocalClassName().equals("ColorAct")) {
                            // mg_number tells ColorAct how many colors were added.
                            sel_color = start;
                            ((ColorAct) current).mg_number = max_colors - start;
                            ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 10);
                        }
                        return true;
                    } else {
                        reader.close();
                        // An unrecognised header reloads the stored configuration and shows
                        // error_25.
                        loadConf();
                        InfoBar.create(R.string.error_25, 0);
                    }
                    return false;
                } else if (process_ext.equalsIgnoreCase(PAL) || process_ext.equalsIgnoreCase(GPL) || process_ext.equalsIgnoreCase(TXT)) {
                    int[] hdr = new int[8];
                    if (available_data > 8)
                        for (int i = 0; i < 8; i++) hdr[i] = reader.read();
                    // The stream is needed only for the 8-byte sniff; the text formats are then
                    // read again with a Scanner on the file. With 8 bytes or fewer, hdr stays zero
                    // and matches no format.
                    reader.close();
                    //Si el archivo es JASC-PAL
                    if (available_data > 10 && hdr[0] == 'J' && hdr[1] == 'A' && hdr[2] == 'S' && hdr[3] == 'C' && hdr[4] == '-' && hdr[5] == 'P' && hdr[6] == 'A' && hdr[7] == 'L') {
                        Scanner nr = new Scanner(file);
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
                                        if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette())) {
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
                                        if (nr.hasNextLine()) nr.nextLine();
                                    } else {
                                        if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette())) {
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
                                        if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette())) {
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
                } else if (process_ext.equalsIgnoreCase(HEX)) {
                    // Tokens are read until input ends; each gets an FF alpha prefix, so "00FF00"
                    // becomes 0xFF00FF00.
                    Scanner nr = new Scanner(reader);
                    if (nr.hasNext()) {
                        int i;
                        for (i = 0; nr.hasNext(); i++) {
                            int index = start + i;
                            if (index < 10000) {
                                color[index] = (int) Long.parseLong("FF" + nr.next(), 16);
                                if (add && conf_del_duplicate_colors) {
                                    for (int j = 0; j < index; j++) {
                                        // Here a duplicate only steps i back, once per token;
                                        // index is recomputed from i, so the next token overwrites
                                        // the slot.
                                        if (color[index] == color[j] && start + i == index) {
                                            i--;
                                        }
                                    }
                                }
                            } else {
                                if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette())) {
                                    Log.e("load", "Max colors limited");
                                    InfoBar.create(R.string.error_24, 0);
                                }
                                // When appending, start equals max_colors, so start + i comes to
                                // exactly 10000 below.
                                i = 10000 - max_colors;
                                break;
                            }
                        }
                        // The final count is start plus the tokens kept after duplicates were
                        // dropped.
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
                } else if (isImage(file) || file.equals(getTempFile(TEMP_REFERENCE))) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), op);
                    long max_RAM = RAM();
                    // Images too big for RAM() at four bytes per pixel, larger than MAX_PX or not
                    // decodable are refused; the message shows MAX_PX in units of 1024 × 1024
                    // pixels.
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
                        // Every pixel is a candidate. Fully transparent pixels (value 0) are
                        // skipped, and a pixel within 10 on each of alpha, red, green and blue of
                        // an earlier entry is dropped: 0xFF0A0A0A after 0xFF000000 is dropped,
                        // while 0xFF0B0000 is kept. Stepping i back while a still advances makes
                        // the next pixel take the dropped slot. Earlier palette entries are
                        // compared only when appending with duplicate removal on.
                        for (int i = start, a = 0; i < max_colors; i++, a++) {
                            color[i] = bitmap_pixels[a];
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
                        // Caps the count at the array size and reports the limit, except for the
                        // temp palette or while the current palette is the unsaved new one.
                        if (max_colors >= 10000) {
                            max_colors = 10000;
                            if (!file.equals(getTempFile(TEMP_PALETTE)) && !getPalette(0).equals(getNewPalette())) {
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
                    if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette())) {
                        Log.e("load", "Max colors limited");
                        InfoBar.create(R.string.error_24, 0);
                    }
                } else {
                    loadConf();
                    if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette()))
                        InfoBar.create(R.string.invalid_palette, 0);
                }
            } finally {
                // The file is closed on every path, the returns and a failed parse included.
                try { if (reader != null) reader.close(); } catch (IOException ignored) {}
            }
            // Reached only after an exception, since every other path returns inside the try: the
            // palette view is rebuilt after 100 ms and, except for the temp palette, the last
            // color is selected; the method then returns false.
            if (current.getLocalClassName().equals("ColorAct"))
                ((ColorAct) current).mHandler.postDelayed(((ColorAct) current).buildColor, 100);
            if (!file.equals(getTempFile(TEMP_PALETTE))) {
                sel_color = max_colors - 1;
            }
        } else {
            // A missing temp or new palette fails quietly; any other missing file reloads the
            // configuration and names the path in error_04.
            if (!file.equals(getTempFile(TEMP_PALETTE)) && !file.equals(getNewPalette())) {
                Log.e("load", "File [" + path_palette + "] not exist!");
                loadConf();
                InfoBar.create(String.format(current.getString(R.string.error_04), path_palette), 0);
            }
            return false;
        }
        return false;
    }

    // ---------------------------------------- MODULO DE LIENZOS --------------------------------------------
    void loadDefaultFrame() {
        // Starts a 32 by 32 project; loadNewFrame does the rest and needs current to be EditAct.
        resetFileSize();
        loadNewFrame();
    }

    /**
     * Builds an empty one-frame, one-layer project under the first free New name. The order
     * matters: the view's loadBitmap must run before its bitmap is taken into the field saveBitmap
     * writes as bitmap0000, and sortTempFiles then deletes every other frame file and all layer
     * files, since max_anims and max_layers are already 1. clearTempProject removes the
     * project-level undo and redo files.
     */
    void loadNewFrame() {
        this.resetFileConf();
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
            // gif_scale becomes the largest whole enlargement that fits the screen: a 1080 by 1920
            // screen and a 32 by 32 image give min(33, 60) = 33.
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
        // Applies opened_bitmap as the new frame size and content, after saving a project snapshot
        // for undo. Three checks refuse it and drop the undo/redo files: ARGB memory for all
        // frames, plus one when a frame is added, above RAM(); an area above MAX_PX; too many
        // frames. The first message shows the megapixels per frame that would fit: 200,000,000
        // bytes and 4 frames give 200000000 / 4 / 1048576 / 4 ≈ 11.92. Otherwise every frame is
        // resized and opened_bitmap drawn at 0,0 into a new last frame or the selected one.
        if (((long) opened_bitmap.getWidth() * opened_bitmap.getHeight()) * (max_anims + (result_is_frame ? 1 : 0)) * 4 > max_RAM) {
            DecimalFormat df = new DecimalFormat("0.##");
            double divisor = max_anims + (result_is_frame ? 1 : 0);
            String result = df.format((double) max_RAM / 4.0 / 1.048576e6 / divisor);
            InfoBar.create(String.format(current.getString(R.string.error_34), result, max_anims + (result_is_frame ? 1 : 0)), 0);
            get().clearTempProject();
        } else if ((opened_bitmap.getWidth() * opened_bitmap.getHeight() > MAX_PX)) {
            DecimalFormat df = new DecimalFormat("0.##");
            double divisor = MAX_PX;
            String result = df.format(divisor / 1.048576e6);
            InfoBar.create(String.format(current.getString(R.string.error_03), result), 0);
            get().clearTempProject();
        } else if (max_anims > MAX_SAMPLES) {
            InfoBar.create(String.format(current.getString(R.string.error_26), MAX_SAMPLES), 0);
            get().clearTempProject();
        } else {
            // image_width and image_height must hold the new size before resizeBitmaps, which
            // reads them as the target while the view still reports the old size.
            image_width = opened_bitmap.getWidth();
            image_height = opened_bitmap.getHeight();
            resizeBitmaps(aliased);
            sel_layer = 0;
            if (result_is_frame) {
                // Post-increment: with 3 frames the new one gets index 3 and max_anims becomes 4.
                sel_anim = max_anims++;
            } else if (max_layers > 1) {
                // Replacing the selected frame drops its layer files, so it becomes a flat frame
                // drawn from opened_bitmap.
                for (int j = 0; j < max_layers; j++) {
                    File aux = getTempFile(TEMP_LAYER + fillZeros(sel_anim) + fillZeros(j));
                    if (aux.exists()) aux.delete();
                }
            }
            ((EditAct) current).edit_view.bitmap.eraseColor(0x00000000);
            ((EditAct) current).edit_view.canvas.drawBitmap(opened_bitmap, 0, 0, ((EditAct) current).edit_view.bitmapPaint);
            bitmap = ((EditAct) current).edit_view.bitmap;
            saveBitmap(getTempFile(TEMP_BITMAP + fillZeros(sel_anim)), true, false);
            refreshAll();
        }
    }

    //Redimenciona el contenido de todas las capas de todos los frames
    void resizeBitmaps(boolean aliased) {
        //Guardado del ancho y alto de image
        int w = image_width;
        // Resizes every stored frame and layer file to image_width by image_height. The screen's
        // frame is saved first so its latest edits are included; frames and layers missing on disk
        // come back null and are skipped. aliased stretches without filtering; otherwise the old
        // image goes on a blank canvas of the new size at pos_x/2 and pos_y/2 times the size
        // change, the view still giving the old size: 32 to 48 wide with pos_x 2 puts it at x =
        // 16, and shrinking to 16 with pos_x 1 crops 8 on each side.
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
                            bitmap = Bitmap.createScaledBitmap(L[j], w, h, false);
                        } else {
                            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas prv_canvas = new Canvas(bitmap);
                            prv_canvas.drawBitmap(L[j],
                                    pos_x / 2f * (image_width - ((EditAct) current).edit_view.image_width),
                                    pos_y / 2f * (image_height - ((EditAct) current).edit_view.image_height),
                                    ((EditAct) current).edit_view.bitmapPaint
                            );
                        }
                        //Guardar los cambios de la capa actual
                        saveBitmap(getTempFile(TEMP_LAYER + fillZeros(i) + fillZeros(j)), true, false);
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
                saveBitmap(getTempFile(TEMP_BITMAP + fillZeros(i)), true, false);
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

// ###########################################################################################################################

	void addFx(int FX) {
		((EditAct) current).edit_view.checkSelection();
		
		// Applies effect FX to the current image only, or with conf_all_frames to every frame.
		// Single-layer projects pass each frame through the view and save the result; layered ones
		// treat a frame without layer files as one layer seeded from the frame image, fill other
		// missing layers with blanks, apply the effect to each layer and save it, and rebuild the
		// frame file with getFrameFromLayers. refreshAll then reloads the editor.
		if (!conf_all_frames) {
			((EditAct) current).edit_view.addFx(FX);
		} else {
			((EditAct) current).saveCurrentFrame();
		
			if (max_layers <= 1) {
				Bitmap[] frames = getFrames();
				if (frames == null) {
					return;
				}
				
				for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
					bitmap = ((EditAct) current).edit_view.addFx(FX, frames[currentAnimation]);
					saveBitmap(getTempFile(TEMP_BITMAP + fillZeros(currentAnimation)), true, false);
				}
			} else {
				for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
					Bitmap[] layers = getLayers(currentAnimation, true);
					Bitmap[] layersChk = new Bitmap[layers.length];
					Arrays.fill(layersChk, null);
					// Comparing with an all-null array tests that no layer file exists for this
					// frame.
					if (Arrays.equals(layers, layersChk)) {
						Bitmap[] b = loadFrames(new File[] { getTempFile(TEMP_BITMAP+fillZeros(currentAnimation)) }, false);
						if (b == null) {
							return;
						}
						layers[0] = b[0];
					}
					for (int cl = 0; cl < max_layers; cl++) {
						if (layers[cl] == null) {
							layers[cl] = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
						}
						
						bitmap = ((EditAct) current).edit_view.addFx(FX, layers[cl]);
						saveBitmap(getTempFile(TEMP_LAYER + fillZeros(currentAnimation) + fillZeros(cl)), true, false);
 					}
					
					bitmap = getFrameFromLayers(currentAnimation);
					saveBitmap(getTempFile(TEMP_BITMAP + fillZeros(currentAnimation)), true, false);
				}
			}
			refreshAll();
		}
	}
	
	/**
	 * Runs the view's swapColor with getC and setC over every frame, after saving a project
	 * snapshot for undo; layers are handled as in addFx, including seeding layer 0 from a frame
	 * that has none.
	 */
	void swapColor() {
		((EditAct) current).saveCurrentFrame();
		get().saveUndoProject();
		
		if (max_layers <= 1) {
			Bitmap[] frames = getFrames();
			if (frames == null) {
				return;
			}
			
			for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
				bitmap = ((EditAct) current).edit_view.swapColor(getC, setC, frames[currentAnimation]);
				saveBitmap(getTempFile(TEMP_BITMAP + fillZeros(currentAnimation)), true, false);
			}
		} else {
			for (int currentAnimation = 0; currentAnimation < max_anims; currentAnimation++) {
				Bitmap[] layers = getLayers(currentAnimation, true);
				Bitmap[] layersChk = new Bitmap[layers.length];
				Arrays.fill(layersChk, null);
				if (Arrays.equals(layers, layersChk)) {
					Bitmap[] b = loadFrames(
							new File[] { getTempFile(TEMP_BITMAP + fillZeros(currentAnimation)) }, false);
					if (b == null) {
						return;
					}
					layers[0] = b[0];
				}
				for (int cl = 0; cl < max_layers; cl++) {
					if (layers[cl] == null) {
						layers[cl] = Bitmap.createBitmap(image_width, image_height,
								Bitmap.Config.ARGB_8888);
					}

					bitmap = ((EditAct) current).edit_view.swapColor(getC, setC,
							layers[cl]);
					saveBitmap(getTempFile(TEMP_LAYER + fillZeros(currentAnimation)
							+ fillZeros(cl)), true, false);
				}
				
				bitmap = getFrameFromLayers(currentAnimation);
				saveBitmap(getTempFile(TEMP_BITMAP + fillZeros(currentAnimation)), true, false);
			}
		}
		refreshAll();
	}
	
	/**
	 * Reloads the editor after frames changed on disk: dropping the cached frame array makes the
	 * next getFrames read the files, lay_sv_anims shows load_view while buildAnim is posted 10 ms
	 * later, and the opened file and bitmap are cleared, so a caller still needing them must use
	 * them first.
	 */
	void refreshAll() {
		((EditAct) current).frames = null;
		
		// Reload view
		((EditAct) current).lay_sv_anims.removeAllViews();
		((EditAct) current).lay_sv_anims.addView(((EditAct) current).load_view);
		((EditAct) current).loadFrame();
		btm_refresh = true;
		((EditAct) current).mHandler.postDelayed(((EditAct) current).buildAnim, 10);
		
		opened_bitmap = null;
		opened_file = null;
	}
	
	// Resizes the image to the bounding box of the rotated frame
	void reframeForRotate(int angle) {
		// Sets the frame to the bounding box of the turned image: width w|cos| + h|sin| and height
		// w|sin| + h|cos|, truncated. 32 by 16 at 90 degrees becomes 16 by 32; at 45 degrees both
		// sides become (32 + 16) × 0.7071 = 33.9, so 33.
		int w0 = image_width;
		int h0 = image_height;
        double theta = angle / 180.0 * Math.PI;
        double cosine = Math.cos(theta);
        double sine = Math.sin(theta);
 
        image_width = (int) (w0 * Math.abs(cosine) + h0 * Math.abs(sine));
        image_height = (int) (w0 * Math.abs(sine) + h0 * Math.abs(cosine));
	}
	
	/**
	 * Draws image into a new canvas of the current frame size: it is first moved so its center
	 * meets the canvas center, then turned image_angle degrees about that center, the other way
	 * round when clockwise is false. A 32 by 16 image in a 16 by 32 frame is placed at (-8, 8)
	 * before turning. image_width and image_height set the target, so reframeForRotate must set
	 * them when the frame should fit the turned image.
	 */
	Bitmap rotateBitmap(Bitmap image) {
		Bitmap result = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);
		
		int w = image.getWidth();
		int h = image.getHeight();
		int x = (image_width - w) / 2;
		int y = (image_height - h) / 2;
		
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setTranslate(x, y);
        matrix.postRotate(image_angle * (clockwise ? 1 : -1), image_width / 2f, image_height / 2f);
		canvas.drawBitmap(image, matrix, ((EditAct)current).edit_view.bitmapPaint);
		return result;
	}
	
	/**
	 * Flips about the center of the frame; with both flags set the result equals a 180-degree
	 * turn.
	 */
	Bitmap mirrorBitmap(Bitmap image) {
		Bitmap result = Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setScale((mirror_hor) ? -1 : 1, (mirror_ver) ? -1 : 1, image_width / 2f, image_height / 2f);
		canvas.drawBitmap(image, matrix, ((EditAct)current).edit_view.bitmapPaint);
		return result;
	}
 	
	/**
	 * Decodes path into an ARGB_8888 bitmap and, when message is true, also adjusts state and
	 * reports problems. Above MAX_PX with message set, the image is scaled to about MAX_PX pixels
	 * at the same aspect, the project name gets " (scaled)" and the image is marked changed;
	 * without message a large image loads at full size.
	 */
	Bitmap loadBitmap(File path, boolean message) {
		// errCode picks the message at the end: 1 unreadable, 3 missing file, 4 out of memory, 5
		// missing temporary frame, -1 silent.
		int errCode = 0;
		Bitmap b = null;
		
		if (path.exists()) { 
			try {	
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path.getAbsolutePath(), bfOptions);

				if (bfOptions.outWidth * bfOptions.outHeight > MAX_PX && message) {
					// Scale down to about MAX_PX pixels, keeping the aspect ratio
					double w = bfOptions.outWidth;
					double h = bfOptions.outHeight;
					double ratio = w / h;
					// width = sqrt(MAX_PX × ratio) and height = width / ratio: 4000 by 3000 gives
					// ratio 1.333, width 3344 and height 2508, which is 8,386,752 pixels.
					int size = (int) Math.sqrt(MAX_PX * ratio);
					int newW = size;
					int newH = (int) (newW / ratio);

					bfOptions.inDither = false;
					bfOptions.inJustDecodeBounds = false;
					bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path
							.getAbsolutePath(), bfOptions), newW, newH, false);
					not_modify_image = false;

					// The name keeps its extension: "Cat.png" becomes "Cat (scaled).png".
					file_name[0] = file_name[0].substring(0,
							file_name[0].lastIndexOf('.')) + " (scaled)"
							+ file_name[0].substring(file_name[0].lastIndexOf('.'));
					InfoBar.create(String.format(current.getString(R.string.big_image_load),
							bfOptions.outWidth + "x" + bfOptions.outHeight, newW + "x" + newH),
							0);
				} else {
					bfOptions.inDither = false;
					bfOptions.inJustDecodeBounds = false;
					bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					b = Bitmap.createBitmap(BitmapFactory.decodeFile(path.getAbsolutePath(),
							bfOptions));
				}				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				errCode = 4;
				b = null;
			} catch (Exception e) {
				e.printStackTrace();
				errCode = 1;
				b = null;
			}
		} else {
			// A missing file is judged by where it is: for the unsaved new project a non-layer
			// path restarts with a default frame and a layer path is silent; in TEMP_DIR a missing
			// layer file is silent and any other temp file is error 5; anything else is error 3.
			if (getFile(0).equals(getNewAnim()) && message) {
				if (!path.getParent().equals(TEMP_DIR) || !path.getName().startsWith(TEMP_LAYER)) {
					loadDefaultFrame();
					b = null;
				} else {
					errCode = -1;
					b = null;
				}
			} else if (path.getParent().equals(TEMP_DIR)) {
				if (!path.getName().startsWith(TEMP_LAYER)) {
					errCode = 5;
					b = null;
				} else {
					errCode = -1;
					b = null;
				}				
			} else {
				errCode = 3;
				b = null;
			}
		}
		
		if (message) {
			// With message set, a result for the new project or a temp file, loaded or not, keeps
			// the frame size and only rebuilds the undo ring; a loaded outside image first takes
			// its own size as the frame size. A null result with no code yet counts as unreadable.
			if (b == null && ( getFile(0).equals(getNewAnim()) || path.getParent().equals(TEMP_DIR))) {
				resetUndo();
			} else if (b != null
					&& (getFile(0).equals(getNewAnim()) || path.getParent().equals(
							TEMP_DIR))) {
				resetUndo();
			} else if (b != null) {
				image_width = b.getWidth();
				image_height = b.getHeight();
				resetUndo();
			} else if (errCode == 0) {
				errCode = 1;
			}
			
			if (errCode == 1) {
				InfoBar.create(R.string.error_02, 0);
				b = null;
			} else if (errCode == 2) {
				DecimalFormat myFormatter = new DecimalFormat("0.##");
				String formatted = myFormatter.format((Math.min(RAM(), MAX_PX * 4L)) / (4d * 1024d * 1024d));
				InfoBar.create(String.format(current.getString(R.string.error_03), formatted),
						0);
				b = null;
			} else if (errCode == 3) {
				InfoBar.create(String.format(current.getString(R.string.error_04), path.getAbsolutePath()),
						0);
				b = null;
			} else if (errCode == 4) {
				InfoBar.create(R.string.error_42, 0);
				b = null;
			} else if (errCode == 5) {
				InfoBar.create(R.string.error_27, 0);
				b = null;
			}
		}
		return b;
	}
	
	/**
	 * Wraps loadFrames for one path.
	 */
	private Bitmap loadFrame(File path, boolean checkExists) {
		return loadFrames(new File[]{path}, checkExists)[0];
	}
	
	/**
	 * Decodes each path in order into an array of the same length. A missing file, or one whose
	 * decode throws, becomes null when checkExists is set and a blank frame-sized bitmap
	 * otherwise; a file that exists but does not decode stays null either way, since decodeFile
	 * returns null. Running out of memory shows error_44 and returns null for the whole array,
	 * which callers test.
	 */
	Bitmap[] loadFrames(File[] paths, boolean checkExists) {
		int index = 0;
		Bitmap[] result = new Bitmap[paths.length];

		for (File path : paths) {
			// Missing or unreadable frames become blank bitmaps unless checkExists is set
			if (path.exists()) {
				try {
					BitmapFactory.Options bfOptions = new BitmapFactory.Options();
					bfOptions.inDither = false;
					bfOptions.inJustDecodeBounds = false;
					bfOptions.inSampleSize = 1;

					result[index] = BitmapFactory.decodeFile(path
							.getAbsolutePath(), bfOptions);
				} catch (Exception e) {
					result[index] = (checkExists)
							? null
							: Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					InfoBar.create(R.string.error_44, -1);
					return null;
				}
			} else {
				result[index] = (checkExists)
						? null
						: Bitmap.createBitmap(image_width, image_height, Bitmap.Config.ARGB_8888);
			}

			index++;
		}
		return result;
	}
	
	/**
	 * Composes the project into one sheet. With layers each frame is a column: rows 0 to layers-1
	 * hold its layers from the top one down and the last row the composed frame, so 3 frames of 16
	 * by 16 with 2 layers give 48 by 48. Without layers frames fill rows max_frames_in_row wide:
	 * 10 frames at 4 per row give 64 by 48, frame 5 sitting at column 1, row 1. The editor's frame
	 * is saved first; null means no editor, a missing frame or no memory.
	 */
	Bitmap getProjectBitmap(int anims, int fw, int fh, int layers) {
		int anm_in_row, empty_in_row, w, h;
		Activity editor = current;
		if (editor.getLocalClassName().equals("EditAct")) {
			((EditAct)editor).saveCurrentFrame();
		} else if (previous.getLocalClassName().equals("EditAct")) {
			editor = previous;
			((EditAct)editor).saveCurrentFrame();
		} else {
			return null;
		}
		
		try {
			// Filtering, dithering and anti-aliasing are off so pixels are copied exactly.
			Paint paint = new Paint();
			paint.setAntiAlias(false);
			paint.setDither(false);
			paint.setFilterBitmap(false);
			
			// A value of 10000 or more means one row, so the row width becomes the frame count;
			// the setting itself stays one row for later sheets.
			int max_frames_in_row = (this.max_frames_in_row >= 10000) ? anims : this.max_frames_in_row;
			
			w = (layers > 1) ? fw * anims : fw * max_frames_in_row;
			h = fh * ((layers > 1) 
					? (layers + 1) 
					: (int) Math.ceil((double) anims / (double) max_frames_in_row));
			
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			
			if (layers > 1) {
				Bitmap[] frames = getFrames();
				if (frames == null) {
					return null;
				}
				
				for (int anim = 0; anim < anims; anim++) {
					((EditAct)editor).createFirstLayer(anim);
					Bitmap[] frameLayers = getLayers(anim);
					for (int lay = 0; lay < layers; lay++) {
						canvas.drawBitmap(frameLayers[layers - 1 - lay], fw * anim, fh
								* lay, paint);
					}
					canvas.drawBitmap(frames[anim], fw * anim, fh * layers, paint);
				}
			} else {
				Bitmap[] frames = getFrames();
				if (frames == null) {
					return null;
				}
				
				for (int i = 0; i < anims; i++) {
					anm_in_row = i % max_frames_in_row;
					empty_in_row = i / max_frames_in_row;
					if (frames[i] != null) {
						canvas.drawBitmap(frames[i], fw * anm_in_row, fh * empty_in_row, paint);
					} else {
						return null;
					}
				}
			}
			return result;
		} catch (OutOfMemoryError E) {
			InfoBar.create(R.string.error_44, -1);
			return null;
		}
	}

	/**
	 * Overwrites the project's .png in ANIM_DIR with the composed sheet and its footer, in the
	 * layered form when there are layers, then marks the project as saved and unchanged.
	 */
	void resaveSprite() {
		int anims = max_anims;
		int fw = image_width;
		int fh = image_height;
		
		bitmap = getProjectBitmap(anims, fw, fh, max_layers);
		// saveBitmap clears opened_file after the recent-files update; a file picked to open
		// after this save is kept.
		File picked = opened_file;
		saveBitmap(getDefDirAnim(), true, false, (max_layers > 1) ? 2 : 1, anims, fw, fh);
		opened_file = picked;
		anim_was_saved = true;
		not_modify_image = true;
	}
	
	/**
	 * Stores the whole project as a sheet named after the project plus .undo in TEMP_DIR, the
	 * snapshot loadUndo falls back to when the ring is empty. The .redo file is deleted because a
	 * new change ends redo, and resetUndo empties the ring first. The null fallback for act needs
	 * an EditAct as current or previous.
	 */
	void saveUndoProject() {
		EditAct act = current.getLocalClassName().equals("EditAct") ? (EditAct) current
				: previous.getLocalClassName().equals("EditAct") ? (EditAct) previous : null;
		act.saveCurrentFrame();
		
		resetUndo();
		if (getTempFile(file_name[0] + REDO).exists()) {
			getTempFile(file_name[0] + REDO).delete();	
		}
		
		int anims = max_anims;
		int fw = image_width;
		int fh = image_height;
		
		bitmap = getProjectBitmap(anims, fw, fh, max_layers);
		saveBitmap(getTempFile(file_name[0] + UNDO), 
				true, false, (max_layers > 1) ? 2 : 1, anims, fw, fh);
	}
	
	/**
	 * Mirror of saveUndoProject: writes the .redo snapshot and deletes the .undo one.
	 */
	void saveRedoProject() {
		EditAct act = current.getLocalClassName().equals("EditAct") ? (EditAct) current
				: previous.getLocalClassName().equals("EditAct") ? (EditAct) previous : null;
		act.saveCurrentFrame();
		
		resetUndo();
		if (getTempFile(file_name[0] + UNDO).exists()) {
			getTempFile(file_name[0] + UNDO).delete();	
		}
		
		int anims = max_anims;
		int fw = image_width;
		int fh = image_height;
		
		bitmap = getProjectBitmap(anims, fw, fh, max_layers);
		saveBitmap(getTempFile(file_name[0] + REDO), 
				true, false, (max_layers > 1) ? 2 : 1, anims, fw, fh);
	}
	
	void loadSprite() {
		loadSprite(false);
	}

// ###########################################################################################################################

    void loadSprite(Boolean import_file){
        // Opens opened_file after storing the configuration, so a failed load can return to it
        // through loadConf. A GIF becomes the project file and its frames are only counted here;
        // LoadBar gets 43 for several frames and 6 for one. Any other image needs opened_bitmap
        // already decoded and is taken as a sheet when it has a footer and import_file is set, or
        // it holds more than one frame or more than one row; otherwise OpenSpriteBar asks how to
        // open it.
        saveConf();
        if(opened_file.getName().substring(opened_file.getName().length() - 4).equalsIgnoreCase(GIF)){
            file_dir[0] = opened_file.getAbsolutePath().substring(0, opened_file.getAbsolutePath().lastIndexOf(File.separator));
            file_name[0] = opened_file.getName();
            // lastFiles(false) records the name just placed in slot 0.
            lastFiles(false);
            try{
                GifDecoder decoder = new GifDecoder();
                FileInputStream fis = new FileInputStream(opened_file);
                decoder.read_only_index = true;
                int status = decoder.read(fis);
                fis.close();
                if(status == 0){
                    max_anims = decoder.frameCount;
                } else {
                    max_anims = 1;
                }
            } catch (Exception e) {
                max_anims = 1;
            }
            if(max_anims > 1){
                // Animated GIFs load their frames; a single image opens as a one-frame image.
                LoadBar.create(43);
            } else LoadBar.create(6);
        } else {
            int[] index = checkSpriteIndex(opened_file);
            if(index != null && (import_file || index[0] > 1 || opened_bitmap.getHeight() / index[2] > 1)){
                lastFiles(false);
                file_dir[0] = opened_file.getAbsolutePath().substring(0, opened_file.getAbsolutePath().lastIndexOf(File.separator));
                // A sheet inside the workspace folder counts as saved, one elsewhere as not saved.
                anim_was_saved = file_dir[0].equals(FILE_DIR) ||file_dir[0].equals(ANIM_DIR);
                Log.v("IS WORKSPACE", String.valueOf(anim_was_saved));
                file_name[0] = opened_file.getName();
                max_anims = index[0];
                sel_anim = max_anims - 1;
                image_width = index[1];
                image_height = index[2];
                // Rows minus one: a layered sheet has one row per layer plus the composed row, so
                // 3 rows mean 2 layers. Without a footer block the count is raised by one below,
                // giving the row count.
                max_layers = opened_bitmap.getHeight() / image_height - 1;

                Arrays.fill(layer_name,null);
                Arrays.fill(layer_mode, (byte) 0);
                Arrays.fill(layer_alpha, (byte) 100);
                Arrays.fill(anim_rate, (byte) 10);


                // index[3] is the distance from the end of the file to the block's first '|', as
                // found by checkSpriteIndex; 0 means there is no block.
                if(index[3] > 0){
                    // THERE IS EXTRA DATA
                    try{
                        int delimiter = 0;
                        Log.d("Read EXTRA","Start index "+index[3]);

                        FileInputStream fis = new FileInputStream(opened_file);
                        int fsize = fis.available();
                        char[] data = new char[255];
                        // Each field is read up to its closing '|' into a 255-character buffer:
                        // the layer count, then for each layer its name, mode and alpha, then the
                        // speed and one rate per frame, the order saveBitmap writes them. Names
                        // are read as bytes and decoded as UTF-8, and "?" means no name.
                        fis.skip(fsize - index[3]);
                        if(fis.read() == '|'){
                            Log.d("Read EXTRA","Start approved");
                            do{
                                data[delimiter] = (char)fis.read();
                            } while(data[delimiter++] != '|');
                            max_layers = Integer.parseInt(String.valueOf(data,0,delimiter-1));
                            Log.d("Read EXTRA","Max layers "+ max_layers);
                            if(max_layers > 1){
                                for (int i = 0; i < max_layers; i++) {
                                    byte[] tmp = new byte[255];
                                    delimiter = 0;
                                    do{
                                        tmp[delimiter] = (byte)fis.read();
                                    } while(tmp[delimiter++] != '|');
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
                            animation_speed = Byte.parseByte(String.valueOf(data,0,delimiter-1));
                            Log.d("Read EXTRA","Animation speed "+ animation_speed);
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
                    // A read error keeps the values read so far; a layer count of 0 or less is
                    // then raised to 1.
                    if(max_layers <= 0) max_layers = 1;
                } else {
                    // NO EXTRA DATA
                    max_layers++;
                }
                // The highest layer, which is the top row of a layered sheet, starts selected.
                sel_layer = max_layers - 1;
                LoadBar.create(31);
            }
            else{
                OpenSpriteBar.create(false);
            }
        }
    }

    /**
     * Loads an image as the reference, shrinks it to fit the shorter screen side keeping its
     * aspect, and stores it as TEMP_DIR/reference. A 2000 by 1000 image on a 1080 by 1920 screen
     * becomes 1080 by 540.
     */
    void loadReference(File f){
        reference = loadBitmap(f, false);
        DisplayMetrics dm = current.getResources().getDisplayMetrics();
        int max_dimension = Math.min(dm.widthPixels,dm.heightPixels);
        int width = reference.getWidth();
        int height = reference.getHeight();
        if(width > max_dimension){
            height = (int)((double)max_dimension / (double)width * (double)height);
            width = max_dimension;
        }
        if(height > max_dimension){
            width = (int)((double)max_dimension / (double)height * (double)width);
            height = max_dimension;
        }
        reference = Bitmap.createScaledBitmap(reference,width,height,false);
        bitmap = reference;
        saveBitmap(getTempFile(TEMP_REFERENCE),true,false);
    }

    /**
     * Decodes the GIF named by slot 0 into one temporary frame file per frame, replacing the
     * project; max_anims must already hold the frame count from loadSprite, and layers reset to
     * one. A bad GIF or a decode failure reloads the stored configuration and shows a message.
     * Except for the oversized case, which returns early, the view then reloads and sortTempFiles
     * deletes frame files past the new count and all layer files.
     */
    void loadGifSprite(){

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
            fis.close();
            if(status == 0){
                int gif_size_px = decoder.width * decoder.height;
                if(gif_size_px <= MAX_PX){
                    image_width = decoder.width;
                    image_height = decoder.height;
                    ((EditAct)current).edit_view.bitmap = null;
                    int[] frame_delays = new int[max_anims];
                    for (int i = 0; i < max_anims; i++) {
                        sel_anim = i;
                        loaded_bitmap = decoder.getFrame(i);
                        // A delay of 0 (no wait) is read as the shortest a GIF stores, 10 ms.
                        frame_delays[i] = Math.max(10, decoder.getDelay(i));
                        bitmap = loaded_bitmap;
                        saveBitmap(getTempFile(TEMP_BITMAP+ fillZeros(sel_anim)),true,false);
                    }
                    // A delay in ms converts to speed in tenths of fps: a delay of 100 gives
                    // 10000/100 = 100, that is 10.0 fps. The speed is clamped to 1..MAX_FPS*10, so
                    // a first delay of 0 gives the fastest speed.
                    animation_speed = Math.max(1,Math.min(MAX_FPS * 10, 10000 / frame_delays[0]));
                    // Speeds above 1 fps are rounded down to whole fps: a 30 ms delay gives 333,
                    // stored as 330, and a 150 ms delay gives 66, stored as 60.
                    if(animation_speed > 10) animation_speed = (animation_speed / 10) * 10;
                    if(max_anims > 1){
                        for (int i = 1; i < max_anims; i++) {
                            // Each later frame's rate is its delay relative to the first times 10,
                            // clamped to 1..100: delays 100 and 250 give 25, 100 and 130 give 13
                            // and then 10, 100 and 60 give 6 and then 7. Frame 0 keeps the default
                            // 10, its own ratio.
                            anim_rate[i] = (byte)Math.max(1,Math.min(100, frame_delays[i]*10 / frame_delays[0]));
                            if(anim_rate[i] >= 6 && anim_rate[i] < 8) anim_rate[i] = 7;
                            if(anim_rate[i] >= 8) anim_rate[i] = (byte) ((anim_rate[i] / 5) * 5);
                        }
                    }
                    refreshAll();
                } else {
                    DecimalFormat df = new DecimalFormat("0.##");
                    String size = df.format((double) MAX_PX / 1048576D);
                    InfoBar.create(String.format(current.getString(R.string.error_03), size),0);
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
        opened_bitmap = null;
        opened_file = null;
        sortTempFiles(true);
    }

    Bitmap[] getFrames(){ return getFrames(false); }
    /**
     * Returns frames from the editor's cache when it has one, else from the temp files. With
     * force_reload a cached frame is kept only where its file exists, and disk loading leaves
     * missing frames null; without it missing frames come back blank. Null when no editor is
     * reachable or memory runs out.
     */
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
            if(force_reload){
                out = new Bitmap[max_anims];
                for (int i = 0; i < max_anims; i++) {
                    if(getTempFile(TEMP_BITMAP+ fillZeros(i)).exists()) out[i] = context.frames[i];
                }
            } else {
                out = context.frames;
            }
        } else {
            File[] bitmaps_file = new File[max_anims];
            for (int i = 0; i < max_anims; i++) bitmaps_file[i] = getTempFile(TEMP_BITMAP+ fillZeros(i));
            out = loadFrames(bitmaps_file,force_reload);
        }
        return out;
    }
    Bitmap[] getLayers(){ return getLayers(sel_anim,false); }
    Bitmap[] getLayers(int anim){ return getLayers(anim,false); }
    /**
     * Layer files of frame anim, in layer order; force_reload leaves missing layers null,
     * otherwise they come back blank.
     */
    Bitmap[] getLayers(int anim, boolean force_reload){
        File[] layer_file = new File[max_layers];
        for (int i = 0; i < max_layers; i++) layer_file[i] = getTempFile(TEMP_LAYER+ fillZeros(anim) + fillZeros(i));
        return loadFrames(layer_file,force_reload);
    }
    /**
     * Composes a frame from its layer files in index order, so higher layers draw on top. Layers
     * with mode 5 or more or alpha 0 are left out, and the first layer drawn always uses the
     * view's paint for mode 0. Alpha is a percent: 50 becomes 50 × 255 / 100 = 127. A one-layer
     * project returns the frame file itself, blank when missing.
     */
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
                if(layer_mode[i] < 5 && layer_alpha[i] != 0){
                    cv.save();
                    if(init) mode = layer_mode[i];
                    else mode = 0;
                    Paint paint = context.edit_view.getPaint(mode);
                    paint.setAlpha((layer_alpha[i] * 255 / 100));
                    cv.drawBitmap(layers[i], 0, 0, paint);
                    cv.restore();
                    init = true;
                }
            }
            return out;
        } else {
            return loadFrame(getTempFile(TEMP_BITMAP+ fillZeros(anim)), false);
        }
    }

    /**
     * Classifies a file for browsing by the first entry of the returned array: 0 unknown or
     * absent, 1 directory, 2 undecodable image, 3 unreadable palette, 4 plain image {4, width,
     * height}, 5 sheet {5, frame width, frame height, frames, rows or layer count, footer block
     * offset}, 6 palette {6, color count}. getSample takes this array as info.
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
            } else if(ext.equalsIgnoreCase(PLT)){
                int pallete_size;
                try{
                    FileInputStream fis = new FileInputStream(f);
                    int fsize = fis.available();
                    out = new int[3];
                    for (int i = 0; i < 3; i++) out[i] = fis.read();
                    fis.close();
                    if(!(fsize > 3 && out[0] == 'p' && out[1] == 'l' && out[2] == 't')){
                        return new int[]{3};
                    }
                    // Same count rule as loadPalette: (size - 3) / 8.
                    pallete_size = (fsize - 3) / 8;
                } catch (Exception e){
                    return new int[]{3};
                }
                out = new int[2];
                out[0] = 6; // PLT PALETTE
                out[1] = pallete_size;
            } else if(ext.equalsIgnoreCase(PAL) || ext.equalsIgnoreCase(TXT) || ext.equalsIgnoreCase(GPL)){
                int pallete_size;
                try {
                    FileInputStream fis = new FileInputStream(f);
                    int fsize = fis.available();
                    header = new byte[8];
                    for (int i = 0; i < 8; i++) header[i] = (byte) fis.read();
                    fis.close();
                    if (fsize > 10 && header[0] == 'J' && header[1] == 'A' && header[2] == 'S' && header[3] == 'C' && header[4] == '-' && header[5] == 'P' && header[6] == 'A' && header[7] == 'L') {
                        try {
                            Scanner scanner = new Scanner(f);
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
                            while (!scanner.hasNext("#Colors:")) {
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
                    } else if (fsize > 10 && header[0] == ';' && header[1] == 'p' && header[2] == 'a' && header[3] == 'i' && header[4] == 'n' && header[5] == 't') {
                        try {
                            Scanner scanner = new Scanner(f);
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


            } else if(ext.equalsIgnoreCase(HEX)){
                int pallete_size = 0;
                try {
                    Scanner s = new Scanner(f);
                    // Every token must parse as hex or the file is reported unreadable; the count
                    // is the number of tokens.
                    if(!s.hasNext()) return new int[]{3};
                    while (s.hasNext()) {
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

    /**
     * True when the file ends with the six marker bytes followed by one more byte, the length byte
     * saveBitmap writes; the footer itself is not parsed.
     */
    boolean hasIndex(File f) {
        boolean out;
        try{
            FileInputStream fis = new FileInputStream(f);
            int[] header = new int[6];
            int e = fis.available();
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

// ###########################################################################################################################

	int[] checkSpriteIndex(File file) {

		// Returns {frames, frame width, frame height, footer block offset, rows or layer count}
		// for a sheet or GIF, or null when there is no footer or it does not parse; the size
		// defaults to the current frame size. For a GIF the decoder reads only what it needs to
		// count frames, and the offset is 0 with one row.
		int[] data = {0, image_width, image_height, 0, 0};
		int[] indexbuf = new int[6];
		FileInputStream index = null;

		try {

			if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(GIF)) {

				FileInputStream giffile = new FileInputStream(file);
				GifDecoder decoder = new GifDecoder();
				decoder.read_only_index = true;

				int status = decoder.read(giffile);
				giffile.close();
				if (status == 0) {

					data[0] = decoder.frameCount;
					data[1] = decoder.width;
					data[2] = decoder.height;
					data[3] = 0;
					data[4] = 1;
					return data;

				} else {
					return null;
				}

			} else {

				// the file ends with the "sprite" marker followed by one byte holding the footer length
				FileInputStream check = new FileInputStream(file);
				// available() is taken as the file size; the last byte holds the footer's length
				// and the six before it the marker.
				int fileLength = check.available();
				int length;

				check.skip(fileLength - 7);

				for (int i = 0; i < 6; i++) {
					indexbuf[i] = check.read();
				}

				length = check.read();

				check.close();

				boolean indexcheck = (fileLength > 6)
						&& (indexbuf[0] == 115)
						&& (indexbuf[1] == 112)
						&& (indexbuf[2] == 114)
						&& (indexbuf[3] == 105)
						&& (indexbuf[4] == 116)
						&& (indexbuf[5] == 101);

				if (indexcheck) {

					// footer reads n<frames>w<width>h<height>s
					index = new FileInputStream(file);
					int inputbyte;

					// The footer starts length bytes before that last byte, and its first
					// character must be the frames tag or the file is not a sheet.
					index.skip(fileLength - length - 1);
					if (index.read() != 110) {

						index.close();
						return null;

					}

					inputbyte = 48;
					String number = "";

					while (inputbyte != 119) {

						number = number.concat(String.valueOf(Character.toChars(inputbyte)));
						inputbyte = index.read();

					}

					data[0] = Integer.parseInt(number);
					if (data[0] < 1) {

						index.close();
						return null;

					}

					inputbyte = 48;
					number = "";

					while (inputbyte != 104) {

						number = number.concat(String.valueOf(Character.toChars(inputbyte)));
						inputbyte = index.read();

					}

					data[1] = Integer.parseInt(number);

					inputbyte = 48;
					number = "";

					while (inputbyte != 115) {

						number = number.concat(String.valueOf(Character.toChars(inputbyte)));
						inputbyte = index.read();

					}

					data[2] = Integer.parseInt(number);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					// rows is the sheet height over the frame height: a 64-high sheet of 16-high
					// frames has 4 rows.
					int rows = options.outHeight / data[2];

					data[3] = 0;
					data[4] = rows;

					index.close();
					index = new FileInputStream(file);
					// The byte before the footer is the length of the block-length text saveBitmap
					// writes, and that text starts with a tag; when the tag matches, its digits
					// give the block length. With a 34-byte block, text "i34" (3 bytes) and a
					// 14-byte footer, data[3] = (14 + 2) + 3 + 34 = 53, the distance from the end
					// to the block's first '|'; the number after that '|' is the layer count,
					// which replaces the row count.
					index.skip((fileLength - length - 2));
					int extralength = index.read();
					index.close();
					index = new FileInputStream(file);
					index.skip((fileLength - length - 2 - extralength));
					int tag = index.read();
					Log.d("Read EXTRA", "Index is " + Character.getName(tag));

					if (tag == 105) {

						inputbyte = 48;
						number = "";

						while (inputbyte != extralength) {

							number = number.concat(String.valueOf(Character.toChars(inputbyte)));
							inputbyte = index.read();

						}

						index.close();
						data[3] = (length + 2) + extralength + Integer.parseInt(number);
						index = new FileInputStream(file);
						index.skip((fileLength - data[3]) + 1);
						inputbyte = 48;
						number = "";

						while (inputbyte != 124) {

							number = number.concat(String.valueOf(Character.toChars(inputbyte)));
							inputbyte = index.read();

						}
						data[4] = Integer.parseInt(number);

					}

					index.close();

					return data;

				} else {

					return null;

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
			// A footer that fails to parse closes its stream here too.
			try { if (index != null) index.close(); } catch (IOException ignored) {}
			return null;

		}

	}

	Bitmap modifyImage(Bitmap input) {

		// Enlarges by gif_scale.
		return modifyImage(input, gif_scale);

	}

	Bitmap modifyImage(Bitmap input, int foreachpixel) {

		// Enlarges input by a whole factor without filtering, so each pixel becomes a
		// foreachpixel-sized block. Without transparency the background is first filled with
		// GIF_ALPHA_COLOR; with transparency the grid lines are drawn in CLEAR mode and cut
		// transparent lines, otherwise they use that color. The grid, one line per pixel column
		// and row, appears only when show_grid is on and blocks are larger than 2 pixels.
		int width = input.getWidth();
		int height = input.getHeight();
		Bitmap mutableBitmap = Bitmap.createBitmap(width * foreachpixel, height * foreachpixel, Bitmap.Config.ARGB_8888);
		Canvas arcanvas = new Canvas(mutableBitmap);
		Paint arpaint = new Paint();

		arpaint.setAntiAlias(false);
		arpaint.setDither(false);
		arpaint.setFilterBitmap(false);
		arpaint.setColor(GIF_ALPHA_COLOR);
		arpaint.setStrokeWidth(0);
		Matrix matrix = new Matrix();
		matrix.setScale(foreachpixel, foreachpixel);
		arcanvas.save();

		if (!gif_alpha) {

			arcanvas.drawColor(GIF_ALPHA_COLOR);

		}

		arcanvas.drawBitmap(input, matrix, arpaint);

		if (gif_alpha) {

			arpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		}

		if (show_grid && (foreachpixel > 2)) {

			for (int i = 0; i < width; i++) {

				arcanvas.drawLine((i * foreachpixel), 0,
						(i * (foreachpixel)), arcanvas.getHeight(), arpaint);

			}

			for (int i = 0; i < height; i++) {

				arcanvas.drawLine(0, (i * foreachpixel), arcanvas.getWidth(),
						(i * (foreachpixel)), arpaint);

			}

		}

		arcanvas.restore();

		return mutableBitmap;

	}

	Bitmap getSample(File file, int[] info) {

		return getSample(file, info, false);

	}

	Bitmap getSample(File file, int[] info, boolean x2) {

		// Builds a square thumbnail anim_width wide, twice that with x2, from a checkFile result:
		// type 4 plain image, 5 sheet, 6 palette; any other type or any exception gives null.
		int square = (int) anim_width * (x2 ? 2 : 1);

		try {

			final int type = info[0];

			if (type == 4) {

				if (file.exists()) {

					float imageWidth = (info[1]);
					float imageHeight = (info[2]);
					float ratio = imageHeight / square;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					// Decodes at reduced size: inSampleSize is the smaller side ratio rounded up,
					// so a 512 by 256 image with a 64 square decodes at 128 by 64.
					options.inSampleSize = (int) Math.ceil(Math.min(imageWidth / square, ratio));
					options.inJustDecodeBounds = false;
					 Bitmap firstcrop;
					 Bitmap next;
					 float ratio2 = ((float) info[1] / (float) info[2]);
					 // noratio is 0 unless the width is at least 2.5 times the height. Then the
					 // longer side fits the square and the other is scaled, so 200 by 100 becomes
					 // 64 by 32. Wider images fit the height instead: 300 by 100 becomes 192 by
					 // 64, and the centered draw below shows its middle third.
					 int noratio = Math.round((ratio2 - 1) / 3);

					 if (noratio == 0) {

						 int customwidth;
						 int customheight;

						 if (info[1] >= info[2]) {

						 	customwidth = square;

						 } else {

						 	customwidth = Math.max(1, (int) (square * (ratio2)));

						 }

						 if (info[2] >= info[1]) {

						 	customheight = square;

						 } else {

						 	customheight = Math.max(1, (int) (square / (ratio2)));

						 }

						 next = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						 firstcrop = Bitmap.createScaledBitmap(next, customwidth, customheight, false);

					 } else {

					 	 int customwidth;
						 int customheight;

						 if (info[1] < info[2]) {

						 	customwidth = square;

						 } else {

						 	customwidth = Math.max(1, (int) (square * (ratio2)));

						 }

						 if (info[2] < info[1]) {

						 	customheight = square;

						 } else {

						 	customheight = Math.max(1, (int) (square / (ratio2)));

						 }

						 next = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						 firstcrop = Bitmap.createScaledBitmap(next, customwidth, customheight, false);

					 }

					 if (firstcrop != null) {

						 Bitmap displayBitmap = Bitmap.createBitmap(square, square, Bitmap.Config.ARGB_8888);
						 Canvas artCanvas = new Canvas(displayBitmap);
						 Paint artPaint = new Paint();
						 // Negative offsets center the scaled image in the square, cropping any
						 // overflow equally on both sides.
						 int x = (int) (-((firstcrop.getWidth() - square) / (float) 2));
						 int y = (int) (-((firstcrop.getHeight() - square) / (float) 2));
						 artCanvas.drawBitmap(firstcrop, x, y, artPaint);

						 return displayBitmap;

					 }

					 return firstcrop;

				} else {

					return null;

				}

			} else if (type == 5) {

				if (file.exists()) {

					float imageWidth = (info[1]);
					float imageHeight = (info[2]);
					float ratio = imageHeight / square;
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inDither = false;
					options.inSampleSize = (int) Math.ceil(Math.min(imageWidth / square, ratio));
					Bitmap spritesheet;

					Bitmap firstcrop;
					int customwidth;
					int customheight;
					float ratio2 = ((float) info[1] / (float) info[2]);
					 int noratio = Math.round((ratio2 - 1) / 3);

					 if (noratio == 0) {

						 if (info[1] >= info[2]) {

						 	customwidth = square;

						 } else {

						 	customwidth = Math.max(1, (int) (square * (ratio2)));

						 }

						 if (info[2] >= info[1]) {

						 	customheight = square;

						 } else {

						 	customheight = Math.max(1, (int) (square / (ratio2)));

						 }

					 } else {

						 if (info[1] < info[2]) {

						 	customwidth = square;

						 } else {

						 	customwidth = Math.max(1, (int) (square * (ratio2)));

						 }

						 if (info[2] < info[1]) {

						 	customheight = square;

						 } else {

						 	customheight = Math.max(1, (int) (square / (ratio2)));

						 }

					 }

					// A GIF sheet is shown by scaling its decoded image as a whole.
					if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(GIF)) {

						spritesheet = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						firstcrop = Bitmap.createScaledBitmap(spritesheet, customwidth, customheight, false);

					} else {

						spritesheet = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

						// Multiplying by the sample size brings the decoded height back to about
						// the full sheet height, so lastRow is the index of the sheet's last row.
						int lastRow = ((options.outHeight * options.inSampleSize) / info[2]) - 1;

						if ((lastRow > 0) && (info[4] > 1)){

							// info[5] is the footer block offset: 0 means a sheet without a layer
							// block, whose rows are overlaid; otherwise the last row is cropped,
							// which in a layered sheet from getProjectBitmap is the composed frame
							// row.
							if (info[5] == 0) {

								// overlays every row of the sheet onto one frame-sized bitmap,
								// the first row drawn last
								Paint artpainter = new Paint();
								Bitmap stacked = Bitmap.createBitmap((info[1] / options.inSampleSize), (info[2] / options.inSampleSize), Bitmap.Config.ARGB_8888);
								Canvas stackCanvas = new Canvas(stacked);
								stackCanvas.save();

								for (int i = 0; i < lastRow + 1; i++) {

									stackCanvas.drawBitmap(spritesheet, 0, -((lastRow + 1) - 1 - i) * (info[2] / options.inSampleSize), artpainter);

								}

								stackCanvas.restore();
								firstcrop = Bitmap.createScaledBitmap(stacked, customwidth, customheight, false);

								stacked.recycle();

							} else {

								Bitmap rowcrop = Bitmap.createBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options), 0, lastRow * (info[2] / options.inSampleSize),(info[1] / options.inSampleSize),(info[2] / options.inSampleSize));
								firstcrop = Bitmap.createScaledBitmap(rowcrop, customwidth, customheight, false);
								rowcrop.recycle();

							}

						} else {

							// A one-row sheet shows its first frame.
							Bitmap rowcrop = Bitmap.createBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options), 0, 0,(info[1] / options.inSampleSize),(info[2] / options.inSampleSize));
							firstcrop = Bitmap.createScaledBitmap(rowcrop, customwidth, customheight, false);
							rowcrop.recycle();

						}

					}

					if (firstcrop != null) {

						Bitmap displayBitmap = Bitmap.createBitmap(square, square, Bitmap.Config.ARGB_8888);
						Canvas artCanvas = new Canvas(displayBitmap);
						Paint artPaint = new Paint();
						int x = (int) (-((firstcrop.getWidth() - square) / (float) 2));
						int y = (int) (-((firstcrop.getHeight() - square) / (float) 2));
						artCanvas.drawBitmap(firstcrop, x, y, artPaint);

						return displayBitmap;

					}

					return firstcrop;

				} else {

					return null;

				}

			} else if (type == 6) {

				if (file.exists()) {

					// Colors are laid out in a grid ceil(sqrt(count)) wide: 16 colors make 4 by 4,
					// 20 colors 5 columns by 4 rows, scaled to the square's width and 4/5 of its
					// height. Unfilled cells stay transparent, and a count of 0 makes createBitmap
					// throw so the catch returns null.
					int displaycount = (int) Math.ceil(Math.sqrt(info[1]));
					int rgb[] = new int[displaycount * displaycount];

					FileInputStream reader = new FileInputStream(file);
					int length = reader.available();

					if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(PLT)) {

						int checker[] = new int[3];

						if (length > 3) {

							for (int i = 0; i < 3; i++) {

								checker[i] = reader.read();

							}

						}

						// Same three-byte header and digit-per-byte encoding as loadPalette's
						// binary branch.
						boolean plt = ((length > 3)
								&& (checker[0] == 112)
								&& (checker[1] == 108)
								&& (checker[2] == 116));

						if (plt) {

							for (int i = 0; i < info[1]; i++) {

								char[] rgvalue = new char[8];

								for (int j = 0; j < 8; j++) {

									rgvalue[j] = Integer.toHexString(reader.read()).charAt(0);

								}

								rgb[i] = (int) Long.parseLong(String.valueOf(rgvalue), 16);

							}

						}

					} else if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(PAL) || file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(TXT) || file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(GPL)) {

						int checker[] = new int[8];

						if (length > 8) {

							for (int i = 0; i < 8; i++) {

								checker[i] = reader.read();

							}

						}

						reader.close();

						boolean jasc = ((length > 10)
								&& (checker[0] == 74)
								&& (checker[1] == 65)
								&& (checker[2] == 83)
								&& (checker[3] == 67)
								&& (checker[4] == 45)
								&& (checker[5] == 80)
								&& (checker[6] == 65)
								&& (checker[7] == 76)); // JASC-PAL

						boolean gimp = ((length > 10)
								&& (checker[0] == 71)
								&& (checker[1] == 73)
								&& (checker[2] == 77)
								&& (checker[3] == 80)); // GIMP

						boolean paintNet = ((length > 10)
								&& (checker[0] == 59)
								&& (checker[1] == 112)
								&& (checker[2] == 97)
								&& (checker[3] == 105)
								&& (checker[4] == 110)
								&& (checker[5] == 116)); //paint.net

						// Unlike loadPalette, this skips three lines, the count line included,
						// before reading the triples.
						if (jasc) {

							Scanner reading = new Scanner(file);
							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							for (int i = 0; i < info[1]; i++) {

								if (reading.hasNextInt()) {

									int r = reading.nextInt();
									int g = reading.nextInt();
									int b = reading.nextInt();
									rgb[i] = Color.rgb(r, g, b);

								} else {
									break;
								}

							}

							reading.close();

						} else if (gimp) {

							Scanner reading = new Scanner(file);
							// Skips to the line holding "#Colors:" and past the rest of it, then
							// reads one triple per line.
							while (!reading.hasNext("#Colors:")
									&& reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							for (int i = 0; i < info[1]; i++) {

								if (reading.hasNextInt()) {

									int r = reading.nextInt();
									int g = reading.nextInt();
									int b = reading.nextInt();
									rgb[i] = Color.rgb(r, g, b);

									if (reading.hasNextLine()) {

										reading.nextLine();

									}

								} else {

									break;

								}

							}

							reading.close();

						} else if (paintNet) {

							Scanner reading = new Scanner(file);
							while (!reading.hasNext(";Colors:")
									&& reading.hasNextLine()) {

								reading.nextLine();

							}

							if (reading.hasNextLine()) {

								reading.nextLine();

							}

							for (int i = 0; i < info[1]; i++) {

								if (reading.hasNext()) {

									rgb[i] = (int) Long.parseLong(reading.next(), 16);

								} else {

									break;

								}

							}

							reading.close();

						}

					}

					// A separate if rather than an else branch: .hex files are read here, each
					// token made opaque.
					if (file.getName().substring(file.getName().length() - 4).equalsIgnoreCase(HEX)) {

						Scanner reading = new Scanner(file);

						for (int i = 0; i < info[1]; i++) {

							rgb[i] = (int) Long.parseLong("FF" + reading.next(), 16);

						}

						reading.close();

					}

					reader.close();

					Bitmap palette = Bitmap.createBitmap(displaycount, (int) Math.ceil((double) info[1] / displaycount), Bitmap.Config.ARGB_8888);
					palette.setPixels(rgb, 0, displaycount, 0, 0, displaycount, (int) Math.ceil((double) info[1] / displaycount));
					Bitmap displayBitmap = Bitmap.createScaledBitmap(palette, square, (int) ((Math.ceil((double) info[1] / displaycount) / displaycount) * square), false);
					palette.recycle();
					return displayBitmap;

				} else {

					return null;

				}

			} else {

				return null;

			}

		} catch (Exception e) {

			return null;

		}

	}

	Drawable getFrameSample(File file) {

		// Builds a thumbnail whose longer side is anim_width, keeping the aspect, so 128 by 64
		// gives 64 by 32. For images smaller than the square the sample size rounds up to 1; a
		// failed decode or running out of memory returns null.
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			options.inDither = false;
			options.inJustDecodeBounds = false;
			int square = (int) anim_width;
			options.inSampleSize = (int) Math.ceil(Math.min(options.outWidth / (float) square, (options.outHeight / (float) square)));
			float ratio = ((float) options.outWidth / (float) options.outHeight);
			int customwidth;
			int customheight;

		  if (options.outWidth >= options.outHeight) {

				customwidth = square;

		  } else {

				customwidth = (int) (square * (ratio));

			}

		  if (options.outHeight < options.outWidth) {

				customheight = (int) (square / (ratio));

			} else {

				customheight = square;

			}

			Bitmap sample = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// A file that does not decode as an image gives no sample.
			if (sample == null) return null;
			sample = Bitmap.createScaledBitmap(sample,
					Math.max(customwidth, 1), Math.max(customheight, 1), false);
			return new BitmapDrawable(current.getResources(), sample);

		} catch (OutOfMemoryError e) {

			return null;

		}

	}

	Drawable getDrawableColor(Bitmap background, int color) {

		// Draws a palette swatch color_width wide, square over a background image or half as tall
		// without one, as a rounded rectangle with corner radius corn. Systems lacking the
		// float-coordinate drawRoundRect throw NoSuchMethodError and get the whole swatch filled
		// instead.
		Paint mPaintColor = new Paint();
		mPaintColor.setAntiAlias(true);
		mPaintColor.setDither(true);
		mPaintColor.setFilterBitmap(true);
		int width = (int)color_width;
		int height = (background != null) ? (int) (color_width) : (int) (0.5 * color_width);
		Bitmap colorthumb = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(colorthumb);
		canvas.save();

		if (background != null) {

			canvas.drawBitmap(background, 0, 0, mPaintColor);

		}

		mPaintColor.setColor(color);
		try {
			canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), corn, corn, mPaintColor);

		} catch (NoSuchMethodError e) {
			canvas.drawColor(color);

		}

		canvas.restore();

		return new BitmapDrawable(current.getResources(), colorthumb);

	}

	private byte[] getGifByteArray(Bitmap[] frames) {

		// Encodes frames into an in-memory GIF. Each frame's delay is anim_rate × 1000 /
		// gif_delay, so rate 10 with gif_delay 100 gives 100 and rate 25 gives 250; the first
		// setDelay is replaced before any frame is added. With transparency GIF_ALPHA_COLOR is the
		// transparent color and dispose mode 2 is used, else 0. Running out of memory finishes the
		// stream and returns null.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GifEncoder gOut = new GifEncoder();
		gOut.setDelay(10000 / gif_delay);
		gOut.setRepeat(0);
		gOut.setQuality(1);

		if (gif_alpha) {

			gOut.setTransparent(GIF_ALPHA_COLOR);
			gOut.setDispose(2);

		} else {

			gOut.setDispose(0);

		}

		gOut.start(out);

		int loops = 0;

		try {

			for (Bitmap frame : frames) {

				gOut.setDelay((anim_rate[loops] * 1000) / (gif_delay));
				loops++;

				// Frames are enlarged without filtering so pixel edges stay sharp, on the
				// background colour when transparency is off, with the grid when it is on.
				frame = modifyImage(frame);

				gOut.addFrame(frame);

			}

		} catch (OutOfMemoryError e) {

			gOut.finish();
			return null;

		}

		gOut.finish();

		return out.toByteArray();

	}

// ###########################################################################################################################

    void saveGif(File f, boolean gif_rewrite, boolean show_info){
        // Writes the frames as a GIF to f unless it exists and gif_rewrite is off, which shows
        // message code 34. After a save the recent list gets the default-folder or project-folder
        // GIF path, chosen by conf_def_dir_save rather than taken from f, and gif_share posts
        // shareGif 500 ms later.
        boolean saved = true;
        try {
            if (f.exists() && !gif_rewrite) {
                Log.e("save", "File already exist!");
                InfoBar.create(String.format(current.getString(R.string.error_08), f.getAbsolutePath()), 34);
                saved = false;
            } else {
                FileOutputStream outputStream;
                try {
                    final byte[] b = getGifByteArray(getFrames());
                    if (b != null) {
                        outputStream = new FileOutputStream(f);
                        outputStream.write(b);
                        outputStream.flush();
                        outputStream.close();
                    } else {
                        saved = false;
                        Log.e("save", "Out of Memory!");
                        InfoBar.create(R.string.error_42, 0);
                    }
                } catch (OutOfMemoryError e) {
                    saved = false;
                    Log.e("save", "Out of Memory!");
                    InfoBar.create(R.string.error_42, 0);
                }
            }
        } catch (Exception e) {
            saved = false;
            Log.e("save", "Save error!");
            InfoBar.create(R.string.error_09, 0);
            Log.e("file", f == null ? "null" : f.toString());
        }
        if (saved) {
            opened_file = conf_def_dir_save ? getDefDirGif() : getGif();
            lastFiles(true);
            opened_file = null;
            if (gif_share) {
                ((EditAct) current).mHandler.postDelayed(((EditAct) current).shareGif, 500L);
            }
            Log.v("save", "File saved as: " + f.getAbsolutePath());
            if (show_info) {
                InfoBar.create(String.format(current.getString(R.string.file_saved), f.getAbsolutePath()), 0);
            }
        }
    }

    void saveAllBitmap(File f) {
        // Plain PNG without a footer; layer_data -1 also rules out sharing.
        saveBitmap(f, true, false, -1, 0, 0, 0);
    }

    void saveBitmap(File f, boolean bmp_rewrite, boolean bmp_show) {
        // Plain PNG without a footer, shared when gif_share is on and f is outside TEMP_DIR.
        saveBitmap(f, bmp_rewrite, bmp_show, 0, 0, 0, 0);
    }

    void saveBitmap(File f, boolean bmp_rewrite, boolean bmp_show, int layer_data, int n_data, int w_data, int h_data) {
        // Writes the bitmap field as PNG to f, then, when layer_data is 1 or 2, appends sheet
        // data: a block of '|' fields (layer count, name/mode/alpha per layer when layer_data is
        // 2, speed, one rate per frame, closing '|'), the tag text with the block's UTF-8 byte
        // length, one char with that text's length, then the footer n<frames>w<width>h<height>
        // plus the marker and one char with the footer's length. Two layers (one unnamed, one
        // "Ink"), speed 100 and three rates of 10 give a 34-byte block and tag text "i34".
        boolean saved = true;
        if (f.exists() && !bmp_rewrite) {
            Log.e("save", "File already exist!");
            InfoBar.create(String.format(current.getString(R.string.error_08), f.getAbsolutePath()),
                    layer_data == 2 ? 1 : layer_data == 1 ? 3 : 49);
            saved = false;
        } else {
            FileOutputStream outputStream = null;
            OutputStreamWriter fw = null;
            try {
                outputStream = new FileOutputStream ( f );
                // saved takes compress's result, so a failed encode counts as a failed save.
                saved = bitmap.compress( Bitmap.CompressFormat.PNG, 100, outputStream );
                outputStream.flush();
                outputStream.close();
                // extra data is appended after the PNG, each block followed by its length
                fw = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
                if (layer_data > 0) {
                    if (layer_data == 2) {
                        String data = "|" + String.valueOf(max_layers);
                        for (int i = 0; i < max_layers; i++) {
                            data += "|" + (layer_name[i] == null ? "?" : layer_name[i]);
                            data += "|" + String.valueOf(layer_mode[i]);
                            data += "|" + String.valueOf(layer_alpha[i]);
                        }
                        data += "|" + String.valueOf(animation_speed);
                        for (int i = 0; i < max_anims; i++) {
                            data += "|" + String.valueOf(anim_rate[i]);
                        }
                        data += "|";
                        // The length counts UTF-8 bytes, matching the writer's encoding, so
                        // non-ASCII layer names still give the right skip distance.
                        data += "i" + String.valueOf(data.getBytes(StandardCharsets.UTF_8).length);
                        Log.d("Write EXTRA", "Write data " + data);
                        char array[] = data.toCharArray();
                        for (char a : array) {
                            fw.write(a);
                        }
                        Log.d("Write EXTRA", "Write index " + data.substring(data.lastIndexOf("i")) + " [" + data.substring(data.lastIndexOf("i")).length() + "]");
                        // lastIndexOf finds the appended tag even when a layer name contains the
                        // same letter, because the tag is the last one in the string.
                        fw.write(data.substring(data.lastIndexOf("i")).length());
                    } else {
                        // Layer_data 1 is a sheet of composed frames: it is stored as one layer,
                        // so no name, mode and alpha triples follow.
                        String data = "|1";
                        data += "|" + String.valueOf(animation_speed);
                        for (int i = 0; i < max_anims; i++) {
                            data += "|" + String.valueOf(anim_rate[i]);
                        }
                        data += "|";
                        data += "i" + String.valueOf(data.getBytes(StandardCharsets.UTF_8).length);
                        Log.d("Write EXTRA", "Write data " + data);
                        char array[] = data.toCharArray();
                        for (char a : array) {
                            fw.write(a);
                        }
                        Log.d("Write EXTRA", "Write index " + data.substring(data.lastIndexOf("i")) + " [" + data.substring(data.lastIndexOf("i")).length() + "]");
                        fw.write(data.substring(data.lastIndexOf("i")).length());
                    }
                    String sprite = "n" + String.valueOf(n_data) + "w" + String.valueOf(w_data) + "h" + String.valueOf(h_data) + "sprite";
                    char array[] = sprite.toCharArray();
                    for (char a : array) {
                        fw.write(a);
                    }
                    fw.write(sprite.length());
                }
                // Sheets with layer data and -1 saves are never shared.
                if (layer_data != 2 && layer_data != -1) {
                    if (gif_share) {
                        if (saved) {
                            if (!f.getParent().equals(TEMP_DIR)) {
                                share_file = f;
                                ((EditAct) current).mHandler.postDelayed(((EditAct) current).share, 500L);
                            }
                        }
                    }
                }
                fw.flush();
                fw.close();
            } catch (Exception e) {
                saved = false;
                InfoBar.create(R.string.error_09, 0);
                loadConf();
            } finally {
                try {
                    if (fw != null)
                        fw.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch( IOException io) {
                    io.printStackTrace();
                }
            }
        }
        // Only files outside TEMP_DIR reach the recent list and the saved message.
        if (saved && !f.getParent().equals(TEMP_DIR)) {
            opened_file = f;
            lastFiles(true);
            opened_file = null;
            Log.v("save", "File saved as: " + f.getAbsolutePath());
            if (bmp_show) {
                InfoBar.create(String.format(current.getString(R.string.file_saved), f.getAbsolutePath()) +
                        (layer_data == 2 ? "\n" + current.getString(R.string.save_layer_data) : ""), 0);
            }
        }
    }

    Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable's own bitmap is returned without copying; other drawables are rendered
        // at their intrinsic size, or 1 by 1 when they report none.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be create of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void resetUndo() {
        // Rebuilds the undo ring at the current frame size with MAX_UNDO + 1 slots, since a step's
        // image from saveUndo goes in slot number and the image from resaveUndo after it in slot
        // number + 1. On an allocation failure maxUndo is the count of slots made, reported unless
        // on the start screen. The ring becomes empty (number and maxNumber -1) and the editor's
        // undo buttons refresh, so an EditAct must be current or previous. MAX_UNDO 10 with 256 by
        // 256 frames takes 11 × 262144 bytes.
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : (previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null);
        boolean mem_error = false;
        int w = image_width;
        int h = image_height;
        bitmaps = new Bitmap[MAX_UNDO+1];
        canvases = new Canvas[MAX_UNDO+1];
        targetXs = new int[MAX_UNDO+1];
        targetYs = new int[MAX_UNDO+1];
        targetFrames = new int[MAX_UNDO+1];
        targetLayers = new int[MAX_UNDO+1];
        targetScales = new float[MAX_UNDO+1];
        for (int i = 0; i < MAX_UNDO+1; i++) {
            try {
                bitmaps[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvases[i] = new Canvas(bitmaps[i]);
                targetXs[i] = 0;
                targetYs[i] = 0;
                targetFrames[i] = -1;
                targetLayers[i] = -1;
                targetScales[i] = 1.0f;
            } catch (OutOfMemoryError e) {
                if (!current.getLocalClassName().equals("StartAct")) {
                    mem_error = true;
                }
                maxUndo = i;
                break;
            }
        }
        number = -1;
        maxNumber = number;
        activity.setUndoBut();
        if (mem_error) {
            InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
        } else if (canvases[MAX_UNDO] != null) {
            // maxUndo is reset to the full size only when every slot was allocated; an
            // out-of-memory on the start screen keeps the count of slots made, without a message.
            maxUndo = MAX_UNDO;
        }
    }
    void saveUndo(EditView editView) {
        // Records the view's image in a new slot and ends any redo: the project .redo file is
        // deleted and maxNumber follows number. When the ring is full (number at least maxUndo -
        // 1) the oldest slot is discarded by copying each slot one down and the image goes into
        // slot number again, so with maxUndo 10 number stays at 9. With no slots allocated,
        // error_13 reports the shortage.
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : (previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null);
        // Delete redo
        if (getTempFile(file_name[0] + REDO).exists()) {
            getTempFile(file_name[0] + REDO).delete();
        }
        // Undo
        if (maxUndo > 0) {
            if (number >= maxUndo - 1) {
                for (int i = 0; i < number; i++) {
                    canvases[i].drawPaint(editView.clear);
                    canvases[i].drawBitmap(bitmaps[i + 1], 0, 0, editView.bitmapPaint);
                    targetXs[i] = targetXs[i + 1];
                    targetYs[i] = targetYs[i + 1];
                    targetFrames[i] = targetFrames[i + 1];
                    targetLayers[i] = targetLayers[i + 1];
                    targetScales[i] = targetScales[i + 1];
                }
                canvases[number].drawPaint(editView.clear);
                canvases[number].drawBitmap(editView.bitmap, 0, 0, editView.bitmapPaint);
                targetXs[number] = editView.targetX;
                targetYs[number] = editView.targetY;
                targetFrames[number] = sel_anim;
                targetLayers[number] = sel_layer;
                targetScales[number] = editView.targetScale;
                if (number > maxNumber) {
                    number = maxNumber;
                }
            } else {
                if (not_modify_image) {
                    not_modify_image = false;
                }
                maxNumber = ++number;
                canvases[maxNumber].drawPaint(editView.clear);
                canvases[maxNumber].drawBitmap(editView.bitmap, 0, 0, editView.bitmapPaint);
                targetXs[maxNumber] = editView.targetX;
                targetYs[maxNumber] = editView.targetY;
                targetFrames[number] = sel_anim;
                targetLayers[number] = sel_layer;
                targetScales[number] = editView.targetScale;
            }
        } else {
            InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
        }
        if (number >= 0) {
            if (bitmaps[number] != null) {
                if (!editView.equals(editView.bitmap, bitmaps[number])) {
                    activity.setUndoBut();
                }
            }
        }
    }
    void resaveUndo(EditView editview) {
        // Stores the view's image after a step in slot number + 1. If it equals slot number and
        // the tool is not 2 or 3, the step changed nothing and is popped instead, with a notice
        // when conf_show_nwd is on and the tool is not 5.
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        if (maxUndo > 0 && number >= 0) {
            // tools 2 and 3 are not auto undone
            if (editview.equals(editview.bitmap, bitmaps[number])
                && tool != 2 && tool != 3) { // if did nothing
                maxNumber--;
                number--;
                if (tool != 5 && conf_show_nwd) {
                    Log.v("bitmap", "Nothing was drawn, auto undo");
                    InfoBar.create(R.string.error_18, 0);
                }
                activity.setUndoBut();
                return;
            }
            canvases[number+1].drawPaint(editview.clear);
            canvases[number+1].drawBitmap(editview.bitmap, 0, 0, editview.bitmapPaint);
            targetXs[number+1] = editview.targetX;
            targetYs[number+1] = editview.targetY;
            targetFrames[number+1] = sel_anim;
            targetLayers[number+1] = sel_layer;
            targetScales[number+1] = editview.targetScale;
            activity.refreshSample();
        }
    }
    void resaveUndoScale(EditView editview) {
        // Like resaveUndo, but the image and view position go into slot number + 1 before the
        // comparison, and an unchanged image is then popped the same way without a notice. With an
        // empty ring it writes slot 0.
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        // If bitmap not changed, but scale...
        if (maxUndo > 0) {
            canvases[number + 1].drawPaint(editview.clear);
            canvases[number + 1].drawBitmap(editview.bitmap, 0, 0, editview.bitmapPaint);
            targetXs[number + 1] = editview.targetX;
            targetYs[number + 1] = editview.targetY;
            targetFrames[number + 1] = sel_anim;
            targetLayers[number + 1] = sel_layer;
            targetScales[number + 1] = editview.targetScale;
            if (number >= 0) {
                if (editview.equals(editview.bitmap, bitmaps[number])
                        && tool != 2 && tool != 3) { // if did nothing
                    maxNumber--;
                    number--;
                    activity.setUndoBut();
                }
            }
        }
    }

    void clearTempProject() {
        // Deletes every .undo and .redo file in TEMP_DIR, whichever project it belongs to, then
        // refreshes the editor's undo buttons.
        File tmp = getTempFile("");
        File[] temp_file = tmp.listFiles();
        if (temp_file != null) {
            for (File n : temp_file) {
                if (n.getName().endsWith(UNDO) || n.getName().endsWith(REDO)) {
                    n.delete();
                }
            }
        }
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        activity.setUndoBut();
    }
    void openTempProject() {
        // Opens the temp sheet named after the project, which loadUndo or loadRedo has just
        // renamed from .undo or .redo, through loadSprite(true) so it is read as a sheet.
        // loadSprite puts the temp path in slot 0 and shifts the recent lists, so the cloned
        // arrays are put back afterwards; the project is marked unsaved and the temp file deleted.
        String name[] = file_name.clone();
        String dir[] = file_dir.clone();
        opened_bitmap = loadBitmap(opened_file = getTempFile(file_name[0]), false);
        opened_show = false;
        loadSprite(true);
        file_name = name;
        file_dir = dir;
        anim_was_saved = false;
        opened_file.delete();
    }

    void loadUndo(EditView editview) {
        // Steps the ring back: the step's frame and layer are chosen again and its earlier image
        // drawn, with the view position restored when conf_undo_zoom is on. With the ring empty it
        // falls back to the project snapshot if one exists; error_06 means nothing is left to undo
        // and error_13 that no undo memory exists.
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        // redraw changes
        if (activity.edit_view.touched) {
            activity.edit_view.touchMove(
                    activity.edit_view.easyScroll && conf_scroll_mode > 0, true);
        }
        // refresh scroll button on screen
        activity.refreshScrollButton();
        if (activity.edit_view.gotoprev && tool == 5) {
            activity.edit_view.gotoprev = false;
            ((EditAct) current).setPreviousTool();
        }
        if (number >= 0) {
            if (not_modify_image) {
                not_modify_image = false;
            }
            number -= 1;
            ((EditAct) current).chooseFrame(targetFrames[number+1]);
            ((EditAct) current).chooseLayer(targetLayers[number+1]);
            // draw undo bitmap to view
            editview.canvas.drawPaint(editview.clear);
            editview.canvas.drawBitmap(bitmaps[number+1], 0, 0, editview.bitmapPaint);
            if (conf_undo_zoom) {
                editview.targetX = targetXs[number+1];
                editview.targetY = targetYs[number+1];
                editview.targetScale = targetScales[number+1];
            }
            activity.refreshSample();
        } else {
            if (getTempFile(file_name[0] + UNDO).exists()) {
                // Renaming comes before saveRedoProject because that method deletes the .undo
                // file.
                getTempFile(file_name[0] + UNDO).renameTo(getTempFile(file_name[0]));
                saveRedoProject();
                openTempProject();
            } else {
                if (maxUndo > 0) {
                    InfoBar.create(R.string.error_06, 0);
                }
                else  {
                    InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
                }
            }
        }
        activity.setUndoBut();
    }

    void loadRedo(EditView editview) {
        // A project .redo snapshot takes priority over the ring; otherwise the ring steps forward
        // while number is below maxNumber and draws that step's later image.
        EditAct activity = current.getLocalClassName().equals("EditAct") ? (EditAct) current
                : previous.getLocalClassName().equals("EditAct") ? (EditAct) previous
                : null;
        // support scroll button
        activity.refreshScrollButton();
        if (getTempFile(file_name[0] + REDO).exists()) {
            // Renaming first keeps the snapshot from being deleted by saveUndoProject.
            getTempFile(file_name[0] + REDO).renameTo(getTempFile(file_name[0]));
            saveUndoProject();
            openTempProject();
        } else {
            if (maxUndo > 0) {
                if (number < maxNumber) {
                    if (not_modify_image) {
                        not_modify_image = false;
                    }
                    number += 1;
                    ((EditAct) current).chooseFrame(targetFrames[number+1]);
                    ((EditAct) current).chooseLayer(targetLayers[number+1]);
                    editview.canvas.drawPaint(editview.clear);
                    editview.canvas.drawBitmap(bitmaps[number+1], 0, 0, editview.bitmapPaint);
                    if (conf_undo_zoom) {
                        editview.targetX = targetXs[number+1];
                        editview.targetY = targetYs[number+1];
                        editview.targetScale = targetScales[number+1];
                    }
                    activity.refreshSample();
                } else {
                    Log.e("redo", "Redo ended!");
                    InfoBar.create(R.string.error_07, 0);
                }
            } else {
                InfoBar.create(String.format(current.getString(R.string.error_13), maxUndo, MAX_UNDO), 0);
            }
        }
        activity.setUndoBut();
    }

// ###########################################################################################################################

    int getTheme(int item_theme) {
        // Maps a theme item to a resource: conf_color_theme 1 selects the second set and any other
        // value the first. Items 1 and 5 give the same drawables, as do 6 and 8; any other item
        // gives the app style.
        switch (item_theme) {
            case 1: // Розмір і малюнок банера
                if (this.conf_color_theme != 1)
                    return R.drawable.bar_back;
                else
                    return R.drawable.bar_back_2;
            case 2: // Соновний летер кнопки
                if (this.conf_color_theme != 1)
                    return R.drawable.but_selector;
                else
                    return R.drawable.but_selector_2;
            case 3: // Фон слайдера
                if (this.conf_color_theme != 1)
                    return R.drawable.seek;
                else
                    return R.drawable.seek_2;
            case 4: // Колір букв основного лейтера кнопки
                if (this.conf_color_theme != 1)
                    return R.color.text_but_color;
                else
                    return R.color.text_but_color_2;
            case 5: // Розмір і малюнок нижнього банера
                if (this.conf_color_theme != 1)
                    return R.drawable.bar_back;
                else
                    return R.drawable.bar_back_2;
            case 6: // Основний колір банера
                if (this.conf_color_theme != 1)
                    return R.color.bar_back_color;
                else
                    return R.color.bar_back_color_2;
            case 7: // Основний колір букв
                if (this.conf_color_theme != 1)
                    return R.color.text_color;
                else
                    return R.color.text_color_2;
            case 8: // Основний колір головного фона
                if (this.conf_color_theme != 1)
                    return R.color.bar_back_color;
                else
                    return R.color.bar_back_color_2;
            case 9: // Тип тіні кнопки
                if (this.conf_color_theme != 1)
                    return R.drawable.but_off;
                else
                    return R.drawable.but_off_2;
            case 10: // Колір основного фона
                if (this.conf_color_theme != 1)
                    return R.color.back_color;
                else
                    return R.color.back_color_2;
        }
        if (this.conf_color_theme != 1)
            return R.style.AppTheme;
        else
            return R.style.AppTheme_2;
    }

    Drawable getIconTheme(Drawable drb) {
        // Theme 0 keeps icons unchanged; other themes return a copy multiplied by a fixed dark
        // color. drb must be a BitmapDrawable for the cast.
        if (drb == null) return drb;
        if ((this.conf_color_theme == 0)) {
            return drb;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = ((BitmapDrawable) drb).getBitmap();
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawColor(0xff333343, PorterDuff.Mode.MULTIPLY);
        return new BitmapDrawable(current.getResources(), copy);
    }

    Drawable getIconMarkTheme(Drawable drb) {
        // Tints a copy of the icon with mark_color whatever the theme.
        if (drb == null) return drb;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = ((BitmapDrawable) drb).getBitmap();
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawColor(current.getResources().getColor(R.color.mark_color), PorterDuff.Mode.MULTIPLY);
        return new BitmapDrawable(current.getResources(), copy);
    }


    void setButTheme(Button... but) {
        // Gives each non-null button the theme's background and the standard padding, and darkens
        // its icons when the theme is not 0.
        int theme = getTheme(2);
        for (Button b : but) {
            if (b != null) {
                b.setBackgroundResource(theme);
                if (this.conf_color_theme > 0) {
                    Drawable[] drb = b.getCompoundDrawables();
                    b.setCompoundDrawablesWithIntrinsicBounds(getIconTheme(drb[0]), getIconTheme(drb[1]), getIconTheme(drb[2]), getIconTheme(drb[3]));
                }
                setPadding(b);
            }
        }
    }

    void setButTheme(int height, Button... but) {
        // With a height, padding centers content: sides of (button_width - anim_width)/2 and a
        // bottom of (button_width - height)/2, so 56, 40 and 24 give 8 and 16, and icons stay
        // untinted. With height 0 it behaves like the plain version.
        int theme = getTheme(2);
        for (Button b : but) {
            if (b != null) {
                b.setBackgroundResource(theme);
                if (height != 0)
                    b.setPadding((int) ((button_width - anim_width) / 2), (int) ((button_width - anim_width) / 2), (int) ((button_width - anim_width) / 2), (int) ((button_width - height) / 2));
                else {
                    if (this.conf_color_theme > 0) {
                        Drawable[] drb = b.getCompoundDrawables();
                        b.setCompoundDrawablesWithIntrinsicBounds(getIconTheme(drb[0]), getIconTheme(drb[1]), getIconTheme(drb[2]), getIconTheme(drb[3]));
                    }
                    setPadding(b);
                }
            }
        }
    }

    void setButTheme(Button but, boolean text_red) {
        // Marks a button as selected: selected background, and the top icon darkened only when
        // text_red is false and the theme is not 0.
        if (but == null) return;
            but.setBackgroundResource(R.drawable.but_select_back);
            if (!text_red) {
                if (this.conf_color_theme > 0) {
                    but.setCompoundDrawablesWithIntrinsicBounds(null, getIconTheme(but.getCompoundDrawables()[1]), null, null);
                }
            }
            setPadding(but);
    }

    void setButTheme(int height, Button but, boolean text_red) {
        // Acts only when text_red is set; otherwise the button is left as it is.
        if (but == null) return;
        if (text_red) {
            but.setBackgroundResource(R.drawable.but_select_back);
            if (height != 0) but.setPadding(
                    (int) ((button_width - anim_width) / 2),
                    (int) ((button_width - anim_width) / 2),
                    (int) ((button_width - anim_width) / 2),
                    (int) ((button_width - height) / 2)
            );
            else setPadding(but);
        }
    }

    void setBarTheme(LinearLayout[] bar) {
        // Bars use theme item 1 and lower layouts item 5, the same drawables at present, both
        // padded by panel_offset.
        int theme = getTheme(1);
        for (LinearLayout l : bar) {
            l.setBackgroundResource(theme);
            l.setPadding((int) panel_offset, (int) panel_offset, (int) panel_offset, (int) panel_offset);
        }
    }

    void setLayTheme(LinearLayout... bar) {
        int theme = getTheme(5);
        for (LinearLayout l : bar) {
            l.setBackgroundResource(theme);
            l.setPadding((int) panel_offset, (int) panel_offset, (int) panel_offset, (int) panel_offset);
        }
    }

    void setTextTheme(TextView... but) {
        // Clickable text takes the button text color and non-clickable text the mark color, unless
        // it already shows the mark or selection color. Icons of marked or non-clickable views get
        // the mark tint, others the theme tint when the theme is not 0.
        int theme = getTheme(2);
        int mark_color = current.getResources().getColor(R.color.mark_color);
        int select_color = current.getResources().getColor(R.color.selection_color);
        int text_but_color = current.getResources().getColor(this.getTheme(4));
        for (TextView t : but) {
            t.setBackgroundResource(theme);
            if (t.isClickable()) {
                if ((t.getTextColors().getDefaultColor() != mark_color) && (t.getTextColors().getDefaultColor() != select_color))
                    t.setTextColor(text_but_color);
            }
            else {
                if ((t.getTextColors().getDefaultColor() != mark_color) && (t.getTextColors().getDefaultColor() != select_color))
                    t.setTextColor(mark_color);
            }
            if ((t.getTextColors().getDefaultColor() == mark_color) || !t.isClickable()) {
                Drawable[] drb = t.getCompoundDrawables();
                t.setCompoundDrawablesWithIntrinsicBounds(getIconMarkTheme(drb[0]), getIconMarkTheme(drb[1]), getIconMarkTheme(drb[2]), getIconMarkTheme(drb[3]));
            }
            else if (this.conf_color_theme > 0) {
                Drawable[] drb = t.getCompoundDrawables();
                t.setCompoundDrawablesWithIntrinsicBounds(getIconTheme(drb[0]), getIconTheme(drb[1]), getIconTheme(drb[2]), getIconTheme(drb[3]));
            }
            setTextPadding(t);
        }
    }

    void setTextTheme(TextView but) {
        // Single-view variant: non-clickable text without a background gets the plain text color,
        // the background is set only on clickable views, and padding is left unchanged.
        int theme = this.getTheme(2);
        int mark_color = current.getResources().getColor(R.color.mark_color);
        int select_color = current.getResources().getColor(R.color.selection_color);
        int text_but_color = current.getResources().getColor(this.getTheme(4));
        int text_color = current.getResources().getColor(this.getTheme(7));
        if (but.isClickable()) {
            but.setBackgroundResource(theme);
            if ((but.getTextColors().getDefaultColor() != mark_color) && (but.getTextColors().getDefaultColor() != select_color))
                but.setTextColor(text_but_color);
        }
        else {
            if (but.getBackground() == null)
                but.setTextColor(text_color);
            else if ((but.getTextColors().getDefaultColor() != mark_color) && (but.getTextColors().getDefaultColor() != select_color))
                but.setTextColor(mark_color);
        }
        if (but.getTextColors().getDefaultColor() == mark_color) {
            Drawable[] drb = but.getCompoundDrawables();
            but.setCompoundDrawablesWithIntrinsicBounds(getIconMarkTheme(drb[0]), getIconMarkTheme(drb[1]), getIconMarkTheme(drb[2]), getIconMarkTheme(drb[3]));
        }
        else if (this.conf_color_theme > 0) {
            Drawable[] drb = but.getCompoundDrawables();
            but.setCompoundDrawablesWithIntrinsicBounds(getIconTheme(drb[0]), getIconTheme(drb[1]), getIconTheme(drb[2]), getIconTheme(drb[3]));
        }
    }

    void setTextThemeSolid(TextView but) {
        but.setTextColor(current.getResources().getColor(this.getTheme(4)));
    }

    void fixBackgroundRepeat(View view) {
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    void setPadding(View but) {
        // Both single-view forms wrap the view in an array and call the array forms.
        setPadding(new View[] {but});
    }

    void setTextPadding(View but) {
        setTextPadding(new View[] {but});
    }

    void setPadding(View... but) {
        for (View b : but) {
            b.setPadding((int) button_padding, (int) button_padding, (int) button_padding, (int) button_padding);
        }
    }

    void setTextPadding(View[] but) {
        // Views allowed more than one line get horizontal padding only; the cast requires each
        // view to be a TextView.
        for (View b : but) {
            if (TextViewCompat.getMaxLines((TextView)b) > 1)
                b.setPadding((int) button_padding, 0, (int) button_padding, 0);
            else
                b.setPadding((int) button_padding, (int) button_padding, (int) button_padding, (int) button_padding);
        }
    }

    private String getRealPathFromURI_API19(final Context context, final Uri uri) {
        // Turns a document URI into a file path. External storage ids split at ':', so
        // "primary:Pictures/a.png" maps under the external storage root; other volumes use the
        // second external media folder cut before "Android", or /storage/<volume>/ before API 21.
        // Downloads read the _data column and give null without a row. Other document URIs on API
        // 21 and later look up the id among images, video or audio by type; everything else, and
        // any failure, goes to getRealPathFromURI.
        try {
            String filePath = "";
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        File[] dirs = context.getExternalMediaDirs();
                        if (dirs.length > 1) {
                            String path = dirs[1].getAbsolutePath();
                            // A second media folder at /storage/X/Android/media/... is cut to
                            // /storage/X/ and the relative part appended.
                            path = path.substring(0, path.indexOf("Android")) + split[1];
                            filePath = path;
                        }
                    }
                    else
                        filePath = "/storage/" + type + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // Throws for a non-document URI, which falls back to the plain path lookup below
                DocumentsContract.getDocumentId(uri);
                Cursor cursor = null;
                final String column = "_data";
                final String[] projection = {column};
                try {
                    cursor = context.getContentResolver().query(uri, projection, null, null,
                            null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        return null;
                    }
                    final int column_index = cursor.getColumnIndexOrThrow(column);
                    filePath = cursor.getString(column_index);
                    cursor.close();
                    cursor = null;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if (Build.VERSION.SDK_INT > 20) {
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    String wholeID = DocumentsContract.getDocumentId(uri);

                    // Split at colon, use second item in the array
                    String id;
                    String[] split = wholeID.split(":");
                    String docType;
                    if (split.length > 1) {
                        id = split[1];
                        docType = split[0];
                    } else {
                        id = split[0];
                        docType = split[0];
                    }
                    Uri contentUri = null;
                    if ("image".equals(docType)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(docType)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(docType)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{id};
                    final String column = "_data";
                    final String[] projection = {column};
                    Cursor cursor = context.getContentResolver().query(contentUri, projection,
                            selection, selectionArgs, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(column);
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                } else filePath = getRealPathFromURI(uri);
            }
            else filePath = getRealPathFromURI(uri);
            return filePath;
        }
        catch (Exception ex) {
            return getRealPathFromURI(uri);
        }
        catch (NoClassDefFoundError ex) {
            return getRealPathFromURI(uri);
        }
    }

    /**
     * Resolves a URI path by peeling off leading segments until the rest exists under SD_DIR; it
     * tries the cache directory only when it runs down to a single name that does not.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        // A path already under SD_DIR or existing is used as is. Otherwise leading segments are
        // removed one at a time until the rest exists under SD_DIR: "/external/Pictures/a.png"
        // tries SD_DIR/external/Pictures/a.png, then SD_DIR/Pictures/a.png. If nothing matches,
        // the cache folder and then the content resolver's DATA column are tried, and with no
        // cursor the raw path is returned.
        String path = contentURI.getPath();
        if (path == null) return null;
        if (path.startsWith(SD_DIR) || (new File(path)).exists()) {
            Log.v("Check path", "Path is real as is");
            return path;
        }
        else {
            String rest = path;
            do {
                rest = rest.substring(rest.indexOf(File.separatorChar) + 1);
                Log.v("Check path", SD_DIR + File.separator + rest);
            }
            while (!(new File(SD_DIR + File.separator + rest)).exists() && rest.contains(File.separator));
            if (!(new File(SD_DIR + File.separator + rest)).exists()) {
                String cache_path = CACHE_DIR + File.separator + rest;
                Log.v("Check path", cache_path);
                if ((new File(cache_path)).exists()) {
                    Log.v("Check path", "Path is cache");
                    return cache_path;
                }
                Log.e("Check path", "Path is incorrect");
                Cursor cursor = current.getBaseContext().getContentResolver().query(contentURI, null, null, null, null);
                if (cursor == null) {
                    result = contentURI.getPath();
                } else {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    result = cursor.getString(idx);
                    cursor.close();
                }
                return result;
            }
            else {
                Log.v("Check path", "Path is real");
                return SD_DIR + File.separator + rest;
            }
        }
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    File getOpenFilePath(Intent data) {
        // Finds the file chosen in a result or share intent, the data URI first, else the
        // EXTRA_STREAM URI. An unresolved data URI and a missing URI give null, while an
        // unresolved stream URI or any exception gives an empty-path File, so callers face three
        // outcomes.
        File file;
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = data.getData();
        String path;
        Bundle extras = data.getExtras();
        try {
            if (uri != null) {
                path = getRealPathFromURI_API19(current.getBaseContext(), uri);
                if (path != null) file = new File(path);
                else file = null;
            }
            else if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
                path = getRealPathFromURI_API19(current.getBaseContext(), (Uri) data.getExtras().get(Intent.EXTRA_STREAM));
                if (path == null) file = new File("");
                else file = new File(path);
            }
            else file = null;
        }
        catch (Exception ex) {
            file = new File("");
        }
        return file;
    }

// ###########################################################################################################################

	void saveConf() {
		// Writes the session to TEMP_DIR/config as '|' separated fields, "?" for null: image name,
		// palette name, image folder, palette folder, twelve "?" fields, then frames, selected
		// color, selected frame, width, height, LAST_FILES, four fields per recent entry, layer
		// count, selected layer, name/mode/alpha per layer and one rate per frame, closing with
		// '|'. loadConf reads them in exactly this order, so both must change together, and a name
		// containing '|' would split into two fields on reading. The rest goes to preferences.
		Writer flw = null;
		try {
			flw = new FileWriter(getTempFile("config"));
			flw.write('|');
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
			// Twelve "?" fields, which loadConf reads back as three extra records of four fields.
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
			flw.write(String.valueOf(LAST_FILES));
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

			for (int i=0;i<max_anims;i++){
				flw.write('|');
				flw.write(String.valueOf(anim_rate[i]));
			}


			flw.write('|');
			flw.flush();
			flw.close();
		} catch (Exception e) {
			Log.e("Write CONF", "Save error!");
			try { if (flw != null) flw.close(); } catch (IOException ignored) {}
		}

		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt("SMOOTH", SMOOTH);
		editor.putInt("MAX_FPS", MAX_FPS);
		editor.putInt("MAX_UNDO", MAX_UNDO);
		editor.putInt("GIF_ALPHA_COLOR", GIF_ALPHA_COLOR);
		editor.putBoolean("HARDWARE_ACCELERATION", HARDWARE_ACCELERATION);
		editor.putInt("LANGUAGE", LANGUAGE);
		editor.putInt("ORIENTATION", ORIENTATION);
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
		editor.putFloat("scaleF", scale);
		editor.putInt("tool", tool);
		editor.putInt("animation_speed", animation_speed);
		// The brush_shape and brush_into_sel keys have no underscore before the index, so readers
		// must use the same spelling.
		for (int i=0;i<maxTool;i++) {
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

		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
	}

// ###########################################################################################################################

	void loadConf() {
		// Restores the session from TEMP_DIR/config when it exists, then every preference, each
		// falling back to the field's current value when its key is absent. The error paths that
		// call it (failed palette, GIF or save) therefore return to the state last stored by
		// saveConf, such as the one loadSprite stores before opening a file. Any parse error stops
		// the file read, keeping the fields read so far.
		if (getTempFile("config").exists()) {
			try {
				// the config file is a sequence of fields, each terminated by '|'; "?" marks an empty entry
				char[] chars = new char[255];
				// Fields are read one character at a time into a 255-character buffer until '|',
				// so each must be shorter than that or the read ends in the catch.
				int i = 0, k, v = 0;
				Reader rIn = new FileReader(getTempFile("config"));
				if (rIn.read() == '|') {
					// Four records are read into slots 0..3: slot 0 is the real one, slots 1..3 take
					// the twelve "?" placeholders. Slot 0 is saved into buf_str1..4 below and
					// kept when the arrays are reallocated.
					for (int l = 0; l < 4; l++) {
						v = 0;
						do {
							chars[v] = (char) rIn.read();
							v++;
						} while (chars[v - 1] != '|');
						k = v - 1;
						String temp = String.valueOf(chars, 0, k);
						if (chars[0] == '?')
							temp = null;
						// Writing slots 1 to 3 needs arrays of at least four entries here, which
						// resetConf's default LAST_FILES of 5 provides.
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
					// A "?" here gives null and parseInt(null) throws, ending the read in the
					// catch; saveConf always writes numbers in these fields.
					if (chars[0] == '?')
						k = 0;
					String temp = String.valueOf(chars, 0, k);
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
					LAST_FILES = Integer.parseInt(temp);
					String buf_str1 = file_name[0], buf_str2 = file_dir[0], buf_str3 = color_name[0],
							buf_str4 = color_dir[0];
					// The recent arrays are resized to the stored LAST_FILES; slot 0 was copied
					// out above so the current names survive.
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
					
					// The tables are reset first so layers and frames beyond the stored counts get
					// default values.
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
				rIn.close();
			} catch (Exception e) {
				Log.e("Read CONF", "Read error!");
			}
		}
		// Each default is the field's current value, so a missing key keeps what resetConf or an
		// earlier load set; the SMOOTH and MAX_FPS defaults are raised to at least 1 and 10.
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
		scale = mSettings.getFloat("scaleF", scale);

		tool = mSettings.getInt("tool", tool);

		animation_speed = mSettings.getInt("animation_speed", Math.max(1, animation_speed));

		// The brush_shape and brush_into_sel keys have no '_' before the index, unlike the other
		// keys here.
		for (int l = 0; l < maxTool; l++) {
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
		color_was_saved = mSettings.getBoolean("color_was_saved", color_was_saved);

		spray_intensity = mSettings.getInt("spray_intensity", spray_intensity);

		pos_x = (byte) mSettings.getInt("pos_x", pos_x);
		pos_y = (byte) mSettings.getInt("pos_y", pos_y);

		conf_def_dir_save = mSettings.getBoolean("conf_def_dir_save", conf_def_dir_save);
		conf_ask_def_dir_save = mSettings.getBoolean("conf_ask_def_dir_save", conf_ask_def_dir_save);
		conf_ask_before_resize = mSettings.getBoolean("conf_ask_before_resize", conf_ask_before_resize);
		conf_ask_pick_color = mSettings.getBoolean("conf_ask_pick_color", conf_ask_pick_color);
		conf_del_duplicate_colors = mSettings.getBoolean("conf_del_duplicate_colors", conf_del_duplicate_colors);
		
		try { // for legacy compatibility
			// A value stored as a boolean throws ClassCastException here: true becomes a grid of
			// 20 and false 0.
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
