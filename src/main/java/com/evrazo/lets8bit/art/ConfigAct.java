/*
 * Shows an editable settings list whose rows read and write public fields of the shared Global
 * object by reflection, each row keyed by a field name. onCreate sends the app back to StartAct
 * when Global is not set up. Otherwise it applies the stored theme, locale and orientation, and
 * fill builds the rows through refreshItems and binds them with MySimpleAdapter. getView inflates
 * a section header, an on/off toggle for boolean fields or a left/right stepper for other fields.
 * Each click changes the field in place, updates the row text and, for some settings, tells the
 * editor activity in Global.current to refresh. close runs from the back key or the mode button;
 * it resizes the recent-file arrays when LAST_FILES changed, applies the orientation to
 * Global.current and finishes.
 */
package com.evrazo.lets8bit.art;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({"deprecation", "ConstantConditions", "Convert2Diamond"})
public class ConfigAct extends Activity {

    // Row data shared by reference with the adapter. Each map holds "var", the Global field name
    // or null for a section title, and "name", the localized label. refreshItems clears and
    // refills this same list, so the adapter sees the new rows without being rebuilt.
    private ArrayList<HashMap<String, String>> confRow = new ArrayList<>();
    private ListAdapter adapter;
    // Screen title; it is relabelled when the language setting changes, so it follows the new
    // locale without recreating the activity.
    private TextView text_name;
    // Settings list; after a language change its views are invalidated so every visible row is
    // rebound with the new strings.
    private ListView list_confs;

    // Value of LAST_FILES when the screen first opened; close compares it with the current value
    // to decide whether the recent-file arrays need resizing.
    private int last_files;

    // selectable grid cell sizes, 0 means no cell grid
    protected final int[] cells = new int[]{0, 2, 4, 6, 8, 10, 12, 16, 18, 20, 24, 30, 32, 36, 40, 48, 50, 60, 64, 72, 80, 100, 128};
    // Field resolved by the last click; any handler that throws sets it back to null, so after a
    // failed click it does not point at the field that failed.
    public Field clickedConf = null;

    // Either restarts the app from StartAct when Global is missing, or builds the screen from the
    // values Global currently holds.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the Global instance no setting can be read. This activity therefore finishes and
        // starts StartAct as the root of a fresh task; FLAG_ACTIVITY_CLEAR_TASK drops the old back
        // stack and only works together with FLAG_ACTIVITY_NEW_TASK.
        if (Global.get() == null) {
            finish();
            startActivity(new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).setClass(this, StartAct.class));
        } else {
            // The theme is set after super.onCreate but before setContentView, so the layout
            // inflated on the next line takes its attributes.
            super.setTheme(Global.get().getTheme(0));
            setContentView(R.layout.config_act);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            // Registers this screen as Global.previous; the reset button passes that reference to
            // InfoBar.create, so the bar is shown in this activity.
            Global.get().previous = this;
            // ORIENTATION holds 0, 1 or 2, and subtracting one gives the Android orientation
            // constants. 0 becomes -1 (unspecified), 1 becomes 0 (landscape) and 2 becomes 1
            // (portrait).
            setRequestedOrientation(Global.get().ORIENTATION - 1);

            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            // LANGUAGE indexes LOCALES, so it must stay between 0 and LOCALES.length - 1; the
            // language stepper wraps to keep it there. Updating the configuration before fill
            // means getString in refreshItems returns labels in the chosen language.
            conf.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
            res.updateConfiguration(conf, null);

            ((RelativeLayout) findViewById(R.id.frame)).setBackgroundResource(Global.get().getTheme(6));

            Global.get().setLayTheme(
                    (LinearLayout) findViewById(R.id.lay_title));

            text_name = findViewById(R.id.text_name);
            text_name.setTypeface(Global.get().font);

            // Both title buttons share one listener, which tells them apart by view id.
            Button but_mode = findViewById(R.id.but_mode);
            but_mode.setOnClickListener(listener);
            Button but_reset = findViewById(R.id.but_reset);
            but_reset.setOnClickListener(listener);

            Global.get().setButTheme(
                    but_mode,
                    but_reset
            );

            list_confs = findViewById(R.id.list_confs);

            // This snapshot is taken before any change in this screen and kept when the screen is
            // rebuilt (a theme change recreates it), so close() can tell whether LAST_FILES was
            // edited.
            last_files = savedInstanceState == null ? Global.get().LAST_FILES : savedInstanceState.getInt("last_files");
            // fill runs after the snapshot is taken, and it builds the rows from the current
            // Global values.
            fill();
        }

    }

    // Only the snapshot is stored here. Every other value on this screen is read back from Global
    // when the rows are rebuilt after a recreate.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("last_files", last_files);
    }

    // Rebuilds confRow from two parallel arrays that must stay the same length and order: entry i
    // of conf_var is the Global field name, and entry i of conf_name is its label resource. Both
    // hold 40 entries, four of them null section titles. Labels are resolved through getString at
    // call time, so calling this after a locale change yields translated names.
    private void refreshItems() {
        // Clearing, rather than allocating a new list, keeps the list object the adapter already
        // holds, so a refill shows up on the next rebind.
        confRow.clear();

        // Each non-null name must match a public field of Global, because getView looks it up with
        // getField. The field's declared type decides the row kind: boolean gives a toggle, and
        // any other type gives a stepper.
        String[] conf_var = new String[]{
                null, // section title
                "conf_color_theme",
                "conf_back_color",
                "conf_phantom_frame",
                "conf_grid",
                "conf_grid_cell",
                "conf_grid_color",
                "conf_grid_thickness",
                "conf_grid_alpha",
                "conf_show_cursor",
                "conf_hide_layers",
                "conf_ref_fill_frame",
                null, // section title
                "conf_scroll_mode",
                "conf_sel_smooth",
                "conf_copy_add",
                "conf_add_after",
                "conf_edit_volume",
                "conf_play_volume",
                "conf_play_zoom",
                "conf_undo_zoom",
                "conf_ask_before_resize",
                "conf_show_nwd",
                "conf_noundo_action",
                null, // section title
                "conf_dropper_add",
                "conf_color_autocopy",
                "conf_color_volume",
                "conf_palette_short_sample",
                null, // section title
                "LANGUAGE",
                "ORIENTATION",
                "conf_browser",
                "conf_def_dir_save",
                "conf_browser_ram_mark",
                "HARDWARE_ACCELERATION",
                "MAX_FPS",
                "MAX_UNDO",
                "SMOOTH",
                "LAST_FILES"
        };

        int[] conf_name = new int[]{
                R.string.conf_title_01,
                R.string.conf_22,
                R.string.conf_13,
                R.string.conf_12,
                R.string.conf_01,
                R.string.conf_25,
                R.string.conf_21,
                R.string.conf_20,
                R.string.conf_23,
                R.string.conf_33,
                R.string.conf_28,
                R.string.conf_34,
                R.string.conf_title_02,
                R.string.conf_32,
                R.string.conf_31,
                R.string.conf_11,
                R.string.conf_18,
                R.string.conf_07,
                R.string.conf_08,
                R.string.conf_26,
                R.string.conf_03,
                R.string.conf_10,
                R.string.conf_17,
                R.string.conf_16,
                R.string.conf_title_03,
                R.string.conf_29,
                R.string.conf_15,
                R.string.conf_09,
                R.string.conf_30,
                R.string.conf_title_04,
                R.string.conf_00,
                R.string.service_00,
                R.string.conf_27,
                R.string.conf_02,
                R.string.service_10,
                R.string.service_08,
                R.string.service_01,
                R.string.service_04,
                R.string.service_02,
                R.string.service_09,
        };

        // Example: i = 0 gives var null with the first section title, which getView draws as a
        // header; i = 1 gives var conf_color_theme with its label string.
        for (int i = 0; i < conf_var.length; i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("var", conf_var[i]);
            row.put("name", getString(conf_name[i]));
            confRow.add(row);
        }

    }

    // Binds confRow to the list and plays the row animation controller held by Global.
    // MySimpleAdapter.getView inflates its own layouts and never calls the superclass, so the
    // resource and from/to mappings passed here do not shape the rows.
    private void fill() {
        refreshItems();

        adapter = new MySimpleAdapter(this,
                confRow, R.drawable.list_back,
                new String[]{"name", "var"}, new int[]{R.id.text_name});

        list_confs.setAdapter(adapter);
        list_confs.setLayoutAnimation(Global.get().controller);
    }

    // The mode button leaves through close, the same path as the back key. The reset button shows
    // an InfoBar in Global.previous, which onCreate set to this activity.
    OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.but_mode:
                    close();
                    break;
                case R.id.but_reset:
                    InfoBar.create(R.string.reset_settings, 51, Global.get().previous);
                    break;
            }
        }
    };

    // When LAST_FILES changed, the four name and directory arrays are resized to LAST_FILES + 1
    // slots with Arrays.copyOf, which keeps the leading entries and pads with null. Example: with
    // LAST_FILES now 3, each array becomes length 4 and keeps only its first four entries; with 10
    // it becomes length 11, and the slots past the old length hold null.
    void close() {
        if (last_files != Global.get().LAST_FILES) {
            String[] file_name = Global.get().file_name;
            String[] file_dir = Global.get().file_dir;
            String[] color_name = Global.get().color_name;
            String[] color_dir = Global.get().color_dir;

            Global.get().file_name = Arrays.copyOf(file_name, Global.get().LAST_FILES + 1);
            Global.get().file_dir = Arrays.copyOf(file_dir, Global.get().LAST_FILES + 1);
            Global.get().color_name = Arrays.copyOf(color_name, Global.get().LAST_FILES + 1);
            Global.get().color_dir = Arrays.copyOf(color_dir, Global.get().LAST_FILES + 1);
        }

        // Applies the chosen orientation to the activity underneath (Global.current), so it
        // matches once this screen closes; it uses the same minus-one mapping as onCreate.
        Global.get().current.setRequestedOrientation(Global.get().ORIENTATION - 1);
        // finishAfterTransition plays the exit transition but only exists from API level 21. On
        // older systems the call raises NoSuchMethodError, and plain finish is used instead.
        try {
            finishAfterTransition();
        } catch (NoSuchMethodError e) {
            finish();
        }
    }

    // Runs for configuration changes this activity handles itself. It puts the app-chosen locale
    // back into the new configuration, so a rotation or system change does not switch strings to
    // the device language.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Resources res = getResources();
        newConfig.setLocale(new Locale(Global.get().LOCALES[Global.get().LANGUAGE]));
        res.updateConfiguration(newConfig, null);
    }

    // Routes the back key through close, so the array resizing and the orientation hand-off also
    // happen when leaving this way.
    @Override
    public void onBackPressed() {
        close();
    }

    // Adapter whose getView builds one of three row kinds from the row's "var" entry and wires its
    // click handlers to edit Global directly.
    public class MySimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> results;

        @SuppressWarnings("SameParameterValue")
        MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> _data, int _resource, String[] _from, int[] _to) {
            super(context, _data, _resource, _from, _to);
            // results and confRow are the same list object, and refreshItems relies on this when
            // it clears and refills the rows.
            results = _data;
        }

        /**
         * A new layout is inflated on every call and any passed convertView is replaced, so the
         * listeners created here always capture this row's position and its own views. If
         * reflection throws, the error is printed and convertView is returned as it stands at that
         * point.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The inflater comes from the enclosing activity's getSystemService.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A null var marks a section title. It gets the title layout, the text is made bold by
            // adding FAKE_BOLD_TEXT_FLAG to the existing paint flags, and the solid text theme is
            // applied; the row has no click handling.
            if (results.get(position).get("var") == null) {
                convertView = inflater.inflate(R.layout.conf_title_item, null);

                TextView title_name = convertView.findViewById(R.id.text_name);
                title_name.setText(results.get(position).get("name"));
                title_name.setTypeface(Global.get().font);
                title_name.setPaintFlags(title_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                Global.get().setTextThemeSolid(title_name);
            } else {
                try {
                    // The declared type of the Global field named by var picks the row kind.
                    // Example: a boolean field gets the toggle layout with a yes or no icon; an
                    // int field such as MAX_FPS gets the stepper with left and right buttons.
                    if (Global.get().getClass().getField(results.get(position).get("var")).getType().equals(boolean.class)) {
                        convertView = inflater.inflate(R.layout.conf_boolean_item, null);

                        // Declared final so the click handler below can change this row's icon.
                        final TextView text_name = convertView.findViewById(R.id.text_name);
                        text_name.setText(results.get(position).get("name"));
                        text_name.setTypeface(Global.get().font);
                        // The icon to the right of the label shows the field's current value, read
                        // through reflection: ic_yes when true, ic_no when false.
                        text_name.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                (Global.get().getClass().getField(results.get(position).get("var")).getBoolean(Global.get())) ? getResources().getDrawable(R.drawable.ic_yes) : getResources().getDrawable(R.drawable.ic_no),
                                null
                        );

                        Global.get().setTextTheme(
                                text_name
                        );

                        // Tapping the label flips the boolean in Global and swaps the icon to
                        // match, so the row updates without rebinding the list.
                        text_name.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The field is resolved again on each click from this row's
                                    // var, so the handler always edits the field named by the row
                                    // it was built for.
                                    clickedConf = Global.get().getClass().getField(results.get(position).get("var"));
                                    if (clickedConf != null)
                                        clickedConf.setBoolean(Global.get(), !clickedConf.getBoolean(Global.get()));

                                    text_name.setCompoundDrawablesWithIntrinsicBounds(
                                            null,
                                            null,
                                            Global.get().getIconTheme(clickedConf.getBoolean(Global.get())
                                                            ? getResources().getDrawable(R.drawable.ic_yes)
                                                            : getResources().getDrawable(R.drawable.ic_no)),
                                            null
                                    );
                                    // The grid alpha toggle affects how the editor draws its grid,
                                    // so the editor view in Global.current rebuilds its grid
                                    // immediately.
                                    if (results.get(position).get("var").equals("conf_grid_alpha")) {
                                        ((EditAct) Global.get().current).edit_view.setGrid();
                                    }
                                } catch (Exception e) {
                                    // A failed lookup, write or editor call is printed and clears
                                    // clickedConf; a value already written before the failure
                                    // stays in Global.
                                    e.printStackTrace();
                                    clickedConf = null;
                                }
                            }
                        });
                    } else {
                        // Non-boolean fields get the stepper row: the label, a value text
                        // text_secname, and left and right buttons. The chain of if blocks below
                        // only fills text_secname for the names it checks; for any other name the
                        // value text stays as inflated.
                        convertView = inflater.inflate(R.layout.conf_integer_item, null);

                        final TextView text_name = convertView.findViewById(R.id.text_name);
                        text_name.setText(results.get(position).get("name"));
                        text_name.setTypeface(Global.get().font);

                        final TextView text_secname = convertView.findViewById(R.id.text_secname);
                        text_secname.setTypeface(Global.get().font);

                        // Declared final so the shared click handler can compare the clicked view
                        // with but_left.
                        final Button but_right = convertView.findViewById(R.id.but_right);
                        final Button but_left = convertView.findViewById(R.id.but_left);

                        Global.get().setTextTheme(text_secname);
                        Global.get().setButTheme(but_right,
                                but_left
                        );

                        // conf_palette_short_sample runs from 1 to 3 and is shown as a fraction of
                        // a whole: 1 gives "1/3", 2 gives "2/3" and 3 gives "1". Any other value
                        // falls to default and shows as n/3; for example, 4 gives "4/3".
                        if (results.get(position).get("var").equals("conf_palette_short_sample")) {
                            switch (Global.get().conf_palette_short_sample) {
                                case 1:
                                    text_secname.setText("1/3");
                                    break;
                                case 2:
                                    text_secname.setText("2/3");
                                    break;
                                case 3:
                                    text_secname.setText("1");
                                    break;
                                default:
                                    text_secname.setText(Global.get().conf_palette_short_sample + "/3");
                                    break;
                            }
                        }

                        // conf_sel_smooth is shown as a ratio, so a value of 2 reads "1:2".
                        if (results.get(position).get("var").equals("conf_sel_smooth")) {
                            text_secname.setText("1:" + String.valueOf(Global.get().conf_sel_smooth));
                        }

                        // conf_grid takes only 0, 2, 5, 10, 20 or 30, each with its own label
                        // string. 0 uses edit_pg_5, the same label the cell-size row shows for
                        // size 0. Any other value leaves the text as inflated.
                        if (results.get(position).get("var").equals("conf_grid")) {
                            switch (Global.get().conf_grid) {
                                case 2:
                                    text_secname.setText(R.string.edit_pg_0);
                                    break;
                                case 5:
                                    text_secname.setText(R.string.edit_pg_1);
                                    break;
                                case 10:
                                    text_secname.setText(R.string.edit_pg_2);
                                    break;
                                case 20:
                                    text_secname.setText(R.string.edit_pg_3);
                                    break;
                                case 30:
                                    text_secname.setText(R.string.edit_pg_4);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_pg_5);
                                    break;
                            }
                        }

                        // conf_phantom_frame values 1 to 3 are shown as quarters, so 1 gives "25%"
                        // and 3 gives "75%"; 0 shows the edit_pf label.
                        if (results.get(position).get("var").equals("conf_phantom_frame")) {
                            switch (Global.get().conf_phantom_frame) {
                                case 1:
                                case 2:
                                case 3:
                                    text_secname.setText(String.valueOf(Global.get().conf_phantom_frame * 25) + "%");
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_pf);
                                    break;
                            }
                        }

                        if (results.get(position).get("var").equals("conf_back_color")) {
                            switch (Global.get().conf_back_color) {
                                case 1:
                                    text_secname.setText(R.string.edit_bc_1);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.edit_bc_2);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_bc_0);
                                    break;
                            }
                        }

                        // conf_grid_color reuses the background colour labels in a shifted order:
                        // 0 shows edit_bc_1, 1 shows edit_bc_2 and 2 shows edit_bc_0. The same
                        // number therefore maps to a different label than in conf_back_color
                        // above.
                        if (results.get(position).get("var").equals("conf_grid_color")) {
                            switch (Global.get().conf_grid_color) {
                                case 1:
                                    text_secname.setText(R.string.edit_bc_2);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.edit_bc_0);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_bc_1);
                                    break;
                            }
                        }

                        if (results.get(position).get("var").equals("conf_color_theme")) {
                            switch (Global.get().conf_color_theme) {
                                case 1:
                                    text_secname.setText(R.string.edit_ct_1);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_ct_0);
                                    break;
                            }
                        }

                        // The language row shows the language string resource rather than the
                        // LANGUAGE index. The string is looked up in the active locale, so it
                        // changes whenever the locale does.
                        if (results.get(position).get("var").equals("LANGUAGE")) {
                            text_secname.setText(R.string.language);
                        }

                        // ORIENTATION 1 and 2 show horizontal and vertical. 0 shows conf_nu, a
                        // label shared with one choice each of the undo-action, edit-volume,
                        // play-volume and colour-volume rows.
                        if (results.get(position).get("var").equals("ORIENTATION")) {
                            switch (Global.get().ORIENTATION) {
                                case 1:
                                    text_secname.setText(R.string.horizontally);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.vertically);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.conf_nu);
                                    break;
                            }
                        }

                        // Scroll mode 0 shows the off label, and 1 and 2 show two distinct on
                        // labels.
                        if (results.get(position).get("var").equals("conf_scroll_mode")) {
                            switch (Global.get().conf_scroll_mode) {
                                case 1:
                                    text_secname.setText(R.string.conf_sm_on1);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.conf_sm_on2);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.conf_sm_off);
                                    break;
                            }
                        }

                        // conf_noundo_action runs from 0 to 3. 1 uses edit_nu_2 and 2 uses
                        // edit_nu_3, so the label suffixes do not match the stored numbers.
                        if (results.get(position).get("var").equals("conf_noundo_action")) {
                            switch (Global.get().conf_noundo_action) {
                                case 1:
                                    text_secname.setText(R.string.edit_nu_2);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.edit_nu_3);
                                    break;
                                case 3:
                                    text_secname.setText(R.string.conf_nu);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_nu_0);
                                    break;
                            }
                        }

                        // conf_edit_volume has six values, 0 to 5; 4 shows conf_nu and 5 shows
                        // edit_vk_4.
                        if (results.get(position).get("var").equals("conf_edit_volume")) {
                            switch (Global.get().conf_edit_volume) {
                                case 1:
                                    text_secname.setText(R.string.edit_vk_1);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.edit_vk_2);
                                    break;
                                case 3:
                                    text_secname.setText(R.string.edit_vk_3);
                                    break;
                                case 4:
                                    text_secname.setText(R.string.conf_nu);
                                    break;
                                case 5:
                                    text_secname.setText(R.string.edit_vk_4);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.edit_vk_0);
                                    break;
                            }
                        }

                        // Play volume and colour volume both run from 0 to 2, with 2 shown as
                        // conf_nu.
                        if (results.get(position).get("var").equals("conf_play_volume")) {
                            switch (Global.get().conf_play_volume) {
                                case 1:
                                    text_secname.setText(R.string.play_vk_1);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.conf_nu);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.play_vk_0);
                                    break;
                            }
                        }

                        if (results.get(position).get("var").equals("conf_color_volume")) {
                            switch (Global.get().conf_color_volume) {
                                case 1:
                                    text_secname.setText(R.string.color_vk_1);
                                    break;
                                case 2:
                                    text_secname.setText(R.string.conf_nu);
                                    break;
                                case 0:
                                    text_secname.setText(R.string.color_vk_0);
                                    break;
                            }
                        }

                        // Thickness is shown as the bare number, 1 to 5 as stepped below.
                        if (results.get(position).get("var").equals("conf_grid_thickness")) {
                            text_secname.setText(String.valueOf(Global.get().conf_grid_thickness));
                        }

                        // Cell size 0 shows the same label as conf_grid 0. Other sizes read as a
                        // square; for example, 16 gives "16x16".
                        if (results.get(position).get("var").equals("conf_grid_cell")) {
                            if (Global.get().conf_grid_cell == 0) {
                                text_secname.setText(R.string.edit_pg_5);
                            } else {
                                text_secname.setText(String.valueOf(Global.get().conf_grid_cell) + "x" + String.valueOf(Global.get().conf_grid_cell));
                            }
                        }

                        if (results.get(position).get("var").equals("MAX_FPS")) {
                            text_secname.setText(String.valueOf(Global.get().MAX_FPS));
                        }

                        // SMOOTH is kept in tenths and shown as a percentage, so 7 gives "70%".
                        if (results.get(position).get("var").equals("SMOOTH")) {
                            text_secname.setText(String.valueOf(Global.get().SMOOTH * 10) + "%");
                        }

                        if (results.get(position).get("var").equals("MAX_UNDO")) {
                            text_secname.setText(String.valueOf(Global.get().MAX_UNDO));
                        }

                        if (results.get(position).get("var").equals("LAST_FILES")) {
                            text_secname.setText(String.valueOf(Global.get().LAST_FILES));
                        }

                        // One handler serves the left button, the right button and the value text.
                        // Only a click on but_left steps backward; every other view steps forward.
                        // Each block below matches the row's var, writes the new value through the
                        // Field, then refreshes text_secname and, for some settings, the editor in
                        // Global.current.
                        OnClickListener click = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Each click reads the current value through the Field before
                                    // stepping, so a value changed elsewhere since the row was
                                    // bound is stepped from as it now stands.
                                    clickedConf = Global.get().getClass().getField(results.get(position).get("var"));
                                    if (clickedConf != null) {

                                        // conf_grid steps through the fixed list 0, 2, 5, 10, 20,
                                        // 30 and wraps at both ends. Example: right from 30 gives
                                        // 0, and left from 0 gives 30. A value outside the list
                                        // matches no case and is left unchanged.
                                        if (results.get(position).get("var").equals("conf_grid")) {
                                            if (v.equals(but_left)) {
                                                switch (Global.get().conf_grid) {
                                                    case 30:
                                                        clickedConf.setInt(Global.get(), 20);
                                                        text_secname.setText(R.string.edit_pg_3);
                                                        break;
                                                    case 20:
                                                        clickedConf.setInt(Global.get(), 10);
                                                        text_secname.setText(R.string.edit_pg_2);
                                                        break;
                                                    case 10:
                                                        clickedConf.setInt(Global.get(), 5);
                                                        text_secname.setText(R.string.edit_pg_1);
                                                        break;
                                                    case 5:
                                                        clickedConf.setInt(Global.get(), 2);
                                                        text_secname.setText(R.string.edit_pg_0);
                                                        break;
                                                    case 2:
                                                        clickedConf.setInt(Global.get(), 0);
                                                        text_secname.setText(R.string.edit_pg_5);
                                                        break;
                                                    case 0:
                                                        clickedConf.setInt(Global.get(), 30);
                                                        text_secname.setText(R.string.edit_pg_4);
                                                        break;
                                                }
                                            } else {
                                                switch (Global.get().conf_grid) {
                                                    case 30:
                                                        clickedConf.setInt(Global.get(), 0);
                                                        text_secname.setText(R.string.edit_pg_5);
                                                        break;
                                                    case 20:
                                                        clickedConf.setInt(Global.get(), 30);
                                                        text_secname.setText(R.string.edit_pg_4);
                                                        break;
                                                    case 10:
                                                        clickedConf.setInt(Global.get(), 20);
                                                        text_secname.setText(R.string.edit_pg_3);
                                                        break;
                                                    case 5:
                                                        clickedConf.setInt(Global.get(), 10);
                                                        text_secname.setText(R.string.edit_pg_2);
                                                        break;
                                                    case 2:
                                                        clickedConf.setInt(Global.get(), 5);
                                                        text_secname.setText(R.string.edit_pg_1);
                                                        break;
                                                    case 0:
                                                        clickedConf.setInt(Global.get(), 2);
                                                        text_secname.setText(R.string.edit_pg_0);
                                                        break;
                                                }
                                            }
                                        }

                                        if (results.get(position).get("var").equals("conf_phantom_frame")) {
                                            if (v.equals(but_left)) {
                                                // This is the wrap pattern most steppers use. Left
                                                // at or below the minimum jumps to the maximum,
                                                // right at or above the maximum jumps to the
                                                // minimum, and otherwise the value moves by one.
                                                // Here the range is 0 to 3, so left from 0 gives 3
                                                // and right from 3 gives 0.
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 3 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 3) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            // After stepping, the label is redrawn from the new
                                            // value, and the editor reloads its phantom frame so
                                            // the new setting shows at once.
                                            switch (Global.get().conf_phantom_frame) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                    text_secname.setText(String.valueOf(Global.get().conf_phantom_frame * 25) + "%");
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.edit_pf);
                                                    break;
                                            }

                                            ((EditAct) Global.get().current).edit_view.loadPhantom();
                                        }

                                        // Background colour wraps over 0 to 2, after which the
                                        // editor in Global.current refreshes its background.
                                        if (results.get(position).get("var").equals("conf_back_color")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 2 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 2) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_back_color) {
                                                case 1:
                                                    text_secname.setText(R.string.edit_bc_1);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.edit_bc_2);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.edit_bc_0);
                                                    break;
                                            }

                                            ((EditAct) Global.get().current).refreshBackgroundColor();
                                        }

                                        // Palette sample size wraps over 1 to 3. The editor's
                                        // buildColor task then runs so the palette is rebuilt with
                                        // the new sample.
                                        if (results.get(position).get("var").equals("conf_palette_short_sample")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 1) ? 3 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 3) ? 1 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_palette_short_sample) {
                                                case 1:
                                                    text_secname.setText("1/3");
                                                    break;
                                                case 2:
                                                    text_secname.setText("2/3");
                                                    break;
                                                case 3:
                                                    text_secname.setText("1");
                                                    break;
                                                default:
                                                    text_secname.setText(Global.get().conf_palette_short_sample + "/3");
                                                    break;
                                            }

                                            ((EditAct) Global.get().current).buildColor.run();
                                        }

                                        // Selection smoothing uses the same 1-to-3 wrap and
                                        // updates only its own label.
                                        if (results.get(position).get("var").equals("conf_sel_smooth")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 1) ? 3 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 3) ? 1 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            text_secname.setText("1:" + String.valueOf(Global.get().conf_sel_smooth));
                                        }

                                        // The colour theme ignores which button was pressed and
                                        // toggles between 0 and 1. Each theme also forces a
                                        // matching background colour: 2 for theme 1 and 0 for
                                        // theme 0.
                                        if (results.get(position).get("var").equals("conf_color_theme")) {
                                            clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 1) ? 0 : clickedConf.getInt(Global.get()) + 1);

                                            switch (Global.get().conf_color_theme) {
                                                case 1:
                                                    text_secname.setText(R.string.edit_ct_1);
                                                    Global.get().conf_back_color = 2;
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.edit_ct_0);
                                                    Global.get().conf_back_color = 0;
                                                    break;
                                            }

                                            // The editor is recreated so it picks up the new
                                            // theme. This screen's recreate then reruns onCreate,
                                            // which reads the theme from Global again and keeps
                                            // the LAST_FILES snapshot through onSaveInstanceState.
                                            Global.get().current.recreate();
                                            recreate();
                                        }

                                        // LANGUAGE wraps over the indices of LOCALES. The left
                                        // branch swaps 0 for the array length before subtracting
                                        // one: with three locales, left from 0 gives 3 - 1 = 2 and
                                        // left from 2 gives 1, while right from 2 gives 0.
                                        if (results.get(position).get("var").equals("LANGUAGE")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0 ? Global.get().LOCALES.length : clickedConf.getInt(Global.get())) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= (Global.get().LOCALES.length - 1)) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            // The new locale goes into the shared Resources, and
                                            // then this row's value text, the screen title and
                                            // every row label are fetched again. refreshItems
                                            // refills confRow in place, and invalidateViews makes
                                            // the list rebind each visible row, so the new names
                                            // show without recreating the activity.
                                            Resources res = getResources();
                                            Configuration conf = res.getConfiguration();
                                            conf.locale = new Locale(Global.get().LOCALES[Global.get().LANGUAGE]);
                                            res.updateConfiguration(conf, null);

                                            text_secname.setText(res.getString(R.string.language));
                                            ConfigAct.this.text_name.setText(res.getString(R.string.configuration));
                                            refreshItems();
                                            list_confs.invalidateViews();
                                        }

                                        // Orientation wraps over 0 to 2 and applies to this screen
                                        // at once; close later applies it to Global.current.
                                        if (results.get(position).get("var").equals("ORIENTATION")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 2 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 2) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().ORIENTATION) {
                                                case 1:
                                                    text_secname.setText(R.string.horizontally);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.vertically);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.conf_nu);
                                                    break;
                                            }

                                            setRequestedOrientation(Global.get().ORIENTATION - 1);
                                        }

                                        // Scroll mode wraps over 0 to 2, and the editor refreshes
                                        // its scroll button to match the new mode.
                                        if (results.get(position).get("var").equals("conf_scroll_mode")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 2 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 2) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_scroll_mode) {
                                                case 1:
                                                    text_secname.setText(R.string.conf_sm_on1);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.conf_sm_on2);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.conf_sm_off);
                                                    break;
                                            }

                                            ((EditAct) Global.get().current).refreshScrollButton();
                                        }

                                        // Grid colour wraps over 0 to 2, and the editor rebuilds
                                        // its grid to use it.
                                        if (results.get(position).get("var").equals("conf_grid_color")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 2 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 2) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_grid_color) {
                                                case 1:
                                                    text_secname.setText(R.string.edit_bc_2);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.edit_bc_0);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.edit_bc_1);
                                                    break;
                                            }

                                            ((EditAct) Global.get().current).edit_view.setGrid();
                                        }

                                        // Undo action wraps over 0 to 3, and only its label is
                                        // updated here.
                                        if (results.get(position).get("var").equals("conf_noundo_action")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 3 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 3) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_noundo_action) {
                                                case 1:
                                                    text_secname.setText(R.string.edit_nu_2);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.edit_nu_3);
                                                    break;
                                                case 3:
                                                    text_secname.setText(R.string.conf_nu);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.edit_nu_0);
                                                    break;
                                            }
                                        }

                                        // Edit volume wraps over 0 to 5: right from 5 gives 0, and
                                        // left from 0 gives 5.
                                        if (results.get(position).get("var").equals("conf_edit_volume")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 5 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 5) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_edit_volume) {
                                                case 1:
                                                    text_secname.setText(R.string.edit_vk_1);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.edit_vk_2);
                                                    break;
                                                case 3:
                                                    text_secname.setText(R.string.edit_vk_3);
                                                    break;
                                                case 4:
                                                    text_secname.setText(R.string.conf_nu);
                                                    break;
                                                case 5:
                                                    text_secname.setText(R.string.edit_vk_4);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.edit_vk_0);
                                                    break;
                                            }
                                        }

                                        // Play volume and colour volume both wrap over 0 to 2 and
                                        // only update their labels.
                                        if (results.get(position).get("var").equals("conf_play_volume")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 2 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 2) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_play_volume) {
                                                case 1:
                                                    text_secname.setText(R.string.play_vk_1);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.conf_nu);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.play_vk_0);
                                                    break;
                                            }
                                        }

                                        if (results.get(position).get("var").equals("conf_color_volume")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 0) ? 2 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 2) ? 0 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            switch (Global.get().conf_color_volume) {
                                                case 1:
                                                    text_secname.setText(R.string.color_vk_1);
                                                    break;
                                                case 2:
                                                    text_secname.setText(R.string.conf_nu);
                                                    break;
                                                case 0:
                                                    text_secname.setText(R.string.color_vk_0);
                                                    break;
                                            }
                                        }

                                        // Grid thickness has no zero. It wraps over 1 to 5, so
                                        // left from 1 gives 5, and the editor grid is rebuilt
                                        // after each step.
                                        if (results.get(position).get("var").equals("conf_grid_thickness")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 1) ? 5 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 5) ? 1 : clickedConf.getInt(Global.get()) + 1);
                                            }
                                            text_secname.setText(String.valueOf(Global.get().conf_grid_thickness));
                                            ((EditAct) Global.get().current).edit_view.setGrid();
                                        }

                                        // Cell size steps through the cells array rather than by
                                        // one. The loop searches from the last entry down for the
                                        // stored value to find its index. Example: stored 16 is
                                        // found at index 7, so right gives cells[8] = 18 and left
                                        // gives cells[6] = 12.
                                        if (results.get(position).get("var").equals("conf_grid_cell")) {
                                            int cellNow = (cells.length - 1);
                                            int cellOld = clickedConf.getInt(Global.get());
                                            while (cellNow >= 0) {
                                                if (cells[cellNow] == cellOld) {
                                                    break;
                                                } else {
                                                    cellNow--;
                                                }
                                            }

                                            if (v.equals(but_left)) {
                                                // Setting the index to the array length makes
                                                // cellNow - 1 select the last entry. So left from
                                                // size 0 (index 0) gives cells[22] = 128.
                                                if (cellNow == 0) cellNow = cells.length;
                                                clickedConf.setInt(Global.get(), cells[cellNow - 1]);
                                            } else {
                                                // Setting the index to -1 makes cellNow + 1 select
                                                // entry 0. So right from 128 gives 0, the size that
                                                // shows the no-grid label.
                                                if (cellNow == (cells.length - 1)) cellNow = -1;
                                                clickedConf.setInt(Global.get(), cells[cellNow + 1]);
                                            }

                                            if (clickedConf.getInt(Global.get()) == 0) {
                                                text_secname.setText(R.string.edit_pg_5);
                                            } else {
                                                text_secname.setText(String.valueOf(Global.get().conf_grid_cell) + "x" + String.valueOf(Global.get().conf_grid_cell));
                                            }
                                        }

                                        // MAX_FPS steps through 10, 20, 30, 40, 50, 60, 80 and 100
                                        // with wrap-around. There is no case for 50, so it falls
                                        // to default, where left gives 40 and right gives 60; any
                                        // value outside the list lands there too. Example: right
                                        // from 40 gives 50, and right again gives 60.
                                        if (results.get(position).get("var").equals("MAX_FPS")) {
                                            switch (clickedConf.getInt(Global.get())) {
                                                case 20:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 10 : 30);
                                                    break;
                                                case 30:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 20 : 40);
                                                    break;
                                                case 40:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 30 : 50);
                                                    break;
                                                case 60:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 50 : 80);
                                                    break;
                                                case 80:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 60 : 100);
                                                    break;
                                                case 100:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 80 : 10);
                                                    break;
                                                case 10:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 100 : 20);
                                                    break;
                                                default:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 40 : 60);
                                                    break;
                                            }

                                            text_secname.setText(String.valueOf(Global.get().MAX_FPS));
                                        }

                                        // SMOOTH wraps over 2 to 10, shown as 20% to 100%: right
                                        // from 10 gives 2, and left from 2 gives 10.
                                        if (results.get(position).get("var").equals("SMOOTH")) {
                                            if (v.equals(but_left)) {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) <= 2) ? 10 : clickedConf.getInt(Global.get()) - 1);
                                            } else {
                                                clickedConf.setInt(Global.get(), (clickedConf.getInt(Global.get()) >= 10) ? 2 : clickedConf.getInt(Global.get()) + 1);
                                            }

                                            text_secname.setText(String.valueOf(Global.get().SMOOTH * 10) + "%");
                                        }

                                        // MAX_UNDO steps through 1, 5, 10, 15, 20, 30 and 50 with
                                        // wrap-around. 5 and any unlisted value take the default,
                                        // where left gives 1 and right gives 10. Example: right
                                        // from 50 gives 1, and right from 1 gives 5.
                                        if (results.get(position).get("var").equals("MAX_UNDO")) {
                                            switch (clickedConf.getInt(Global.get())) {
                                                case 30:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 20 : 50);
                                                    break;
                                                case 50:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 30 : 1);
                                                    break;
                                                case 1:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 50 : 5);
                                                    break;
                                                case 10:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 5 : 15);
                                                    break;
                                                case 20:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 15 : 30);
                                                    break;
                                                case 15:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 10 : 20);
                                                    break;
                                                default:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 1 : 10);
                                                    break;
                                            }

                                            text_secname.setText(String.valueOf(Global.get().MAX_UNDO));

                                            Global.get().resetUndo();
                                        }

                                        // LAST_FILES steps through 0, 1, 3, 5, 10, 15 and 20 with
                                        // wrap-around. 1 and any unlisted value take the default,
                                        // which gives 0 on left and 3 on right. The recent-file
                                        // arrays are not resized here; close does that once, by
                                        // comparing with the opening snapshot.
                                        if (results.get(position).get("var").equals("LAST_FILES")) {
                                            switch (clickedConf.getInt(Global.get())) {
                                                case 10:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 5 : 15);
                                                    break;
                                                case 15:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 10 : 20);
                                                    break;
                                                case 20:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 15 : 0);
                                                    break;
                                                case 0:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 20 : 1);
                                                    break;
                                                case 3:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 1 : 5);
                                                    break;
                                                case 5:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 3 : 10);
                                                    break;
                                                default:
                                                    clickedConf.setInt(Global.get(), v.equals(but_left) ? 0 : 3);
                                                    break;
                                            }

                                            text_secname.setText(String.valueOf(Global.get().LAST_FILES));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    clickedConf = null;
                                }
                            }
                        };
                        // The value text shares the handler, so tapping it steps forward like the
                        // right button.
                        text_secname.setOnClickListener(click);
                        but_right.setOnClickListener(click);
                        but_left.setOnClickListener(click);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
}
