/*
 * Loads drawables by resource id and applies theme-based tinting, keeping two per-Context caches:
 * tint lists keyed by resource id, and drawable constant states keyed by asset cookie and data.
 * Both are WeakHashMaps holding sorted arrays searched by binary search, where a removed slot
 * holds a deleted marker. loadDrawableInternal tries the state cache, then the Context, then tints
 * the result. Without a TintDelegate no new tint list is created and the layered and color filter
 * cases are skipped. A shared cache reuses PorterDuff color filters.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.ThemeUtils;

import com.normelix.movie.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.WeakHashMap;

public final class DrawableManager {

    public static final PorterDuff.Mode defaultTintMode = PorterDuff.Mode.SRC_IN;
    /**
     * This shared color filter cache is created with size 6 and, in this class, is accessed only
     * under the DrawableManager class lock.
     */
    public static final SizedCache COLOR_FILTER_CACHE = new SizedCache(6);
    public static DrawableManager instance;
    /**
     * This scratch value is shared by every call to loadCachedDrawable; in this class that method
     * is reached only from the synchronized loadDrawableInternal.
     */
    public TypedValue tmpValue;
    /**
     * Per Context, this holds an IntObjectMap of tint lists sorted by resource id, created lazily.
     */
    public WeakHashMap tintListCache;
    public TintDelegate delegate;
    /**
     * Set once the vector drawable self-test has passed, and cleared again when the test fails so
     * that it runs again.
     */
    public boolean vectorCheckDone;
    /**
     * Per Context, this holds a LongObjectMap of weak references to constant states, so cached
     * states can still be collected.
     */
    public final WeakHashMap drawableCache = new WeakHashMap(0);

    /**
     * Lazily creates the one shared instance; because the method is synchronized, concurrent first
     * calls get the same object.
     */
    public static synchronized DrawableManager getInstance() {
        if (instance == null) {
            instance = new DrawableManager();
        }

        return instance;
    }

    /**
     * The key combines color and mode: for example, color 0 gives (31 + 0) * 31 = 961, plus
     * mode.hashCode(). A cached filter is reused; otherwise a new one is created and stored under
     * that key.
     */
    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        synchronized (DrawableManager.class) {
            Cache cache = COLOR_FILTER_CACHE;
            int hash = (31 + color) * 31;
            PorterDuffColorFilter filter = (PorterDuffColorFilter) cache.get(mode.hashCode() + hash);
            if (filter == null) {
                filter = new PorterDuffColorFilter(color, mode);
                cache.put(mode.hashCode() + hash, filter);
            }

            return filter;
        }
    }

    /**
     * Stores a tint list for a resource id in the Context's map, keeping keys sorted so
     * getTintList can binary search; an existing key is overwritten.
     */
    public final void addTintListToCache(Context context, int resId, ColorStateList tintList) {
        if (this.tintListCache == null) {
            this.tintListCache = new WeakHashMap();
        }

        IntObjectMap themeTints = (IntObjectMap) this.tintListCache.get(context);
        if (themeTints == null) {
            themeTints = new IntObjectMap();
            // Smallest (2^n - 12) byte size that holds 10 ints.
            int shift = 4;
            int bytes;
            while (true) {
                bytes = 40;
                if (shift >= 32) {
                    break;
                }
                bytes = (1 << shift) - 12;
                if (40 <= bytes) {
                    break;
                }
                shift++;
            }
            // The loop tries 4, 20, then 52 bytes; 52 is the first that is at least 40, giving 52
            // / 4 = 13 slots.
            int capacity = bytes / 4;
            themeTints.keys = new int[capacity];
            themeTints.values = new Object[capacity];
            this.tintListCache.put(context, themeTints);
        }

        // Keys are kept sorted; insert in place unless the key goes at the end.
        int size = themeTints.size;
        if (size != 0) {
            int[] keys = themeTints.keys;
            // A key above the last one takes the append path below; otherwise its position is
            // found by binary search.
            if (resId <= keys[size - 1]) {
                int index = SortedArrays.binarySearch(keys, size, resId);
                // A found index replaces the existing value in place, leaving the size unchanged.
                if (index >= 0) {
                    themeTints.values[index] = tintList;
                    return;
                }
                // A negative search result encodes the insertion point as its complement, so -3
                // means insert at 2.
                int insertAt = ~index;
                int currentSize = themeTints.size;
                if (insertAt < currentSize) {
                    Object[] values = themeTints.values;
                    // A deleted slot at the insertion point is reused without shifting or growing.
                    if (values[insertAt] == ObjectUtils.DELETED_MARKER) {
                        themeTints.keys[insertAt] = resId;
                        values[insertAt] = tintList;
                        return;
                    }
                }
                // Full arrays grow. With 13 slots full, the need is (13 + 1) * 4 = 56 bytes; the
                // first 2^s - 12 that covers it is 116, so the arrays get 29 slots, with existing
                // entries copied.
                if (currentSize >= themeTints.keys.length) {
                    int needed = (currentSize + 1) * 4;
                    for (int s = 4; s < 32; s++) {
                        int candidate = (1 << s) - 12;
                        if (needed <= candidate) {
                            needed = candidate;
                            break;
                        }
                    }
                    int capacity = needed / 4;
                    themeTints.keys = Arrays.copyOf(themeTints.keys, capacity);
                    themeTints.values = Arrays.copyOf(themeTints.values, capacity);
                }
                int newSize = themeTints.size;
                // Entries at insertAt and after move up one slot to free insertAt; nothing moves
                // when inserting at the current end.
                if (newSize - insertAt != 0) {
                    int[] movedKeys = themeTints.keys;
                    int shiftTo = insertAt + 1;
                    ArrayCopy.copyInts(movedKeys, movedKeys, shiftTo, insertAt, newSize);
                    Object[] movedValues = themeTints.values;
                    ArrayCopy.copyObjects(movedValues, movedValues, shiftTo, insertAt, themeTints.size);
                }
                themeTints.keys[insertAt] = resId;
                themeTints.values[insertAt] = tintList;
                themeTints.size++;
                return;
            }
        }
        // Append path for an empty map or for a key larger than all others; it grows the arrays
        // the same way when they are full.
        if (size >= themeTints.keys.length) {
            int needed = (size + 1) * 4;
            for (int s = 4; s < 32; s++) {
                int candidate = (1 << s) - 12;
                if (needed <= candidate) {
                    needed = candidate;
                    break;
                }
            }
            int capacity = needed / 4;
            themeTints.keys = Arrays.copyOf(themeTints.keys, capacity);
            themeTints.values = Arrays.copyOf(themeTints.values, capacity);
        }
        themeTints.keys[size] = resId;
        themeTints.values[size] = tintList;
        themeTints.size = size + 1;
    }

    /**
     * Returns a new drawable from a cached constant state, builds the layered action bar
     * background, or returns null; only built drawables with a constant state get cached.
     */
    public final Drawable loadCachedDrawable(Context context, int id) {
        if (this.tmpValue == null) {
            this.tmpValue = new TypedValue();
        }

        TypedValue value = this.tmpValue;
        Resources resources = context.getResources();
        resources.getValue(id, value, true);
        // The key puts the asset cookie in the high 32 bits and the resolved data in the low bits;
        // for example, cookie 2 and data 0x7f080001 give 0x000000027f080001.
        long key = (long) value.assetCookie << 32 | (long) value.data;
        Drawable drawable = null;
        Drawable cached = null;
        synchronized (this) {
            LongObjectMap map = (LongObjectMap) this.drawableCache.get(context);
            if (map != null) {
                int index = SortedArrays.binarySearchLong(map.keys, map.size, key);
                Object entry;
                // A missing key and a deleted marker both count as no entry.
                if (index < 0 || (entry = map.values[index]) == CloseHelper.DELETED_MARKER) {
                    entry = null;
                }
                Reference reference = (WeakReference) entry;
                if (reference != null) {
                    Drawable.ConstantState state = (Drawable.ConstantState) reference.get();
                    if (state != null) {
                        // A new drawable is made from the state, so callers do not share one
                        // drawable instance.
                        cached = state.newDrawable(context.getResources());
                    } else {
                        // The state was collected: mark the entry as removed.
                        int staleIndex = SortedArrays.binarySearchLong(map.keys, map.size, key);
                        if (staleIndex >= 0) {
                            Object[] values = map.values;
                            if (values[staleIndex] != CloseHelper.DELETED_MARKER) {
                                values[staleIndex] = CloseHelper.DELETED_MARKER;
                                map.garbage = true;
                            }
                        }
                    }
                }
            }
        }

        if (cached != null) {
            return cached;
        }

        if (this.delegate != null) {
            // Only the contextual action bar background is built here, from two layers loaded
            // through getDrawable, so each layer is cached and tinted on its own.
            if (id == R.drawable.abc_cab_background_top_material) {
                drawable = new LayerDrawable(new Drawable[]{this.getDrawable(context, R.drawable.abc_cab_background_internal_bg),
                        this.getDrawable(context, R.drawable.abc_cab_background_top_mtrl_alpha)});
            }
        }

        if (drawable != null) {
            // The changing configurations come from the resolved resource value before the state
            // is taken.
            drawable.setChangingConfigurations(value.changingConfigurations);
            synchronized (this) {
                Drawable.ConstantState cs = drawable.getConstantState();
                // Without a constant state there is nothing to cache, so the drawable is returned
                // uncached.
                if (cs == null) {
                    return drawable;
                }
                LongObjectMap map = (LongObjectMap) this.drawableCache.get(context);
                if (map == null) {
                    map = new LongObjectMap();
                    // Smallest (2^n - 12) byte size that holds 10 longs.
                    int shift = 4;
                    int bytes;
                    while (true) {
                        bytes = 80;
                        if (shift >= 32) {
                            break;
                        }
                        bytes = (1 << shift) - 12;
                        if (80 <= bytes) {
                            break;
                        }
                        shift++;
                    }
                    // 80 bytes rounds up to 2^7 - 12 = 116, giving 116 / 8 = 14 slots.
                    int capacity = bytes / 8;
                    map.keys = new long[capacity];
                    map.values = new Object[capacity];
                    this.drawableCache.put(context, map);
                }

                // Only a weak reference is stored, so the state can be collected; a later lookup
                // then marks that slot deleted.
                map.put(key, new WeakReference<>(cs));
            }
            return drawable;
        }

        return drawable;
    }

    public final synchronized Drawable getDrawable(Context context, int id) {
        return this.loadDrawableInternal(context, id);
    }

    public final synchronized Drawable loadDrawableInternal(Context context, int id) {
        // The first call loads a vector test drawable. The flag is set before that nested call so
        // that the call does not start the test again.
        if (!this.vectorCheckDone) {
            this.vectorCheckDone = true;
            Drawable drawableCompat = this.getDrawable(context, R.drawable.abc_vector_test);
            // If the test drawable is missing or not a platform VectorDrawable, the flag is
            // cleared so the next call tests again, and this call throws.
            if (drawableCompat == null || !"android.graphics.drawable.VectorDrawable".equals(drawableCompat.getClass().getName())) {
                this.vectorCheckDone = false;
                throw new IllegalStateException("This app has been built with an incorrect configuration. Please configure your build for VectorDrawableCompat.");
            }
        }

        // The order is: the cached or built drawable, then the Context's own drawable, then
        // tinting of whichever was found.
        Drawable drawable = this.loadCachedDrawable(context, id);
        if (drawable == null) {
            drawable = context.getDrawable(id);
        }

        if (drawable != null) {
            drawable = tintDrawable(context, id, drawable);
        }

        if (drawable != null) {
            int value = DrawableChecks.value;
        }

        return drawable;
    }

    /**
     * Looks in the Context's cache by binary search. On a miss it asks the delegate and caches a
     * non-null result, so an id the delegate returns null for is asked again every time.
     */
    public final synchronized ColorStateList getTintList(Context context, int resId) {
        ColorStateList tint = null;
        IntObjectMap tintMap;
        if (this.tintListCache != null && (tintMap = (IntObjectMap) this.tintListCache.get(context)) != null) {
            int index = SortedArrays.binarySearch(tintMap.keys, tintMap.size, resId);
            Object entry;
            if (index < 0 || (entry = tintMap.values[index]) == ObjectUtils.DELETED_MARKER) {
                entry = null;
            }
            tint = (ColorStateList) entry;
        }

        if (tint == null) {
            ColorStateList created = null;
            if (this.delegate != null) {
                created = this.delegate.getTintList(context, resId);
            }

            if (created != null) {
                this.addTintListToCache(context, resId, created);
            }
            tint = created;
        }

        return tint;
    }

    /**
     * Applies the first of three treatments that fits (tint list, layer color filters, then a
     * single theme color filter) and returns the possibly mutated drawable.
     */
    public final Drawable tintDrawable(Context context, int resId, Drawable drawable) {
        ColorStateList tintList = this.getTintList(context, resId);
        // A tint list takes precedence. The drawable is mutated first when DrawableChecks says so,
        // so the tint does not reach other drawables that share its state.
        if (tintList != null) {
            if (DrawableChecks.shouldMutate(drawable)) {
                drawable = drawable.mutate();
            }

            drawable.setTintList(tintList);
            PorterDuff.Mode mode = null;
            // The switch thumb alone uses MULTIPLY mode with its tint list, and only when a
            // delegate is set.
            if (this.delegate != null && resId == R.drawable.abc_switch_thumb_material) {
                mode = PorterDuff.Mode.MULTIPLY;
            }

            if (mode != null) {
                drawable.setTintMode(mode);
            }

            return drawable;
        }

        if (this.delegate != null) {
            // The seekbar track's background and secondary progress layers get colorControlNormal,
            // and its progress layer gets colorControlActivated.
            if (resId == R.drawable.abc_seekbar_track_material) {
                LayerDrawable layers = (LayerDrawable) drawable;
                Drawable background = layers.findDrawableByLayerId(android.R.id.background);
                int normalColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlNormal);
                PorterDuff.Mode mode = DrawableTintManager.DEFAULT_MODE;
                TintDelegate.setColorFilter(background, normalColor, mode);
                TintDelegate.setColorFilter(layers.findDrawableByLayerId(android.R.id.secondaryProgress),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorControlNormal), mode);
                TintDelegate.setColorFilter(layers.findDrawableByLayerId(android.R.id.progress),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), mode);
                return drawable;
            }
            // Rating bars use the disabled form of colorControlNormal for the background and
            // colorControlActivated for both progress layers.
            if (resId == R.drawable.abc_ratingbar_material || resId == R.drawable.abc_ratingbar_indicator_material
                    || resId == R.drawable.abc_ratingbar_small_material) {
                LayerDrawable layers = (LayerDrawable) drawable;
                Drawable background = layers.findDrawableByLayerId(android.R.id.background);
                int disabledColor = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorControlNormal);
                PorterDuff.Mode mode = DrawableTintManager.DEFAULT_MODE;
                TintDelegate.setColorFilter(background, disabledColor, mode);
                TintDelegate.setColorFilter(layers.findDrawableByLayerId(android.R.id.secondaryProgress),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), mode);
                TintDelegate.setColorFilter(layers.findDrawableByLayerId(android.R.id.progress),
                        ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), mode);
                return drawable;
            }
        }

        if (this.delegate != null) {
            PorterDuff.Mode tintMode = DrawableTintManager.DEFAULT_MODE;
            boolean colorAttrSet = true;
            int colorAttr = R.attr.colorControlNormal;
            int alpha = -1;
            // Picks a theme color attribute from the delegate's id lists. Ids in the normal list
            // keep colorControlNormal and the default mode, and ids matching no rule get no
            // filter.
            if (!TintDelegate.arrayContains((int[]) this.delegate.normalTintIds, resId)) {
                if (TintDelegate.arrayContains((int[]) this.delegate.activatedTintIds, resId)) {
                    colorAttr = R.attr.colorControlActivated;
                } else if (TintDelegate.arrayContains((int[]) this.delegate.multiplyTintIds, resId)) {
                    colorAttr = android.R.attr.colorBackground;
                    tintMode = PorterDuff.Mode.MULTIPLY;
                } else if (resId == R.drawable.abc_list_divider_mtrl_alpha) {
                    colorAttr = android.R.attr.colorForeground;
                    // Math.round(40.8F) is 41, an alpha out of 255 applied to the list divider.
                    alpha = Math.round(40.8F);
                } else if (resId == R.drawable.abc_dialog_material_background) {
                    colorAttr = android.R.attr.colorBackground;
                } else {
                    colorAttr = 0;
                    colorAttrSet = false;
                }
            }

            if (colorAttrSet) {
                Drawable target;
                if (DrawableChecks.shouldMutate(drawable)) {
                    target = drawable.mutate();
                } else {
                    target = drawable;
                }

                int color = ThemeUtils.getThemeAttrColor(context, colorAttr);
                PorterDuffColorFilter filter;
                // The filter comes from the shared cache, so an equal color and mode reuse one
                // filter object.
                synchronized (DrawableTintManager.class) {
                    filter = getPorterDuffColorFilter(color, tintMode);
                }
                target.setColorFilter(filter);
                // -1 means the alpha is left unchanged; only the list divider sets one.
                if (alpha != -1) {
                    target.setAlpha(alpha);
                }
            }
        }

        return drawable;
    }
}
