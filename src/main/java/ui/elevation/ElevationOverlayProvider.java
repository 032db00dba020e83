package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;

import color.ThemeColors;
import theme.ThemeAttributes;

/**
 * Utility class for computing surface and elevation related colors to support dynamic surface
 * tinting.
 */
public class ElevationOverlayProvider {

    private final int surfaceColor;
    private final int overlayColor;
    private final float displayDensity;
    private final boolean overlayEnabled;


    /**
     * Theme values are read once, so a theme change needs a new instance. Missing attributes fall
     * back to disabled and color 0.
     */
    public ElevationOverlayProvider(Context context) {
        overlayEnabled = ThemeAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        overlayColor = ThemeColors.resolveColor(context, R.attr.elevationOverlayColor, 0);
        surfaceColor = ThemeColors.resolveColor(context, R.attr.colorSurface, 0);
        displayDensity = context.getResources().getDisplayMetrics().density;
    }

    // Returns whether the given color equals the current surface color, disregarding its alpha.
    private boolean isSurfaceColor(int color) {
        // Alpha is forced to opaque before comparing, so a translucent background in the surface
        // color still matches.
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }


    /** Helper method to calculate the alpha value of a given elevation value for overlays. */
    public float calculateOverlayAlpha(float elevation) {
        // No overlay at zero or negative elevation, or when density is not positive.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0f;
        }
        // Elevation is converted to dp first. Example: 8dp gives 4.5*ln(9)+2 ≈ 11.9, so alpha ≈
        // 0.119. The result is capped at 1.
        float factor = 4.5f * (float) Math.log1p(elevation / displayDensity) + 2f;
        factor = factor / 100f;
        return Math.min(factor, 1f);
    }

    // Composite the given color with the overlay color with the opacity for
    // the given elevation and final alpha the same as the base color.
    public int compositeOverlay(int backgroundColor, float elevation) {
        float alphaRatio = calculateOverlayAlpha(elevation);
        int backgroundAlpha = Color.alpha(backgroundColor);
        // Layering is done on the opaque color and the original alpha is put back afterwards, so
        // the overlay never changes transparency.
        int colorWithoutAlpha = ColorUtils.setAlphaComponent(backgroundColor, 255);
        int compositeColorWithoutAlpha =
                ThemeColors.layer(colorWithoutAlpha, overlayColor, alphaRatio);

        return ColorUtils.setAlphaComponent(compositeColorWithoutAlpha, backgroundAlpha);
    }

    // Composite the given color with the overlay color with the opacity for
    // the given elevation if needed.
    //
    // Overlay composite is only performed if the given color is the same as the surface color and
    // the overlay is enabled. Try to use {@link #compositeOverlay(int, float)} instead if possible.
    public int compositeOverlayIfNeeded(int backgroundColor, float elevation) {
        // Only surface-colored backgrounds get the overlay. Any other color is returned unchanged.
        if (overlayEnabled && isSurfaceColor(backgroundColor)) {
            return compositeOverlay(backgroundColor, elevation);
        }
        return backgroundColor;
    }


    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }


}
