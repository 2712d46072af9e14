package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

public class EditAct extends Activity {

  private int[] mg_pos;
  View.OnLongClickListener longlistener = view -> {
    switch (view.getId()) {
      case R.id.but_layers:
        // While managing, a long press only ends manage mode; during playback it only stops
        // playback; each action runs only when neither is active.
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          showLayers(true);
          LayerList.create();
        }
        break;
      case R.id.but_alpha:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          InfoBar.create(R.string.clear_canvas, 13);
        }
        break;
      case R.id.but_add_frame:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          FrameList.create();
        }
        break;
      case R.id.but_add_layer:
        showLayers(true);
        LayerList.create();
        break;
      case R.id.but_conf:
        if (EditAct.this.play_state) {
          PlaybackBar.create();
        } else {
          // The selection is committed and the undo state resaved before leaving for settings, so
          // nothing pending is lost while ConfigAct is shown.
          EditAct.this.edit_view.checkSelection();
          if (Global.get().number >= 0)
            Global.get().resaveUndo(EditAct.this.edit_view);
          startActivity(new Intent().setClass(EditAct.this, ConfigAct.class));
        }
        break;
      case R.id.but_load: {
        // Pointing HOME_DIR at the animation folder makes the explorer open there; the result
        // comes back with request code 1.
        Global.get().HOME_DIR = Global.get().ANIM_DIR;
        Intent intent = new Intent().setClass(EditAct.this, ExplorerAct.class);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1);
        break;
      }
      case R.id.but_play:
      case R.id.but_play2:
        if (!EditAct.this.manage) {
          PlaybackBar.create();
        } else {
          cancelManage();
        }
        break;
      case R.id.but_tool_ext:
        if (EditAct.this.manage) {
          cancelManage();
        } else if (EditAct.this.play_state) {
          play_state = false;
          refreshPlayState();
        } else {
          ToolsList.create();
        }
        break;

      case R.id.but_swap:
        changeTool(3);
        BrushBar.create();
        break;
      case R.id.but_brush:
        changeTool(0);
        BrushBar.create();
        break;
      case R.id.but_fill:
        changeTool(2);
        BrushBar.create();
        break;
      case R.id.but_line:
        changeTool(1);
        BrushBar.create();
        break;
      case R.id.but_drop:
        changeTool(4);
        BrushBar.create();
        break;
      case R.id.but_spray:
        changeTool(8);
        BrushBar.create();
        break;
      case R.id.but_select:
        changeTool(5);
        BrushBar.create();
        break;
      case R.id.but_square:
        changeTool(6);
        BrushBar.create();
        break;
      case R.id.but_circle:
        changeTool(7);
        BrushBar.create();
        break;
      case R.id.but_magicwand:
        changeTool(9);
        BrushBar.create();
        break;

      default:
        // Color buttons use ids starting at -859045888
        if (view.getId() >= -859045888 && view.getId() < -859035888) {
          if (EditAct.this.manage) {
            cancelManage();
          } else if (EditAct.this.play_state) {
            play_state = false;
            refreshPlayState();
          } else {
            Global.get().mode_brush = 0;
            selectBut(0, view);
            String code = Integer.toHexString(Global.get().color[Global.get().sel_color]).toUpperCase();
            // Left-pads the ARGB hex to 8 digits so colors with a small alpha still show as
            // #AARRGGBB.
            while (code.length() < 8)
              code = "0" + code;
            EditAct.this.text_scale.setText("#" + code);
            EditAct.this.text_scale.startAnimation(Global.get().inside);
            EditAct.this.edit_view.checkSelection();
            if (Global.get().number >= 0)
              Global.get().resaveUndo(EditAct.this.edit_view);
            startActivity(new Intent().setClass(EditAct.this, ColorAct.class));
          }
        }

        // Frame buttons use ids starting at -65536, layer buttons at -1431699456
        if (view.getId() >= -65536 && view.getId() < -55536) {
          if (EditAct.this.manage) {
            cancelManage();
          } else if (EditAct.this.play_state) {
            play_state = false;
            refreshPlayState();
          } else if (view != EditAct.this.selView) {
            // Switching frame can drop the undo history; when the user asked to be warned, the
            // target view is remembered and the switch waits for the InfoBar answer.
            if (Global.get().conf_ask_before_resize && (Global.get().number != Global.get().maxNumber || Global.get().number != -1)) {
              selView = view;
              InfoBar.create(R.string.clear_undos, 18);
            } else {
              if (Global.get().number != Global.get().maxNumber || Global.get().number != -1)
                Global.get().clearTempProject();

              // Light operations switch frames at once, saving the current frame before loading
              // the new one; heavy ones go through LoadBar with the target kept in selView.
              if (isNotHardOperation()) {
                saveCurrentFrame();
                selectBut(1, view);
                loadFrame();
                FrameList.create();
              } else {
                selView = view;
                LoadBar.create(22);
                FrameList.create();
              }
            }
          } else {
            setInfo(Global.get().sel_anim);
            FrameList.create();
          }
        } else if (view.getId() >= -1431699456 && view.getId() < -1431689456) {
          if (EditAct.this.manage) {
            cancelManage();
          } else if (EditAct.this.play_state) {
            play_state = false;
            refreshPlayState();
          } else {
            showLayers(true);
            if (view != EditAct.this.selLayer) {
              // Same confirmation rule as for frames, but the layer target is kept in selLayer and
              // answered through InfoBar code 43.
              if (Global.get().conf_ask_before_resize && (Global.get().number != Global.get().maxNumber || Global.get().number != -1)) {
                selLayer = view;
                InfoBar.create(R.string.clear_undos, 43);
              } else {
                if (Global.get().number != Global.get().maxNumber || Global.get().number != -1)
                  Global.get().clearTempProject();
                if (isNotHardOperation()) {
                  saveCurrentFrame();
                  selectBut(2, view);
                  loadFrame();
                  LayerList.create();
                } else {
                  selLayer = view;
                  LoadBar.create(52);
                  LayerList.create();
                }
              }
            } else {
              LayerList.create();
            }
          }
        }

        break;
    }
    return false;
  };
  Handler mHandler = new Handler() {
    public void handleMessage(final Message msg) {
      if (msg.what == 1000)
        Global.get().refreshAll();
    }
  };
  private LinearLayout.LayoutParams layoutParams;
  Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      setInfo();
      edit_view.redraw();
      // Removing pending posts first keeps only one refresh loop alive if run is triggered twice.
      mHandler.removeCallbacks(mRunnable);
      // The refresh loop reposts itself; the rate is capped at 10 FPS minimum period, so a MAX_FPS
      // below 10 still gives a 100 ms period.
      mHandler.postDelayed(mRunnable, 1000 / Math.max(10, Global.get().MAX_FPS));
    }
  };
  public int MAX_ANIMS = 0;
  Runnable mStep = new Runnable() {
    public void run() {
      try {
        if (play_state) {
          // With interpolation the next frame is shown (wrapping to 0 after the last), so the view
          // blends toward it; refreshCheck decides whether it goes to interbitmap or replaces
          // bitmap outright.
          if (frame_num >= Global.get().max_anims)
            frame_num = 0;

          // Centers the current frame button: with button_size 100 and a 500 px wide strip, frame
          // 3 scrolls to 300 - 200 = 100.
          sv_anims.smoothScrollTo((int) (frame_num * Global.get().button_size - (sv_anims.getMeasuredWidth() - Global.get().button_size) / 2f), 0);

          if (Global.get().conf_play_interpolation) {
            if (edit_view.refreshCheck())
              edit_view.interbitmap = frames[frame_num + 1 < Global.get().max_anims ? frame_num + 1 : 0];
            else
              edit_view.bitmap = frames[frame_num + 1 < Global.get().max_anims ? frame_num + 1 : 0];
          } else
            edit_view.bitmap = frames[frame_num];
          edit_view.redraw();

          // Frame info is only refreshed when no message with what 1 is pending.
          if (!mHandler.hasMessages(1))
            setInfo(frame_num);

          mHandler.removeCallbacks(mStep);
          // Delay is anim_rate of this frame times 1000 divided by animation_speed, floored at 1
          // to avoid dividing by zero; e.g. rate 2 at speed 10 gives 200 ms.
          mHandler.postDelayed(mStep, (Global.get().anim_rate[frame_num] * 1000) / Math.max(1, Global.get().animation_speed));

          // frame_num is advanced after scheduling, so the delay used belongs to the frame just
          // shown; the wrap check at the top resets it once it reaches max_anims.
          frame_num++;
        }
      } catch (Exception e) { }
    }
  };
  private Bitmap drw_alpha;
  Runnable startConf = new Runnable() {
    @Override
    public void run() {
      try {
        float size = Global.get().button_size;
        // Width of one color button: button_width scaled by conf_palette_short_sample thirds plus
        // margins on both sides, used to center the selected color.
        float sizeColors = Global.get().button_width * Global.get().conf_palette_short_sample / 3f + 2f * Global.get().button_margins;
        // Scrolling is skipped for hidden strips, whose measured size would give a wrong offset.
        if (lay_anims.getVisibility() == View.VISIBLE && lay_main.getVisibility() == View.VISIBLE)
          sv_anims.smoothScrollTo((int) (Global.get().sel_anim * size - (sv_anims.getMeasuredWidth() - size) / 2f), 0);
        if (lay_colors.getVisibility() == View.VISIBLE && lay_main.getVisibility() == View.VISIBLE)
          sv_colors.smoothScrollTo((int) (Global.get().sel_color * sizeColors - (sv_colors.getMeasuredWidth() - sizeColors) / 2f), 0);
        int sel = Global.get().tool;
        // Tool buttons are not laid out in tool number order: tools 2 to 5 sit three rows lower
        // and tools 6 and up three rows higher, so tool 2 maps to row 5 and tool 6 to row 3.
        if (lay_tools.getVisibility() == View.VISIBLE)
          sv_tools.smoothScrollTo(0, (int) (((sel >= 2) ? (sel < 6 ? sel + 3 : sel - 3) : sel) * size - (sv_tools.getMeasuredHeight() - size) / 2f));
        int sel_layer = Global.get().sel_layer;
        if (lay_layers.getVisibility() == View.VISIBLE)
          sv_layers.smoothScrollTo(0, (int) (sel_layer * size - (sv_tools.getMeasuredHeight() - size) / 2f));
      } catch (Exception e) { }
    }
  };
  Runnable startAnim = new Runnable() {
    @Override
    public void run() {
      edit_view.redraw();
      mHandler.removeCallbacks(startAnim);
    }
  };
  public EditView edit_view;
  public LinearLayout lay_layers, lay_sv_colors, lay_sv_layers;
  public int frame_num = 0;
  Runnable hideTopBar = new Runnable() {
    @Override
    public void run() {
      if (lay_top.getVisibility() == View.VISIBLE) {
        lay_top.startAnimation(Global.get().outside);
        lay_top.setVisibility(View.INVISIBLE);
        text_scale.startAnimation(Global.get().outside);
        text_scale.setVisibility(View.INVISIBLE);
      }
    }
  };
  Runnable buildAnim = new Runnable() {
    @Override
    public void run() {
      try {
        MAX_ANIMS = Global.get().getMaxAnims();
        // Warns when the project holds more frames or layers than getMaxAnims allows, then clamps
        // selections so they index existing frames and layers.
        if (Global.get().max_anims > MAX_ANIMS || Global.get().max_layers > MAX_ANIMS)
          InfoBar.create(R.string.error_42, 0);
        if (Global.get().sel_anim >= Global.get().max_anims)
          Global.get().sel_anim = Global.get().max_anims - 1;
        if (Global.get().sel_layer >= Global.get().max_layers)
          Global.get().sel_layer = Global.get().max_layers - 1;
        but_anim = new Button[10000];
        mg_pos = new int[10000];
        // Frame thumbnails are reused unless btm_refresh asks for a rebuild; layer thumbnails are
        // always rebuilt.
        if (btm_anim == null || Global.get().btm_refresh)
          btm_anim = new Drawable[10000];
        lay_sv_layers.removeAllViews();
        btm_layer = new Drawable[10000];
        loadLayers();
        checkLoad();
        loading = new loadSamples().execute();
      } catch (Exception e) { }
    }
  };
  Runnable buildColor = new Runnable() {
    @Override
    public void run() {
      try {
        lay_sv_colors.removeAllViews();
        // Colors are capped at 10000 to fit the id range and button array; sel_color is clamped to
        // the last slot.
        Global.get().max_colors = Math.min(Global.get().max_colors, 10000);
        for (int i = 0; i < Global.get().max_colors; i++) {
          Button button = getColorButton();
          lay_sv_colors.addView(button, layoutParams);
          int index = lay_sv_colors.indexOfChild(button);
          button.setId(-859045888 + index);
          but_color[index] = button;
          // The id comes from the child index, so button ids stay aligned with palette indexes.
          but_color[index].setCompoundDrawablesWithIntrinsicBounds(null, null, null, Global.get().getDrawableColor(drw_alpha, Global.get().getColor(index)));
        }
        Global.get().mode_brush = 0;
        Global.get().sel_color = Math.min(Global.get().sel_color, 9999);
        selectBut(0, but_color[Global.get().sel_color]);
        mHandler.postDelayed(startConf, 50);
      } catch (Exception e) { }
    }
  };
  Runnable splashLikeBar = new Runnable() {
    @Override
    public void run() {
      try {
        Global.get().app_start_count = Global.get().mSettings.getInt("app_start_count", Global.get().app_start_count);
        // app_start_count counts down per start and never goes below zero from here; the like
        // prompt shows once it reaches zero, while -10 suppresses it.
        if (Global.get().app_start_count > 0)
          Global.get().app_start_count--;
        SharedPreferences.Editor editor = Global.get().mSettings.edit();
        editor.putInt("app_start_count", Global.get().app_start_count);
        Log.v("count", String.valueOf(Global.get().app_start_count));
        if (Global.get().app_start_count <= 0 && Global.get().app_start_count != -10 && !Global.get().current.isFinishing())
          LikeBar.create();
        // The new count is saved whether or not the prompt is shown.
        editor.apply();
      } catch (Exception e) { }
    }
  };
  public boolean play_state = false;
  private boolean manage = false;
  private LinearLayout lay_top, lay_tools, lay_colors, lay_main, lay_anims;
  private Button but_brush, but_spray, but_drop, but_select, but_swap, but_line, but_magicwand;
  private Button but_fill, but_square, but_circle, but_layers, but_play;
  private Button but_alpha, but_play2, but_load, but_conf, but_tool_ext, but_add_frame, but_add_layer;
  private ScrollView sv_tools, sv_layers;
  private HorizontalScrollView sv_colors, sv_anims;
  public Button[] but_color, but_anim;
  public Drawable[] btm_anim;
  public Drawable[] btm_layer;
  public Bitmap[] frames;
  public View selLayer;
  public View selView;
  private TextView text_scale;
  private AsyncTask loading;

  Runnable share = new Runnable() {
    @Override
    public void run() {
      try {
        File file;

        // The shared file follows the same choice of save folder as saving, so the freshly saved
        // file is the one sent.
        if (Global.get().conf_def_dir_save)
          file = Global.get().getDefDirAnim();
        else
          file = Global.get().getFile(0);

        if (file.exists()) {
          final Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("image/*");
          // The URI is built through FileProvider with the package name plus ".provider" as
          // authority, which must match the provider declared for the app.
          intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".provider", file));
          intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(Global.get().file_name) + " [" + getString(R.string.app_name) + "] https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art.free");

          try {
            // A missing share target raises ActivityNotFoundException and is reported instead of
            // crashing.
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
          } catch (ActivityNotFoundException ex) {
            InfoBar.create(R.string.error_33, 0);
          }
        } else
          InfoBar.create(R.string.error_39, 0);
        mHandler.removeCallbacks(share);
      } catch (Exception e) { }
    }
  };

  // post share Gif

  Runnable shareGif = new Runnable() {
    @Override
    public void run() {
      try {
        File file;

        if (Global.get().conf_def_dir_save)
          file = Global.get().getDefDirGif();
        else
          file = Global.get().getGif();

        if (file.exists()) {
          final Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("image/*");
          intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".provider", file));
          intent.putExtra(Intent.EXTRA_TEXT, Global.get().gif_name + " [" + getString(R.string.app_name) + "] https://play.google.com/store/apps/details?id=com.evrazo.lets8bit.art.free");

          try {
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
          } catch (ActivityNotFoundException ex) {
            InfoBar.create(R.string.error_33, 0);
          }
        } else
          InfoBar.create(R.string.error_39, 0);
        mHandler.removeCallbacks(shareGif);
      } catch (Exception e) { }
    }
  };

}
