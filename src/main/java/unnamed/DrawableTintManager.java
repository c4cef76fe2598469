/*
 * Gives appcompat's abc_* drawables their theme-based tints. getTintList tries its groups in a
 * fixed order: colorControlNormal icons, the switch thumb, the three button shapes, and finally
 * the listIds/lists table. The constructor fills the base class's three id arrays, which
 * getTintList does not consult. Any id outside every group gets null.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;

import androidx.appcompat.widget.ThemeUtils;
import androidx.core.graphics.ColorUtils;

import com.normelix.movie.R;

/**
 * Tells DrawableManager how appcompat's abc_* drawables are tinted from the theme.
 */
public final class DrawableTintManager extends TintDelegate {
    public static final PorterDuff.Mode DEFAULT_MODE = DrawableManager.defaultTintMode;
    // Tinted with the theme's colorControlNormal as a list.
    public static final int[] normalListIds = {R.drawable.abc_ic_commit_search_api_mtrl_alpha,
            R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha,
            R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha,
            R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha};
    // Tinted with a color list resource: listIds[i] takes lists[i].
    public static final int[] listIds = {R.drawable.abc_edit_text_material, R.drawable.abc_switch_track_mtrl_alpha,
            R.drawable.abc_spinner_mtrl_am_alpha, R.drawable.abc_spinner_textfield_background_material,
            R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material,
            R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material,
            R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim,
            R.drawable.abc_seekbar_thumb_material};
    /**
     * This array must stay parallel to listIds: same length (eleven) and same order. For example,
     * listIds[2], the spinner, takes lists[2], abc_tint_spinner.
     */
    public static final int[] lists = {R.color.abc_tint_edittext, R.color.abc_tint_switch_track,
            R.color.abc_tint_spinner, R.color.abc_tint_spinner, R.color.abc_tint_default, R.color.abc_tint_default,
            R.color.abc_tint_btn_checkable, R.color.abc_tint_btn_checkable, R.color.abc_tint_btn_checkable,
            R.color.abc_tint_btn_checkable, R.color.abc_tint_seek_thumb};

    /**
     * The three arrays are fields inherited from TintDelegate. They group drawables by the theme
     * color they take, not by a color list.
     */
    public DrawableTintManager() {
        this.normalTintIds = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha,
                R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
        this.activatedTintIds = new int[]{R.drawable.abc_textfield_activated_mtrl_alpha,
                R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha,
                R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl,
                R.drawable.abc_text_select_handle_middle_mtrl, R.drawable.abc_text_select_handle_right_mtrl};
        this.multiplyTintIds = new int[]{R.drawable.abc_popup_background_mtrl_mult,
                R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult};
    }

    /**
     * Gives the shared DrawableManager this delegate, so appcompat's drawables come tinted. Called
     * once at start, before the first getDrawable.
     */
    public static void install() {
        // Each call stores a new instance, replacing whatever delegate the shared manager held
        // before.
        DrawableManager.getInstance().delegate = new DrawableTintManager();
    }

    @Override
    public ColorStateList getTintList(Context context, int resId) {
        if (arrayContains(normalListIds, resId)) {
            return ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
        }
        // The first state spec that matches wins, so a disabled thumb gets the disabled color even
        // when it is checked. The empty spec is the fallback.
        if (resId == R.drawable.abc_switch_thumb_material) {
            // A checked thumb takes colorControlActivated.
            return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}},
                    new int[]{ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal),
                            ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated),
                            ThemeUtils.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal)});
        }
        // buttonAttr stays 0 for every id except the default and colored button shapes. The
        // borderless button is added separately in the next check.
        int buttonAttr = resId == R.drawable.abc_btn_default_mtrl_shape ? R.attr.colorButtonNormal
                : resId == R.drawable.abc_btn_colored_material ? R.attr.colorAccent : 0;
        if (buttonAttr != 0 || resId == R.drawable.abc_btn_borderless_material) {
            // Borderless buttons are clear; pressed and focused lay colorControlHighlight over the color.
            int color = buttonAttr != 0 ? ThemeUtils.getThemeAttrColor(context, buttonAttr) : Color.TRANSPARENT;
            // For a borderless button the base color is transparent, so compositing leaves the
            // highlight unchanged and pressed equals colorControlHighlight.
            int pressed = ColorUtils.compositeColors(ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight), color);
            // The disabled spec comes first so that it beats pressed and focused.
            return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed},
                    {android.R.attr.state_focused}, {}},
                    new int[]{ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal), pressed, pressed, color});
        }
        // Linear scan over listIds; the first match picks the color list at the same index.
        for (int i = 0; i < listIds.length; i++) {
            if (listIds[i] == resId) {
                return context.getColorStateList(lists[i]);
            }
        }
        return null;
    }
}
