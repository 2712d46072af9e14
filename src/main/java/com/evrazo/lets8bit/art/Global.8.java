package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import java.io.File;

/**
 * Holds the active screen and the measured sizes used to theme it; every method that reads
 * resources or builds drawables goes through current, so it must be set before any of them run.
 */
public class Global {
    public Activity current;
    public int conf_color_theme;

    public float button_width;
    public float button_padding;
    public float anim_width;
    public float panel_offset;

    public final String SD_DIR;
    public final String CACHE_DIR;

    /**
     * Maps a themed item code to a resource for the current colour theme: theme 1 picks the _2
     * variant, every other value picks the default one. Codes outside 1..10 fall through to the
     * whole app style, so a mistyped code silently returns a style id instead of a drawable or
     * colour.
     */
    int getTheme(int item_theme) {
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

    /**
     * Theme 0 returns the icon unchanged; any other theme returns a tinted copy. The cast assumes
     * a BitmapDrawable and throws ClassCastException for vector or other drawable types.
     */
    Drawable getIconTheme(Drawable drb) {
        if (drb == null) return drb;
        if ((this.conf_color_theme == 0)) {
            return drb;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = ((BitmapDrawable) drb).getBitmap();
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap, and
        // tinting the shared bitmap in place would alter every user of that resource.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // MULTIPLY scales each channel by the fixed colour, so the icon only ever gets darker;
        // applying it twice to the same drawable darkens it again.
        canvas.drawColor(0xff333343, PorterDuff.Mode.MULTIPLY);
        return new BitmapDrawable(current.getResources(), copy);
    }

    /**
     * Same tinting as getIconTheme but with the mark colour and regardless of theme, so it runs
     * even under theme 0.
     */
    Drawable getIconMarkTheme(Drawable drb) {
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


    /**
     * Null entries in the array are skipped. Icons are re-tinted on each call, so calling this
     * twice on the same buttons tints their icons twice.
     */
    void setButTheme(Button[] but) {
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

    /**
     * A non-zero height gives padding that centres an animation of anim_width horizontally and
     * leaves (button_width - height) / 2 at the bottom. For example button_width 100, anim_width
     * 60 and height 40 give 20 on the left, top and right and 30 on the bottom. Icons are not
     * re-tinted in that case.
     */
    void setButTheme(int height, Button[] but) {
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

    /**
     * Uses the selection background regardless of theme; only the top icon is tinted, and only
     * when text_red is false.
     */
    void setButTheme(Button but, boolean text_red) {
        if (but == null) return;
            but.setBackgroundResource(R.drawable.but_select_back);
            if (!text_red) {
                if (this.conf_color_theme > 0) {
                    but.setCompoundDrawablesWithIntrinsicBounds(null, getIconTheme(but.getCompoundDrawables()[1]), null, null);
                }
            }
            setPadding(but);
    }

    /**
     * Does nothing unless text_red is true, so a button passed with false keeps its previous
     * background and padding.
     */
    void setButTheme(int height, Button but, boolean text_red) {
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

    /**
     * Unlike setButTheme, entries are not checked for null, so a null layout throws.
     */
    void setBarTheme(LinearLayout[] bar) {
        int theme = getTheme(1);
        for (LinearLayout l : bar) {
            l.setBackgroundResource(theme);
            l.setPadding((int) panel_offset, (int) panel_offset, (int) panel_offset, (int) panel_offset);
        }
    }

    void setLayTheme(LinearLayout[] bar) {
        int theme = getTheme(5);
        for (LinearLayout l : bar) {
            l.setBackgroundResource(theme);
            l.setPadding((int) panel_offset, (int) panel_offset, (int) panel_offset, (int) panel_offset);
        }
    }

    /**
     * The background is taken from getTheme(2) for every view, clickable or not. Text already in
     * the mark or selection colour is left alone, so those states survive a re-theme.
     */
    void setTextTheme(TextView[] but) {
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
            // Views that now show the mark colour, and all non-clickable ones, get mark-tinted
            // icons; the rest get theme tinting only when the theme is not 0.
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

    /**
     * The background is set only for clickable views. A non-clickable view with no background gets
     * the plain text colour, while one with a background gets the mark colour.
     */
    void setTextTheme(TextView but) {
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
        // The icon tint follows the text colour just set, so this must run after the colour
        // branches above.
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
                // Tiling changes the drawable's shared state, and mutate keeps it from leaking to
                // other views that use the same resource.
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    void setPadding(View but) {
        setPadding(new View[] {but});
    }

    void setTextPadding(View but) {
        setTextPadding(new View[] {but});
    }

    void setPadding(View[] but) {
        for (View b : but) {
            b.setPadding((int) button_padding, (int) button_padding, (int) button_padding, (int) button_padding);
        }
    }

    /**
     * The cast requires every entry to be a TextView. Views allowed more than one line get no top
     * or bottom padding, so wrapped text keeps its vertical room.
     */
    void setTextPadding(View[] but) {
        for (View b : but) {
            if (TextViewCompat.getMaxLines((TextView)b) > 1)
                b.setPadding((int) button_padding, 0, (int) button_padding, 0);
            else
                b.setPadding((int) button_padding, (int) button_padding, (int) button_padding, (int) button_padding);
        }
    }

    /**
     * Tries to turn a content URI into a file system path. Any exception, or a missing class on
     * older platforms, falls back to getRealPathFromURI. It can return null, or an empty string
     * when no branch finds a path.
     */
    private String getRealPathFromURI_API19(final Context context, final Uri uri) {
        try {
            String filePath = "";
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id has the form volume:relative path. An id without a colon makes
                // split[1] throw, which lands in the fallback.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        // On newer platforms a secondary volume's root is found by cutting its
                        // media directory at "Android". With one media dir only, the path stays
                        // empty.
                        File[] dirs = context.getExternalMediaDirs();
                        if (dirs.length > 1) {
                            String path = dirs[1].getAbsolutePath();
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
                    // No row means the provider has no _data column value here, and that is
                    // reported as null rather than through the fallback.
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
                    // An id without a colon is used both as the row id and the type, so it only
                    // matches when no typed content URI applies.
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
                    // When the type is not image, video or audio, contentUri stays null, the query
                    // throws, and the fallback path lookup runs.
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
            String filePath = getRealPathFromURI(uri);
            return filePath;
        }
        catch (NoClassDefFoundError ex) {
            String filePath = getRealPathFromURI(uri);
            return filePath;
        }
    }

    /**
     * Resolves a URI path by peeling off leading segments until the rest exists under SD_DIR; it
     * tries the cache directory only when it runs down to a single name.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        String path = contentURI.getPath();
        if (path == null) return null;
        if (path.startsWith(SD_DIR) || (new File(path)).exists()) {
            Log.v("Check path", "Path is real as is");
            return path;
        }
        else {
            String array = path;
            do {
                // Each pass drops everything up to and including the first separator, so
                // "/a/b/c.png" is tried as "a/b/c.png", then "b/c.png", then "c.png".
                array = array.substring(array.indexOf(File.separatorChar) + 1);
                Log.v("Check path", SD_DIR + File.separator + array);
            }
            while (!(new File(SD_DIR + File.separator + array)).exists() && array.contains(File.separator));
            if (!array.contains(File.separator)) {
                String cache_path = CACHE_DIR + File.separator + array;
                Log.v("Check path", cache_path);
                if ((new File(cache_path)).exists()) {
                    Log.v("Check path", "Path is cache");
                    return cache_path;
                }
                Log.e("Check path", "Path is incorrect");
                // As a last resort it asks the provider for the DATA column. An empty cursor or a
                // missing column makes getString throw, and this is not caught here.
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
                return SD_DIR + File.separator + array;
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

    /**
     * Returns null when the intent has no URI, or when a data URI fails to resolve. An empty File
     * marks a failed stream extra or any exception, so callers must handle both forms.
     */
    File getOpenFilePath(Intent data) {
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
}
