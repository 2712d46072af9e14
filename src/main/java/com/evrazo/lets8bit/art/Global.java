package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Process-wide holder of editor state, settings, layout sizes, animations and default palettes,
 * built once from the first Activity passed to init and dropped by finish.
 */
public class Global {

// ###########################################################################################################################
	
    private static Global global;
    
    public final boolean PRO = true;
    
    /**
     * Returns null before init and after finish; the null test adds nothing beyond returning the
     * field.
     */
    public static Global get() {
        if (global == null) {return null;}
        return global;
    }

    /**
     * A second init while the holder exists keeps all state and only clears close; the Activity
     * passed in is then ignored, so current and previous still point to the first one.
     */
    static void init(Activity g) {if (global == null) {global = new Global(g);} else get().close = false;}
    /**
     * After finish, get returns null until init runs again, so callers that hold no Activity must
     * check for null.
     */
    static void finish() {global = null;}

    /**
     * Order matters: layer and file arrays are filled before resetConf, which grows the
     * recent-file arrays and then loads saved settings over the defaults.
     */
    private Global(Activity current){
        this.current = current;
        previous = current;
        mSettings = current.getSharedPreferences("conf", 0);
        // Both version fields keep -1 and "n/a" when the package lookup throws
        // NameNotFoundException, which is swallowed.
        try{
            versioncode = this.current.getPackageManager().getPackageInfo(this.current.getPackageName(), 0).versionCode;
            versionname = this.current.getPackageManager().getPackageInfo(this.current.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e){}
        font = Typeface.createFromAsset(this.current.getBaseContext().getAssets(), "font.ttf");
        inside = AnimationUtils.loadAnimation(this.current.getBaseContext(), R.anim.inside);
        outside = AnimationUtils.loadAnimation(this.current.getBaseContext(), R.anim.outside);
        rotate = AnimationUtils.loadAnimation(this.current.getBaseContext(), R.anim.rotate);
        controller = new LayoutAnimationController(inside);
        controller.setDelay(0.2f);
        corn = this.current.getResources().getDimension(R.dimen.but_corn);
        color_width = this.current.getResources().getDimension(R.dimen.color_size);
        anim_width = this.current.getResources().getDimension(R.dimen.anim_size);
        button_width = this.current.getResources().getDimension(R.dimen.but_size);
        button_margins = this.current.getResources().getDimension(R.dimen.panel_offset);
        button_padding = this.current.getResources().getDimension(R.dimen.panel_padding);
        // A button slot is its width plus a margin on each side; the panel then adds panel_offset
        // on each side, e.g. width 48 and margins 4 give a slot of 56 and, with offset 4, a panel
        // of 64.
        button_size = button_width + button_margins*2;
        panel_offset = this.current.getResources().getDimension(R.dimen.panel_offset);
        panel_width = button_size + panel_offset*2;
        max_last_file_width = this.current.getResources().getDimension(R.dimen.max_last_file_width);

        // Index 0 of each recent-file array holds the current file or palette; resetConf later
        // widens them so indexes 1 and up hold the recent list.
        file_name = new String[1];
        file_dir = new String[1];
        color_name = new String[1];
        color_dir = new String[1];
        file_dir[0] = ANIM_DIR;
        file_name[0] = NEW + PNG;
        color_dir[0] = COLOR_DIR;
        color_name[0] = COLOR_DEF[0];

        Arrays.fill(layer_name, null);
        Arrays.fill(layer_mode, (byte)0);
        Arrays.fill(layer_alpha, (byte)100);
        Arrays.fill(anim_rate, (byte)10);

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
        max_colors = DEF_PAL[0].length;
        // Copies the values rather than sharing the row, so editing the palette never alters
        // DEF_PAL.
        System.arraycopy(DEF_PAL[0], 0, color, 0, max_colors);

        resetFileSize();
        resetConf();
    }

// ###########################################################################################################################

    public int app_start_count = 20;
    
    public int versioncode=-1;
    public String versionname="n/a";
    public boolean show_promo = false;
    
    public SharedPreferences mSettings;
    int palN, setC, getC;

    public Activity previous, current;

    public boolean close = false;
    public Thread thread = null;

    public boolean clockwise;
    public boolean mirror_hor;
    public boolean mirror_ver;
    public byte pos_x;
    public byte pos_y;
    
    public final float DIM = 0.7f;
    public final int MAX_GIF_FPS = 60;
    public final int MAX_SAMPLES = 10000;
    public final int MAX_BRUSH = 1000;
    public final int MAX_INTENSITY = 100;
    /**
     * 2^23 = 8388608 pixels.
     */
    public final int MAX_PX = (int) Math.pow(2,23);
    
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
    public final String TEMP_BUFFER = "clipboard";
    public final String TEMP_BITMAP = "bitmap";
    public final String TEMP_LAYER = "layer";
    public final String UNDO = ".undo";
    public final String REDO = ".redo";
    public final String TEMP_PALETTE = "palette";
    public final String TEMP_REFERENCE = "reference";
    public final String TEMP_INFO =  "! EDIT THIS FILES = LOST SAVED DATA !";
    
    public final String SD_DIR = Environment.getExternalStorageDirectory().toString();
    public final String CACHE_DIR = Environment.getDownloadCacheDirectory().toString();
    public final String FILE_DIR = SD_DIR + "/Draw Pixel Art";
    public final String ANIM_DIR = SD_DIR + "/Draw Pixel Art";
    public final String COLOR_DIR = SD_DIR + "/Draw Pixel Art/Palettes";
    public final String DEF_COLOR_DIR = SD_DIR + "/Draw Pixel Art/Palettes/Default";
    public final String TEMP_DIR = SD_DIR + "/Draw Pixel Art/App state";
    
	/**
	 * Entry i names the palette whose colors are row i of DEF_PAL; both arrays must keep the same
	 * order and length.
	 */
	public final String[] COLOR_DEF = new String[]{
		"Default" + PLT, 
		"ZX Spectrum" + PLT, "NES" + PLT, "GAMEBOY" + PLT, "SEGA Master System (EGA)" + PLT, "Apple II" + PLT, 
		"Commandore VIC-20" + PLT, "Commandore 64" + PLT, "CGA for IBM-PC" + PLT, "Mattel Aquarius" + PLT, 
		"MSX systems" + PLT, "Thomson MO5" + PLT, "Amstrad CPC" + PLT, 
		"Grayscale" + PLT, "Lights and shadows" + PLT
	};
	/**
	 * Colors are ARGB ints with alpha in the top byte; the last row uses partial alpha such as
	 * 0x7f for half-transparent white and black.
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
     * LANGUAGE stores an index into this array, so appending is fine but reordering changes the
     * language of saved settings.
     */
    public final String[] LOCALES = {"en", "ru", "es", "el", "it", "de", "zh"};
    
// ###########################################################################################################################
    
    public String HOME_DIR = FILE_DIR;

    public File bufFile;
    public File opened_file;
    public boolean anim_was_saved = false;
    public boolean color_was_saved = false;

    public boolean opened_show = false;
    public boolean opened_goto_show = false;
    public Bitmap loaded_bitmap;
    public Bitmap opened_bitmap;

    public int gif_delay = 100;
    public int gif_scale = 1;
    public boolean gif_share = false;
	public boolean gif_alpha = true;
    
    public String gif_name;
    
// ###########################################################################################################################

    public Bitmap bitmap;
    public Bitmap[] bitmaps;
    public Bitmap reference;
    public String pal_name;
    public float scale;
    public int scrollX;
    public int scrollY;
    public Canvas[] canvases;
    
    public boolean btm_refresh = true;
    public float[] targetScales;
    public int[] targetXs;
    public int[] targetYs;
    
    public boolean show_grid = false;
    public boolean show_layers;
    public int animation_speed = 100;
    public int[] targetFrames;
    public int[] targetLayers;
    
    public int argument;
    
    public int tool;
    /**
     * The per-tool arrays below are sized 10, so maxTool must not exceed their length.
     */
    public final int maxTool = 10;
    
    public int[] overlay_mode = new int[10];
    public boolean[] fill_shape = new boolean[10], brush_shape = new boolean[10], brush_into_sel = new boolean[10];
    public int[] brush_size = new int[10], brush_alpha = new int[10];

    public int spray_intensity;
    public int image_angle;
    
    public boolean not_modify_image;
    public boolean not_modify_palette;
    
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
    public int conf_color_volume;
    public boolean conf_copy_add;
    public int conf_phantom_frame;
    public int conf_back_color;
    public boolean conf_play_interpolation;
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
     * Restores every setting to its default, then loadConf overrides them with any saved values.
     */
    void resetConf(){
    
        mode_brush = 0;
        mode_edit = 2;
        mode_color = 1;
        tool = 0;
        
        for(int i=0; i<maxTool; i++){
                      // Tools 2 and 3 default to overlay mode 0 and the rest to 1; tools 0 to 3
                      // start with unfilled shapes, and only tools 1 and 6 start with brush_shape
                      // set.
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

		// file_name is sized from the literal 5 while the others use LAST_FILES, which is also 5
		// here, giving one current slot plus five recent ones.
		file_name = Arrays.copyOf(file_name, 5+1);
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
        
		loadConf();
		// LANGUAGE is -1 here unless loadConf stored a value; the last LOCALES entry matching the
		// system language wins.
		if(LANGUAGE<0) {// no saved language: take the system one
			for(int i=0; i<LOCALES.length; i++) if(Locale.getDefault().getLanguage().equals((new Locale(LOCALES[i])).getLanguage())) LANGUAGE = i;
			// Falls back to index 0 when the system language is none of LOCALES.
			if(LANGUAGE<0) LANGUAGE = 0; // english
		}
    }
    
// ###########################################################################################################################

    public String[] layer_name = new String[10000];
    public byte[]     layer_mode = new byte[10000];
    public byte[]    layer_alpha = new byte[10000];
    public byte[] anim_rate = new byte[10000];
    public int max_frames_in_row = 10000;

    public int sel_color;
    public int sel_anim;
    public int sel_layer;
    public int max_layers;
    public int max_anims;

    public int maxNumber;
    public int number;
    public int maxUndo;

    public int[] color;
    public int max_colors;

    public String[] file_name;
    public String[] file_dir;

    public String[] color_name;
    public String[] color_dir;

// ###########################################################################################################################

    void resetFileSize(){
        image_width = 32;
        image_height = 32;
    }

    /**
     * Picks the first unused name in ANIM_DIR: "New.png", then "New 1.png", "New 2.png" and so on;
     * i is incremented before the test, so the first try has no number.
     */
    void resetFileConf(){
    
        file_dir[0] = ANIM_DIR;
        int i=-1;
        do{
            file_name[0] = NEW +((++i>0)? " "+i : "")+ PNG;
        } while((new File(ANIM_DIR, file_name[0])).exists());

        resetZoom();

    }

    /**
     * Scale 0 is the reset state.
     */
    void resetZoom(){
        scrollX = 0;
        scrollY = 0;
        scale = 0;
    }

// ###########################################################################################################################

	void setColor(int color){
		// Writes to the selected palette slot and marks the palette as changed; sel_color must be
		// below the array length of 10000.
		this.color[sel_color] = color;
		if(not_modify_palette) not_modify_palette = false;
	}
	
	/**
	 * Any other index is read directly, with no check against max_colors.
	 */
	int getColor(int i){
		// -1 means the selected color
		return (i==-1)? color[sel_color] : color[i];
	}

// ###########################################################################################################################

    long RAM(){return RAM(false);}
    /**
     * Runs a garbage collection first, so this call is slow. Layer memory assumes 4 bytes per
     * pixel for the larger of the frame and layer counts, e.g. 3 frames of 32x32 give 12288 bytes.
     * With used false, it returns the heap limit minus that size, never below 0.
     */
    long RAM(boolean used){
        System.gc();
        Runtime info = Runtime.getRuntime();
        long layersSize = Math.max(max_anims, max_layers) * 4L * image_width * image_height;
        return used? layersSize : Math.max(0, info.maxMemory() - layersSize);
    }

    int getMaxAnims() {
        // Free memory divided by one frame's bytes, plus the existing frames, minus 2, then
        // clamped to between 1 and MAX_SAMPLES. E.g. a 256 MiB heap and a single 32x32 frame give
        // 65532, capped at 10000.
        return Math.min(MAX_SAMPLES, Math.max(1, (int)(RAM()/(image_width*4L*image_height)) + Math.max(max_anims, max_layers) - 2));
    }

    /**
     * Layer types exist only from Honeycomb on; older systems just log. Any exception while
     * setting the layer type is logged and otherwise ignored.
     */
    void HWAcheck(View v){
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				if(!HARDWARE_ACCELERATION) v.setLayerType(View.LAYER_TYPE_SOFTWARE, null); else v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				Log.w("HARDWARE_ACCELERATION", v.isHardwareAccelerated()? "ON" : "OFF");
			}else Log.e("HARDWARE_ACCELERATION", "AUTO OFF");
		}catch(Exception re){Log.e("HARDWARE_ACCELERATION", "ERROR");}
	}
}
